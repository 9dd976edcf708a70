package de.jallefen.app.version;

/**
 * Name and version of the application or product.
 */
public interface IVersion {

	/**
	 * Gets the name of the application.
	 *
	 * @return the application name
	 */
	String getName();

	/**
	 * Gets the company issuing the application.
	 *
	 * @return the company name
	 */
	String getCompany();

	/**
	 * Gets the version number of the application.
	 *
	 * @return the version number
	 */
	String getVersion();

	/**
	 * Gets the complete version of the application, with all detail known.
	 *
	 * @return the complete version
	 */
	String getCompleteVersion();

	/**
	 * Gets the complete name of the application, i.e. name and version.
	 *
	 * @return the complete name
	 */
	String getCompleteName();

}
