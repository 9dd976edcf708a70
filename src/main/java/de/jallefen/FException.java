package de.jallefen;

/**
 * This class is deprecated and only included for compatibility reasons. The
 * class {@link de.jallefen.JallefenException} should be used in future.
 * 
 * @see de.jallefen.JallefenException
 * 
 */
@Deprecated
public class FException extends JallefenException {
  /**
   * The fixed serial version keeps serialized instances readable across builds as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = -5580404665471358725L;
  
  /**
   * Because this extends JallefenException, any handler catching that type also catches this one.
   */
  public FException() {
    super();
  }
  
  public FException(String pMessage) {
    super(pMessage);
  }
  
  public FException(Throwable pCause) {
    super(pCause);
  }
  
  public FException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
