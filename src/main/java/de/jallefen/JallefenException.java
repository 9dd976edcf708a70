package de.jallefen;

/**
 * The <code>JallefenException</code> class is the common base exception of
 * the application and its libraries.
 * 
 * @see java.lang.Exception
 */
public class JallefenException extends Exception {
  /**
   * This is a checked exception, so callers must catch or declare it. Every constructor only
   * forwards to Exception.
   */
  public JallefenException() {
    super();
  }
  
  public JallefenException(String pMessage) {
    super(pMessage);
  }
  
  public JallefenException(Throwable pCause) {
    super(pCause);
  }
  
  public JallefenException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
