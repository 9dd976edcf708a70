/*
 * Signals decoder failures such as an unknown data mode; MainDecoder logs it when a command
 * decoder throws it, and each constructor only forwards its message and cause to FException.
 */
package de.jallefen.net.mina.codec.decoder;

import de.jallefen.FException;

public class DecoderStateException extends FException {

  private static final long serialVersionUID = -7666399597823306211L;

  public DecoderStateException() {
    super();
  }

  public DecoderStateException(String pMessage) {
    super(pMessage);
  }

  public DecoderStateException(String pMessage, 
                             Throwable pCause) {
    super(pMessage, pCause);
  }

  public DecoderStateException(Throwable pCause) {
    super(pCause);
  }
}
