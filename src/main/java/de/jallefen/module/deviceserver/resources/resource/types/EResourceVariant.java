/*
 * Lists resource variants with a text value per constant: UNKNOWN and ALL use their lower-case
 * names, the others short codes. getResourceVariant matches that value ignoring case, not the
 * constant name, so "std" gives STANDARD but "standard" gives UNKNOWN, as does null.
 */
package de.jallefen.module.deviceserver.resources.resource.types;

//-----------------------------------------------------------------------------
/**
 * Resource variant types
 */
public enum EResourceVariant
//-----------------------------------------------------------------------------
{
	UNKNOWN,
	ALL,
	SIMPLE("SIM"),
	STANDARD("STD"),
	BARTEC("BAR"),
	UNITY("UNITY"),
	PERSONAL("PERSONAL");
	
	private String	mVariantValue	= null;

	
	private EResourceVariant()
	{
		this.mVariantValue = this.name().toLowerCase();
	}
	
	private EResourceVariant(String pVariantValue)
	{
		this.mVariantValue = pVariantValue;
	}

	public static final EResourceVariant getResourceVariant(String pVariantValue)
	{
		if(pVariantValue != null)
		{
			for(EResourceVariant tResourceVariant : values())
			{
				if(pVariantValue.toLowerCase().equals(tResourceVariant
					.getVariantValue().toLowerCase()))
				{
					return tResourceVariant;
				}
			}
		}
		
		return UNKNOWN;
	}
	
	public String getVariantValue()
	{
		return this.mVariantValue;
	}
}
