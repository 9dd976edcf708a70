/*
 * Persists one GPS position in the gps table and makes it available to Gson. It adds fix state, a
 * last-valid flag, position, speed, heading, altitude and GPS time to the inherited transmission
 * id and IMEI. Latitude and longitude are stored in their raw form, and the degree getters convert
 * them on demand through FGpsUtil. Speed is kept in m/s, and the unit-aware overloads convert
 * through ESpeedUnit on the way in and out.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;
import de.jallefen.util.FGpsUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class containing current gps data information
 */
@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FGps.GPS_TABLE)
public class FGps 
extends FTransmissionData
implements IGps
{
	public static final String GPS_TABLE = "gps";
	public static final String GPS_FIELD_GPSTIME = "gpstime";
	public static final String GPS_FIELD_FIX = "fix";
	public static final String GPS_FIELD_LASTVALID = "lastvalid";
	public static final String GPS_FIELD_LATITUDE = "latitude";
	public static final String GPS_FIELD_LONGITUDE = "longitude";
	public static final String GPS_FIELD_SPEED = "speed";
	public static final String GPS_FIELD_HEADING = "heading";
	public static final String GPS_FIELD_ALTITUDE = "altitude";
	
	/**
	 * Milliseconds since the epoch, because toString wraps it in a Date. It is serialized as
	 * gpstimestamp while stored in column gpstime.
	 */
	@APersistableField(Column = FGps.GPS_FIELD_GPSTIME)
	@Expose
	@SerializedName("gpstimestamp")
	private long mGpsTimestamp = 0L;
	@APersistableField(Column = FGps.GPS_FIELD_FIX)
	@Expose
	@SerializedName(FGps.GPS_FIELD_FIX)
	private boolean mFix = false;
	@APersistableField(Column = FGps.GPS_FIELD_LASTVALID)
	@Expose
	@SerializedName(FGps.GPS_FIELD_LASTVALID)
	private boolean mLastValid = false;
	@APersistableField(Column = FGps.GPS_FIELD_LATITUDE)
	@Expose
	@SerializedName(FGps.GPS_FIELD_LATITUDE)
	private double mLatitude = 0.0;
	@APersistableField(Column = FGps.GPS_FIELD_LONGITUDE)
	@Expose
	@SerializedName(FGps.GPS_FIELD_LONGITUDE)
	private double mLongitude = 0.0;
	/**
	 * Must hold m/s for the unit-aware getter to be correct. The plain setter stores its argument
	 * unchanged, so callers must already pass m/s.
	 */
	@APersistableField(Column = FGps.GPS_FIELD_SPEED)
	@Expose
	@SerializedName(FGps.GPS_FIELD_SPEED)
	private double mSpeed = 0.0;
	@APersistableField(Column = FGps.GPS_FIELD_HEADING)
	@Expose
	@SerializedName(FGps.GPS_FIELD_HEADING)
	private double mHeading = 0.0;
	@APersistableField(Column = FGps.GPS_FIELD_ALTITUDE)
	@Expose
	@SerializedName(FGps.GPS_FIELD_ALTITUDE)
	private double mAltitude = 0.0;
	
	public final long getGpsTimestamp()
	{
		return mGpsTimestamp;
	}
	public final void setGpsTimestamp(long pGpsTimestamp) 
	{
		mGpsTimestamp = pGpsTimestamp;
	}
	public final boolean isFix() 
	{
		return mFix;
	}
	public final void setFix(boolean pFix) 
	{
		mFix = pFix;
	}
	public final boolean isLastValid() 
	{
		return mLastValid;
	}
	public final void setLastValid(boolean pLastValid)
	{
		mLastValid = pLastValid;
	}
	public final double getLatitude() 
	{
		return mLatitude;
	}
	/**
	 * Returns a converted value from FGpsUtil.convertGprmcToDegree. mLatitude itself stays in raw
	 * form, and that raw form is what gets persisted and serialized.
	 */
	public final double getLatitudeDegree() 
	{
		return FGpsUtil.convertGprmcToDegree(mLatitude);
	}
	public final void setLatitude(double pLatitude) 
	{
		mLatitude = pLatitude;
	}
	public final double getLongitude() 
	{
		return mLongitude;
	}
	/**
	 * Same conversion as getLatitudeDegree, applied to mLongitude.
	 */
	public final double getLongitudeDegree() 
	{
		return FGpsUtil.convertGprmcToDegree(mLongitude);
	}
	public final void setLongitude(double pLongitude) 
	{
		mLongitude = pLongitude;
	}
	public final double getSpeed() 
	{
		return mSpeed;
	}
	/**
	 * Example: with mSpeed at 10.0, KN gives 10 / 0.5144 ≈ 19.44 and MPS gives 10.0.
	 */
	public final double getSpeed(ESpeedUnit pSpeedUnit) 
	{
		return pSpeedUnit.convertFromMPS(mSpeed);
	}
	public final void setSpeed(double pSpeed) 
	{
		mSpeed = pSpeed;
	}
	/**
	 * Converts to m/s before storing: 36 KMH becomes 36 × 0.27777… = 10.0.
	 */
	public final void setSpeed(double pSpeed, ESpeedUnit pSpeedUnit)
	{
		mSpeed = pSpeedUnit.convertToMPS(pSpeed);
	}
	public final double getHeading() 
	{
		return mHeading;
	}
	public final void setHeading(double pHeading) 
	{
		mHeading = pHeading;
	}
	public final double getAltitude() 
	{
		return mAltitude;
	}
	public final void setAltitude(double pAltitude) 
	{
		mAltitude = pAltitude;
	}
	
	/**
	 * Prints raw longitude and latitude, speed in m/s with no unit, and the GPS time in German
	 * medium format and the default time zone. The fix shows as yes or no, and a last valid line
	 * appears only when that flag is set.
	 */
	public String toString()
	{
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append("GPS data:\n");
		tStringBuilder.append("  Longitude: ");
		tStringBuilder.append(mLongitude);
		tStringBuilder.append(", Latitude: ");
		tStringBuilder.append(mLatitude);
		tStringBuilder.append("\n");
		tStringBuilder.append("  GpsTime: ");
		tStringBuilder.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMANY).format(new Date(mGpsTimestamp)));
		tStringBuilder.append("\n");
		tStringBuilder.append("  Speed: ");
		tStringBuilder.append(mSpeed);
		tStringBuilder.append(", Heading: ");
		tStringBuilder.append(mHeading);
		tStringBuilder.append(", Altitude: ");
		tStringBuilder.append(mAltitude);
		tStringBuilder.append("\n");
		tStringBuilder.append("  Fix: ");
		tStringBuilder.append((mFix)? "yes" : "no");
		tStringBuilder.append("\n");
		if(mLastValid)
			tStringBuilder.append("  last valid\n");
		
		return tStringBuilder.toString();
	}
}
