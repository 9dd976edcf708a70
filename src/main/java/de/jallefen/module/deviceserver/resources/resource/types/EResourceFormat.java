/*
 * Lists resource formats with their text names and maps text back to a format ignoring case.
 * Example: "GZIP" gives GZIP; null or an unlisted name such as "zip" gives UNKNOWN.
 */
package de.jallefen.module.deviceserver.resources.resource.types;

/**
 * Describes the format a resource can be
 */
public enum EResourceFormat
{
	UNKNOWN	("unknown"),
	FLAT	("flat"),
	GZIP	("gzip");

	private String	mFormat = "";


	private EResourceFormat(String pFormat)
	{
		this.mFormat = pFormat;
	}
	
	public String getResourceFormat()
	{
		return this.mFormat;
	}

	public static EResourceFormat getResourceFormat(String pName)
	{
		if(pName != null)
		{
			for(EResourceFormat tFormat : values())
			{
				if(
					tFormat.getResourceFormat()
					.toLowerCase()
					.equals(pName.toLowerCase()))
				{
					return tFormat;
				}
			}
		}

		return UNKNOWN;
	}
}
