package de.jallefen.module.deviceserver.upload;

/**
 * Exception is thrown when uploads cannot be managed properly.
 */
public class FUploadException extends Exception {
    /**
     * Serial version ID for serialization.
     */
    private static final long serialVersionUID = -5322205371619110041L;

   public FUploadException(String pMessage) {
      super(pMessage);
   }

   /**
    * Keeps the cause, so logging this exception also shows the underlying failure.
    */
   public FUploadException(String pMessage, Throwable pCause) {
      super(pMessage, pCause);
   }
}
