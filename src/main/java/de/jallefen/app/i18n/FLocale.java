/*
 * Wraps a java.util.Locale together with an FLocalizer built for it and a location string, and
 * exposes lower-cased language and country codes. Every constructor funnels into the Locale-based
 * one, which is the only place the localizer is created, so the localizer always belongs to the
 * locale it was built with. Loading the class sets the JVM default locale to English, which
 * getDefault then picks up.
 */
package de.jallefen.app.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class FLocale
{
	/**
	 * Runs once, when the class is first initialized, and changes the default for the whole JVM,
	 * not just for this class.
	 */
	static
	{
		Locale.setDefault(Locale.ENGLISH);
	}

	// ---------------------------------------------------------------------------
	// PUBLIC STATIC METHODS 
	// ---------------------------------------------------------------------------
	public static FLocale getDefault(String pLocation)
	{
		// Yields English unless other code has changed the JVM default after this class was
		// loaded.
		return new FLocale(Locale.getDefault(), pLocation);
	}

	// ---------------------------------------------------------------------------
	// PRIVATE ATTRIBUTES
	// ---------------------------------------------------------------------------
	private Locale mLocale = Locale.ENGLISH;
	private FLocalizer mLocalizer = null;
	
	// ---------------------------------------------------------------------------
	// CONSTRUCTOR 
	// ---------------------------------------------------------------------------
	public FLocale(Locale pLocale, String pLocation)
	{
		mLocale = pLocale;
		mLocalizer = new FLocalizer(mLocale, pLocation);
	}

	// ---------------------------------------------------------------------------
	public FLocale(String pLanguage, String pLocation)
	{
		this(new Locale(pLanguage), pLocation);
	}
	
	// ---------------------------------------------------------------------------
	public FLocale(String pLanguage, String pCountry, String pLocation)
	{
		this(new Locale(pLanguage, pCountry), pLocation);
	}

	// ---------------------------------------------------------------------------
	public FLocale(HttpServletRequest pRequest, String pLocation)
	{
		// Uses the request's preferred locale; under the servlet API this falls back to the server
		// default when the client sends no Accept-Language header.
		this(pRequest.getLocale(), pLocation);
	}

	// ---------------------------------------------------------------------------
	// PUBLIC METHODS 
	// ---------------------------------------------------------------------------
	public FLocalizer getLocalizer()
	{
		return mLocalizer;
	}
	
	// ---------------------------------------------------------------------------
	public Locale getLocale()
	{
		return mLocale;
	}

	// ---------------------------------------------------------------------------
	public String getLanguage()
	{
		return mLocale.getLanguage().toLowerCase();
	}

	// ---------------------------------------------------------------------------
	public String getCountryCode()
	{
		return mLocale.getCountry().toLowerCase();
	}

	// ---------------------------------------------------------------------------
	public String getCode()
	{
		// Locale.toString joins language and country with an underscore, so new Locale("de", "DE")
		// yields "de_DE", and a language-only locale yields just "de".
		if (mLocale != null)
		{
			return mLocale.toString();
		}
		else
		{
			return null;
		}
	}
}
