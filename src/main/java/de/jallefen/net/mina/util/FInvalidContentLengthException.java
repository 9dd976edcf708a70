package de.jallefen.net.mina.util;

/**
 * Indicates that a message has an unexpected number of elements.
 */
public class FInvalidContentLengthException extends FInvalidFormatException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param pMessage description of the fault
	 */
	public FInvalidContentLengthException(String pMessage) {
		super(pMessage);
	}
}
