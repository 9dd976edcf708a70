package de.jallefen.module.deviceserver.resources.resource.types;

//-----------------------------------------------------------------------------
/**
 * Contains the resource's possible resource types
 */
public enum EResourceType
//-----------------------------------------------------------------------------
{
	UNKNOWN(""),
	AGPS("AID_RAW"),
	BIOS(""),
	CONFIGURATION("CFG"),
	FIRMWARE("FW"),
	REDBOOT("BOOT"),
	RESOURCE("RC"),
	COMMAND("CMD"),
	FILE("FILE");
	
	private String	mResourceValue	= null;
	private String	mType			= "";
	
	
	private EResourceType(String pType)
	{
		// The lookup key is the lowercased constant name, not the short type string. "Firmware"
		// finds FIRMWARE, but "FW" does not.
		this.mResourceValue = this.name().toLowerCase();
		this.mType = pType;
	}
	
	private EResourceType(String pResourceValue, String pType)
	{
		this.mResourceValue = pResourceValue;
		this.mType = pType;
	}
	
	public String getResourceValue()
	{
		return this.mResourceValue;
	}
	
	/**
	 * Whether the resource's data goes to the device packed (all but AGPS data, as FUpload sends them)
	 *
	 * @return true, if the packed data is transferred
	 */
	public boolean isPackedTransfer()
	{
		return this != AGPS;
	}
	
	@Deprecated
	public String getType()
	{
		return this.mType; 
	}
	
	public static final EResourceType getResourceType(String pValue)
	{
		// Matching ignores case. A null or unknown value gives UNKNOWN, never null.
		if(pValue != null)
		{
			for(EResourceType tResourceType : values())
			{
				if(pValue.toLowerCase().equals(tResourceType.getResourceValue()
					.toLowerCase()))
				{
					return tResourceType;
				}
			}
		}
		
		return UNKNOWN;
	}
}
