package de.jallefen.net.mina.util;

/**
 * Indicates that the checksum of a message is missing or does not match its content.
 */
public class FInvalidChecksumException extends FInvalidFormatException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param pMessage description of the fault
	 */
	public FInvalidChecksumException(String pMessage) {
		super(pMessage);
	}
}
