package de.jallefen.module.deviceserver.transmission.data.gps;

public enum EGpsFixType 
{
	/**
	 * The GPS sensor has no fix. All data for latitude and longitude<br/>
	 * are useless.
	 */
	FIX_NONE,
	/**
	 * The GPS sensor has a fix. Latitude and longitude are correct.<br/>
	 * No elevation information provided.
	 */
	FIX_2D,
	/**
	 * The GPS sensor has a fix. Latitude, longitude and elevation is<br/>
	 * correct.
	 */
	FIX_3D;
	
	/**
	 * Only '2' and '3' give a fix; any other character, '1' included, gives FIX_NONE.
	 */
	public static EGpsFixType getFixType(char pValue)
	{
		if(pValue == '2')
			return FIX_2D;
		if(pValue == '3')
			return FIX_3D;
		return FIX_NONE;
	}
}
