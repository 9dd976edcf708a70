package de.jallefen.object.gps;

import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

/**
 * $GPGGA: fix data (time, position, fix quality, satellites used, HDOP, altitude).
 */
public class FGpsGpgga {
	/** Fix quality: 0 invalid, 1 GPS fix, 2 DGPS fix ... */
	public int mQuality;
	/** Number of satellites used for the fix. */
	public int mSatsInUse;
	/** Altitude above mean sea level, 0 if none. */
	public double mAltitude;
	/** Unit of the altitude as sent ("M"), "" if none. */
	public String mAltitudeUnits;

	/** An empty sentence: no fix. */
	public FGpsGpgga() {
		init(this);
	}

	/**
	 * @param pGPGGA the fields of the sentence, see {@link #parse(FGpsGpgga, String)}.
	 */
	public FGpsGpgga(String pGPGGA) {
		init(this);
		parse(this, pGPGGA);
	}

	protected static void init(FGpsGpgga pObject) {
		pObject.mQuality = 0;
		pObject.mSatsInUse = 0;
		pObject.mAltitude = 0.0;
		pObject.mAltitudeUnits = "";
	}

	/**
	 * Reads a sentence; fields without a valid value keep their defaults.
	 * @param pObject the object to fill.
	 * @param pGPGGA the fields after "$GPGGA," (without checksum), e.g.
	 *        "123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,".
	 */
	public static void parse(FGpsGpgga pObject, String pGPGGA) {
		init(pObject);
		String tNMEA = FGpsUtil.extract_gps_data(pGPGGA);
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		// $GPGGA , 123519, 4807.038, N, 01131.000, E, 1, 08, 0.9, 545.4, M, 46.9, M, ,
		for(int i=0; i<5 && tTokenizer.hasMoreTokens(); i++) {
			tTokenizer.nextToken(); // time and position: see $GPRMC
		}
		if(tTokenizer.hasMoreTokens()) {
			try {
				pObject.mQuality = Integer.parseInt(tTokenizer.nextToken().trim());
			} catch (Exception e) {
				// no valid value
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			try {
				pObject.mSatsInUse = Integer.parseInt(tTokenizer.nextToken().trim());
			} catch (Exception e) {
				// no valid value
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			tTokenizer.nextToken(); // HDOP: see $GPGSA
		}
		if(tTokenizer.hasMoreTokens()) {
			try {
				pObject.mAltitude = Double.parseDouble(tTokenizer.nextToken().trim());
			} catch (Exception e) {
				// no valid value
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			pObject.mAltitudeUnits = tTokenizer.nextToken().trim();
		}
	}
}
