package de.jallefen.module.deviceserver.server.encryption;

/**
 * EncryptionException is an application specified exception to
 * identify exceptional behavior in the encryption
 * 
 */
public class EncryptionException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -6448373957344738989L;

    /**
     * @param pMessage
     *            Detail message
     */
    public EncryptionException(String pMessage) {
        super(pMessage);
    }

    /**
     * @param pMessage
     *            Detail message
     * @param pCause
     *            Root exception
     */
    public EncryptionException(String pMessage, Throwable pCause) {
        // Keeps the provider's exception as the cause, so the underlying failure stays in the
        // stack trace.
        super(pMessage, pCause);
    }


}
