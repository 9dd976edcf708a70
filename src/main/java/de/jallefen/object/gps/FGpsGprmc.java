package de.jallefen.object.gps;

import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

/**
 * $GPRMC: recommended minimum specific GPS data (time, state, position, speed, course, date).
 */
public class FGpsGprmc {
	/** UTC time as sent, e.g. "123519.00". */
	public String mTime;
	/** UTC time as hh:mm:ss, "" if none. */
	public String mTimeFormatted;
	/** "A" valid position, "V" invalid (also for a malformed field). */
	public String mState;
	/** Latitude in decimal degrees, negative in the south. */
	public double mLatDeg;
	/** "N" or "S". */
	public String mLatDir;
	/** Longitude in decimal degrees, negative in the west. */
	public double mLongDeg;
	/** "E" or "W". */
	public String mLongDir;
	/** Speed over ground in knots as sent, "0.0" if none. */
	public String mSpeed;
	/** Course over ground in degrees as sent, "0.0" if none. */
	public String mCourse;
	/** Date as sent, e.g. "230394". */
	public String mDate;
	/** Date as dd.mm.yy, "" if none. */
	public String mDateFormatted;

	/** An empty sentence: no valid position. */
	public FGpsGprmc() {
		init(this);
	}

	/**
	 * @param pGPRMC the fields of the sentence, see {@link #parse(FGpsGprmc, String)}.
	 */
	public FGpsGprmc(String pGPRMC) {
		init(this);
		parse(this, pGPRMC);
	}

	protected static void init(FGpsGprmc pObject) {
		pObject.mTime = "";
		pObject.mTimeFormatted = "";
		pObject.mState = "V";
		pObject.mLatDeg = 0.0;
		pObject.mLatDir = "N";
		pObject.mLongDeg = 0.0;
		pObject.mLongDir = "E";
		pObject.mSpeed = "0.0";
		pObject.mCourse = "0.0";
		pObject.mDate = "";
		pObject.mDateFormatted = "";
	}

	/**
	 * Reads a sentence; fields without a valid value keep their defaults (a malformed state is "V").
	 * @param pObject the object to fill.
	 * @param pGPRMC the fields after "$GPRMC," (without checksum), e.g.
	 *        "123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W".
	 */
	public static void parse(FGpsGprmc pObject, String pGPRMC) {
		init(pObject);
		String tNMEA = FGpsUtil.extract_gps_data(pGPRMC);
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		String tData = "";
		// $GPRMC , 123519, A, 4807.038, N, 01131.000, E, 022.4, 084.4, 230394, 003.1, W
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
			if(tData.matches("\\d{6}(\\.\\d*)?")) {
				pObject.mTime = tData;
				pObject.mTimeFormatted = tData.substring(0, 2) + ":" + tData.substring(2, 4) + ":" + tData.substring(4, 6);
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim().toUpperCase();
			pObject.mState = tData.equals("A") ? "A" : "V";
		}
		double tLat = 0.0;
		double tLong = 0.0;
		if(tTokenizer.hasMoreTokens()) {
			tLat = degrees(tTokenizer.nextToken());
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim().toUpperCase();
			pObject.mLatDir = tData.equals("S") ? "S" : "N";
		}
		if(tTokenizer.hasMoreTokens()) {
			tLong = degrees(tTokenizer.nextToken());
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim().toUpperCase();
			pObject.mLongDir = tData.equals("W") ? "W" : "E";
		}
		pObject.mLatDeg = pObject.mLatDir.equals("S") ? -tLat : tLat;
		pObject.mLongDeg = pObject.mLongDir.equals("W") ? -tLong : tLong;
		if(tTokenizer.hasMoreTokens()) {
			pObject.mSpeed = number(tTokenizer.nextToken(), pObject.mSpeed);
		}
		if(tTokenizer.hasMoreTokens()) {
			pObject.mCourse = number(tTokenizer.nextToken(), pObject.mCourse);
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
			if(tData.matches("\\d{6}")) {
				pObject.mDate = tData;
				pObject.mDateFormatted = tData.substring(0, 2) + "." + tData.substring(2, 4) + "." + tData.substring(4, 6);
			}
		}
	}

	/* ddmm.mmmm as decimal degrees, 0 if no valid value */
	private static double degrees(String pField) {
		try {
			return FGpsUtil.convertGprmcToDegree(Math.abs(Double.parseDouble(pField.trim())));
		} catch (Exception e) {
			return 0.0;
		}
	}

	/* the field if it is a number, else the default */
	static String number(String pField, String pDefault) {
		String tData = pField.trim();
		try {
			Double.parseDouble(tData);
			return tData;
		} catch (Exception e) {
			return pDefault;
		}
	}
}
