package de.jallefen.service;

import de.jallefen.JallefenException;
import de.jallefen.app.FAppError;

/**
 * Exception thrown by the services of the application. It carries the
 * {@link FAppError} describing the failure to the user.
 */
public class FServiceException extends JallefenException {

	private static final long serialVersionUID = -1407934592470815520L;

	private final FAppError mAppError;

	/**
	 * Creates a service exception for the given error.
	 *
	 * @param pAppError the error that caused the exception
	 */
	public FServiceException(FAppError pAppError) {
		super(pAppError == null ? null : pAppError.getMessage());
		mAppError = pAppError;
	}

	/**
	 * Gets the error that caused this exception.
	 *
	 * @return the error
	 */
	public FAppError getAppError() {
		return mAppError;
	}

}
