/*
 * Names the known resource brands; each constant's text value is its lower-case name, and
 * getResourceBrand maps text back to a constant ignoring case. Example: "MiaVojo" gives MIAVOJO,
 * while null or unmatched text gives UNKNOWN rather than null.
 */
package de.jallefen.module.deviceserver.resources.resource.types;

//-----------------------------------------------------------------------------
/**
 * Lists the resources defined brands
 */
public enum EResourceBrand
//-----------------------------------------------------------------------------
{
	UNKNOWN,
	ALL,
	JALLEFEN,
	MIAVOJO,
	BLUELINE,
	DTC;
	
	private String				mBrandValue	= null;
	
	
	private EResourceBrand()
	{
		this.mBrandValue = this.name().toLowerCase();
	}
	
	private EResourceBrand(String pBrandValue)
	{
		this.mBrandValue = pBrandValue;
	}

	public static final EResourceBrand getResourceBrand(String pBrandValue)
	{
		if(pBrandValue != null)
		{
			for(EResourceBrand tResourceBrand : values())
			{
				if(pBrandValue.toLowerCase().equals(tResourceBrand.getBrandValue()
					.toLowerCase()))
				{
					return tResourceBrand;
				}
			}
		}
		
		return UNKNOWN;
	}
	
	public String getBrandValue()
	{
		return this.mBrandValue;
	}
}
