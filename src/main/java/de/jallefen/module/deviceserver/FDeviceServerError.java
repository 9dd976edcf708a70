/*
 * Application error type for the device server, with an enum of device error codes. Each constant
 * pairs a severity with a message key. getError wraps the constant in a new FDeviceServerError
 * whose message is the raw key. getLocalizedMessage resolves the same key through a localizer
 * supplied by the caller.
 */
package de.jallefen.module.deviceserver;

import de.jallefen.app.FAppError;
import de.jallefen.app.IErrorConstant;
import de.jallefen.app.i18n.FLocalizer;

public class FDeviceServerError extends FAppError {

	public FDeviceServerError(String pMessage, ERROR_SEVERITY pServerity) {
		super(pMessage, pServerity);
	}

	/**
	 * Copies the constant's unlocalized key and severity, so the error message is the key itself,
	 * e.g. error.device.not.found for DEVICE_NOT_FOUND.
	 */
	public FDeviceServerError(IErrorConstant pError) {
		this(pError.getMessage(), pError.getSeverity());
	}


	/**
	 * Contains all device related errors.
	 */
	public enum DS_ERROR implements IErrorConstant
	{
		/**
		 * This is the only INFO constant; every other one is ERROR.
		 */
		DEVICE_ALREADY_EXISTS(ERROR_SEVERITY.INFO, "error.device.already.exists"),
		DEVICE_DELETE_FAILED(ERROR_SEVERITY.ERROR, "error.device.delete.failed"),
		DEVICE_UPDATE_FAILED(ERROR_SEVERITY.ERROR, "error.device.update.failed"),
		DEVICE_NOT_FOUND(ERROR_SEVERITY.ERROR, "error.device.not.found"),
		DEVICE_SAVE_FAILED(ERROR_SEVERITY.ERROR, "error.device.save.failed"),
		DEVICE_UNKNOWN_HARDWARE(ERROR_SEVERITY.ERROR, "error.device.unknown.hardware"),
		DEVICE_NOT_CONNECTED(ERROR_SEVERITY.ERROR, "error.device.not.connected");

		private ERROR_SEVERITY mSeverity = null;
		private String mMessage = null;

		DS_ERROR(ERROR_SEVERITY pSeverity, String pMessage) {
			this.mSeverity = pSeverity;
			this.mMessage = pMessage;
		}


		@Override
		public String getMessage() {
			return mMessage;
		}

		@Override
		public String getLocalizedMessage(FLocalizer pLocalizer)
		{
			// The key is resolved on each call, so the text depends on the localizer passed in; a
			// null pLocalizer throws NullPointerException here.
			return pLocalizer.getL10nValue(mMessage);
		}

		@Override
		public FAppError.ERROR_SEVERITY getSeverity() {
			return mSeverity;
		}


		@Override
		public FAppError getError()
		{
			// Each call builds a new error instance, so no error object is shared between callers.
			return new FDeviceServerError(this);
		}
	}
}
