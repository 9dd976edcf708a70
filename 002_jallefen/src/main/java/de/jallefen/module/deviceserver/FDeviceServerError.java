package de.jallefen.module.deviceserver;

import de.jallefen.app.FAppError;
import de.jallefen.app.IErrorConstant;
import de.jallefen.app.i18n.FLocalizer;

/**
 * Application error for the device server. It is built either from a message and severity or from
 * a DS_ERROR constant, which supplies both.
 */
public class FDeviceServerError extends FAppError {

	/**
	 * Ablage von Fehlermeldungen
	 */
	public static enum DS_ERROR implements IErrorConstant {
		/**
		 * Each constant pairs a severity with a localization key. Errors carry the key, not
		 * translated text, until getLocalizedMessage is called.
		 */
		DEVICE_ALREADY_EXISTS(ERROR_SEVERITY.INFO, "error.device.already.exists"),
		DEVICE_DELETE_FAILED(ERROR_SEVERITY.ERROR, "error.device.delete.failed"),
		DEVICE_NOT_FOUND(ERROR_SEVERITY.ERROR, "error.device.not.found"),
		DEVICE_SAVE_FAILED(ERROR_SEVERITY.ERROR, "error.device.save.failed"),
		DEVICE_UNKNOWN_HARDWARE(ERROR_SEVERITY.ERROR, "error.device.unknown.hardware");

		/**
		 * Severity of the error to be created
		 */
		private ERROR_SEVERITY mSeverity = null;
		/**
		 * message of the error to be created
		 */
		private String mMessage = null;

		/**
		 * Constructor for an error constant.
		 * 
		 * @param pSeverity
		 *            severity of the error
		 * @param pMessage
		 *            message of the error
		 */
		private DS_ERROR(FAppError.ERROR_SEVERITY pSeverity, String pMessage) {
			mSeverity = pSeverity;
			mMessage = pMessage;
		}

		/**
		 * Get message of the error to be created
		 * 
		 * @return message of the error
		 */
		public String getMessage() {
			return mMessage;
		}

		/**
		 * Get message of the error to be created and localize it.
		 * 
		 * @param pLocalizer
		 *            Translator to localize the message of the error.
		 * @return Localized message of the error.
		 */
		public String getLocalizedMessage(FLocalizer pLocalizer) {
			// The key is translated through the given localizer, so a null localizer throws
			// NullPointerException here.
			return pLocalizer.getL10nValue(mMessage);
		}

		/**
		 * Get severity of the error to be created
		 * 
		 * @return severity of the error
		 */
		public FAppError.ERROR_SEVERITY getSeverity() {
			return mSeverity;
		}

		/**
		 * Get an FAppError from an error constant
		 * 
		 * @return error
		 */
		public FAppError getError() {
			// Every call creates a new error object, so two calls never return the same instance.
			return new FDeviceServerError(this);
		}

	}

	/**
	 * Constructor for an error.
	 * 
	 * @param pMessage
	 *            message to display to the user
	 * @param pServerity
	 *            severity of the exception that caused the error
	 */
	public FDeviceServerError(String pMessage, FAppError.ERROR_SEVERITY pServerity) {
		super(pMessage, pServerity);
	}

	/**
	 * Constructor for an error.
	 * 
	 * @param pError
	 *            error to use as source
	 */
	public FDeviceServerError(IErrorConstant pError) {
		// Takes the message key and severity from the constant unchanged.
		this(pError.getMessage(), pError.getSeverity());
	}

}
