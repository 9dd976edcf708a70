package de.jallefen.app;

import de.jallefen.app.i18n.FLocalizer;

import java.io.Serializable;

/**
 * An error of the application, shown to the user: a message (localization
 * key) and a severity. Errors are handed on inside exceptions, e.g.
 * {@link de.jallefen.service.FServiceException}.
 */
public class FAppError implements Serializable {

	private static final long serialVersionUID = -2385236810419706151L;

	/**
	 * Severity of an error.
	 */
	public enum ERROR_SEVERITY {
		/**
		 * For information only; the operation had no effect.
		 */
		INFO,
		/**
		 * The operation failed.
		 */
		ERROR
	}

	/**
	 * Errors of the application core.
	 */
	public enum CORE_ERROR implements IErrorConstant {
		APPLICATION_PARAMETERERROR(ERROR_SEVERITY.ERROR, "error.application.parametererror");

		private ERROR_SEVERITY mSeverity = null;
		private String mMessage = null;

		CORE_ERROR(ERROR_SEVERITY pSeverity, String pMessage) {
			this.mSeverity = pSeverity;
			this.mMessage = pMessage;
		}

		@Override
		public String getMessage() {
			return mMessage;
		}

		@Override
		public String getLocalizedMessage(FLocalizer pLocalizer) {
			return pLocalizer.getL10nValue(mMessage);
		}

		@Override
		public ERROR_SEVERITY getSeverity() {
			return mSeverity;
		}

		@Override
		public FAppError getError() {
			return new FAppError(mMessage, mSeverity);
		}
	}

	private final String mMessage;
	private final ERROR_SEVERITY mSeverity;

	/**
	 * Creates an error.
	 *
	 * @param pMessage message (localization key) to display to the user
	 * @param pSeverity severity of the error
	 */
	public FAppError(String pMessage, ERROR_SEVERITY pSeverity) {
		this.mMessage = pMessage;
		this.mSeverity = pSeverity;
	}

	/**
	 * Gets the message (localization key) of this error.
	 *
	 * @return message of the error
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Gets the severity of this error.
	 *
	 * @return severity of the error
	 */
	public ERROR_SEVERITY getSeverity() {
		return mSeverity;
	}

}
