package de.jallefen.module.deviceserver.session;

import de.jallefen.FException;

/**
 * A server session can't be handled, e.g. replaced.
 */
public class FServerSessionException extends FException {

  private static final long serialVersionUID = 1L;

  /**
   * @param pMessage what went wrong
   */
  public FServerSessionException(String pMessage) {
    super(pMessage);
  }
}
