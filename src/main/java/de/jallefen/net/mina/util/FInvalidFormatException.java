package de.jallefen.net.mina.util;

import de.jallefen.FException;

/**
 * Indicates that a IO filter has detect an invalid data format.
 * 
 */
public class FInvalidFormatException extends FException {


	// - Class data ----------------------------

	/** UID for serialization  */
	private static final long serialVersionUID = -8589821666173785419L;


	// - Construction --------------------------

	public FInvalidFormatException(String pMessage) {
		super(pMessage);
	}

	/**
	 * Keeps the cause, so a format error raised while handling another exception still carries it.
	 */
	public FInvalidFormatException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
