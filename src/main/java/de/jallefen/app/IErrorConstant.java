package de.jallefen.app;

import de.jallefen.app.i18n.FLocalizer;

/**
 * A constant describing an error of the application: its severity and its
 * message (a localization key). Implemented by the error enums, e.g.
 * {@link FAppError.CORE_ERROR}.
 */
public interface IErrorConstant {

	/**
	 * Gets the message (localization key) of the error.
	 *
	 * @return message of the error
	 */
	String getMessage();

	/**
	 * Gets the message of the error, localized.
	 *
	 * @param pLocalizer translator to localize the message with
	 * @return localized message of the error
	 */
	String getLocalizedMessage(FLocalizer pLocalizer);

	/**
	 * Gets the severity of the error.
	 *
	 * @return severity of the error
	 */
	FAppError.ERROR_SEVERITY getSeverity();

	/**
	 * Creates an error from this constant.
	 *
	 * @return the error
	 */
	FAppError getError();

}
