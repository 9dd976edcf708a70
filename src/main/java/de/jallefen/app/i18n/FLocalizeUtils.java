/*
 * Builds language-specific file names by inserting an underscore and the language before the last
 * extension, e.g. "messages.properties" with "de" gives "messages_de.properties".
 */
package de.jallefen.app.i18n;

public final class FLocalizeUtils
{
	private FLocalizeUtils() { }
	
	// --------------------------------------------------------------------------
	public static final String getLocalizedFilename(String pFilename, String pLanguage)
	{
		int tPrefixPos = pFilename.lastIndexOf(".");
		// Names without any dot are returned unchanged, so they get no language suffix.
		if (tPrefixPos == -1)
		{
			return pFilename;
		}
		StringBuilder tFilenameBuilder = new StringBuilder();
		tFilenameBuilder.append(pFilename.substring(0, tPrefixPos));
		tFilenameBuilder.append("_");
		tFilenameBuilder.append(pLanguage);
		tFilenameBuilder.append(pFilename.substring(tPrefixPos));
		
		return tFilenameBuilder.toString();		
	}
}
