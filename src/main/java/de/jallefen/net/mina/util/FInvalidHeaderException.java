package de.jallefen.net.mina.util;

/**
 * Indicates that a message does not start with the expected header.
 */
public class FInvalidHeaderException extends FInvalidFormatException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param pMessage description of the fault
	 */
	public FInvalidHeaderException(String pMessage) {
		super(pMessage);
	}
}
