package de.jallefen.app.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the localized texts of a resource bundle (e.g. <code>l10n.deviceserver</code>). A key that
 * the bundle lacks, or a bundle that can't be found, gives the key itself, so a plain text can be used
 * as its own key.
 */
public class FLocalizer
{
	// ---------------------------------------------------------------------------
	// PRIVATE ATTRIBUTES
	// ---------------------------------------------------------------------------
	private ResourceBundle mBundle;

	// ---------------------------------------------------------------------------
	// CONSTRUCTOR 
	// ---------------------------------------------------------------------------
	/**
	 * @param pBundle the base name of the resource bundle, in the default locale
	 */
	public FLocalizer(String pBundle)
	{
		this(Locale.getDefault(), pBundle);
	}

	// ---------------------------------------------------------------------------
	/**
	 * @param pLocale the locale of the texts
	 * @param pBundle the base name of the resource bundle
	 */
	public FLocalizer(Locale pLocale, String pBundle)
	{
		try
		{
			mBundle = ResourceBundle.getBundle(pBundle, pLocale);
		}
		catch (MissingResourceException e)
		{
			mBundle = null;
		}
	}

	// ---------------------------------------------------------------------------
	// PUBLIC METHODS 
	// ---------------------------------------------------------------------------
	/**
	 * @param pKey the key of the text
	 * @param pArguments the values of the text's <code>{0}</code>, <code>{1}</code>, … placeholders
	 * @return the localized text, or the key if there is none
	 */
	public String getL10nValue(String pKey, Object... pArguments)
	{
		String tText = (mBundle != null && mBundle.containsKey(pKey)) ? mBundle.getString(pKey) : pKey;
		return (pArguments == null || pArguments.length == 0) ? tText : MessageFormat.format(tText, pArguments);
	}
}
