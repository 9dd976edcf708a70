/*
 * Signals a version property that could not be applied, keeping the property name and the error
 * text both inside a combined message and as separate fields. Example: property "major" and text
 * "not a number" give the message "[major]: not a number".
 */
package de.jallefen.module.deviceserver.resources.resource.version;

import de.jallefen.FException;

//-----------------------------------------------------------------------------
/**
 * Exception thrown for invalid version properties
 */
public class FInvalidVersionPropertyException
	extends FException
//-----------------------------------------------------------------------------
{
	private static final long	serialVersionUID	= -2268868119982516214L;

	private String				mProperty			= null;
	private String				mErrorMessage		= null;
	

	public FInvalidVersionPropertyException(
		String	pProperty,
		String	pErrorMessage)
	{
		super("[" + pProperty + "]: " + pErrorMessage);
		
		this.mProperty = pProperty;
		this.mErrorMessage = pErrorMessage;
	}
	
	/**
	 * Same message format, with the underlying failure kept as the cause.
	 */
	public FInvalidVersionPropertyException(
		String		pProperty,
		String		pErrorMessage,
		Throwable	pCause)
	{
		super("[" + pProperty + "]: " + pErrorMessage, pCause);
		
		this.mProperty = pProperty;
		this.mErrorMessage = pErrorMessage;
	}

	public final String getProperty()
	{
		return mProperty;
	}

	public final String getErrorMessage()
	{
		return mErrorMessage;
	}
}
