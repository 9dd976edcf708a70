package de.jallefen.module.deviceserver.agps;

import de.jallefen.module.deviceserver.FDeviceServerException;

/**
 * Application exception class
 * <p>
 * This exception class should be used as super class or as is.
 * </p>
 */
public class FAgpsException extends FDeviceServerException {

	/**
	 * Keeps serialized instances compatible. Change it only if older serialized forms should stop
	 * being readable.
	 */
	private static final long serialVersionUID = -8007977861048443813L;

	/**
	 * Constructor with message to display to the log user and the root cause of
	 * the exception
	 * 
	 * @param pMessage
	 *            readable exception info
	 * @param pCause
	 *            root cause
	 */
	public FAgpsException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	/**
	 * Constructor with message to display to the log user
	 * 
	 * @param pMessage
	 *            readable exception info
	 */
	public FAgpsException(String pMessage) {
		super(pMessage);
	}


}
