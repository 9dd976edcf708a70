package de.jallefen.module.deviceserver;

import de.jallefen.FException;

/**
 * Application exception class
 * <p>
 * This exception class should be used as super class or as is.
 * </p>
 */
public class FDeviceServerException extends FException {

	/**
	 * Keeps serialized instances compatible. Change it only if older serialized forms should stop
	 * being readable.
	 */
	private static final long serialVersionUID = -2919395476933585372L;

	/**
	 * Constructor with message to display to the log user
	 * 
	 * @param pMessage
	 *            readable exception info
	 */
	public FDeviceServerException(String pMessage) {
		super(pMessage);
	}

	/**
	 * Constructor with message to display to the log user and the root cause of
	 * the exception
	 * 
	 * @param pMessage
	 *            readable exception info
	 * @param pCause
	 *            root cause
	 */
	public FDeviceServerException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
