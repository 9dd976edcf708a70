package de.jallefen.xml;

import de.jallefen.JallefenException;

/**
 * Exception thrown when XML data can't be parsed, created or serialized.
 */
public class FXmlException extends JallefenException {

	private static final long serialVersionUID = 6017462393502338191L;

	/**
	 * Creates a new exception with the given message.
	 *
	 * @param pMessage description of the failure
	 */
	public FXmlException(String pMessage) {
		super(pMessage);
	}

	/**
	 * Creates a new exception with the given message and cause.
	 *
	 * @param pMessage description of the failure
	 * @param pCause the exception that caused the failure
	 */
	public FXmlException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
