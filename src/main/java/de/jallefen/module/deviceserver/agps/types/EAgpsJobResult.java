/*
 * Lists the outcomes of an AGPS upload request; each constant pairs a success flag with the
 * localization key that getMessage returns, and only OK is marked as a success.
 */
package de.jallefen.module.deviceserver.agps.types;

public enum EAgpsJobResult {
	// @formatter:off
	OK(true, "l10n.device.historysync.Ok"),
	UNDEFINED(false, "l10n.device.historysync.Undefined"),
	UNKNOWN_DEVICE(false, "l10n.device.historysync.UnknownDevice"),
	TIMEOUT(false, "l10n.device.historysync.Timeout"),
	OFFLINE(false, "l10n.device.historysync.Offline"),
	NOT_SUPPORTED(false, "l10n.device.historysync.NotSupported"),
	BUSY(false, "l10n.device.historysync.Busy"),
	ERROR(false, "l10n.device.historysync.Error"),
	CANCELED(false, "l10n.device.historysync.Canceled"),
	EXCEEDS_LIMIT(false, "l10n.device.historysync.ExceedsLimit");
	// @formatter:on

	private boolean mSuccess = false;
	private String mMessage = null;

	private EAgpsJobResult(boolean pSuccess, String pMessage) {
		mSuccess = pSuccess;
		mMessage = pMessage;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Callers can test this instead of comparing with OK; every other constant, including BUSY and
	 * EXCEEDS_LIMIT, yields false.
	 */
	public boolean isSuccess() {
		return mSuccess;
	}

}
