package de.jallefen.object.gps;

import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

/**
 * $GPGSA: the fix type, the satellites used for the fix and the dilutions of precision.
 */
public class FGpsGpgsa {
	/** "none", "2D" or "3D". */
	public String mFixType;
	/** The IDs of the satellites used for the fix, 12 elements, 0 for an empty slot. */
	public int[] mSatID;
	/** Position dilution of precision as sent. */
	public String mPDOP;
	/** Horizontal dilution of precision as sent. */
	public String mHDOP;
	/** Vertical dilution of precision as sent. */
	public String mVDOP;

	/** An empty sentence: no fix. */
	public FGpsGpgsa() {
		init(this);
	}

	/**
	 * @param pGPGSA the fields of the sentence, see {@link #parse(FGpsGpgsa, String)}.
	 */
	public FGpsGpgsa(String pGPGSA) {
		init(this);
		parse(this, pGPGSA);
	}

	protected static void init(FGpsGpgsa pObject) {
		pObject.mFixType = "none";
		pObject.mSatID = new int[] {0,0,0,0,0,0,0,0,0,0,0,0};
		pObject.mPDOP = "0.0";
		pObject.mHDOP = "0.0";
		pObject.mVDOP = "0.0";
	}

	/**
	 * Reads a sentence; fields without a valid value keep their defaults.
	 * @param pObject the object to fill.
	 * @param pGPGSA the fields after "$GPGSA," (without checksum), e.g. "A,3,24,29,,,,,,,,,,,1.7,0.5,1.4".
	 */
	public static void parse(FGpsGpgsa pObject, String pGPGSA) {
		init(pObject);
		String tNMEA = FGpsUtil.extract_gps_data(pGPGSA);
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		String tData = "";
		// $GPGSA , A, 3, 24, 29, 19, 17, 01, 31, , 07, 21 , 11, 02, 01, 1.7, 0.5, 1.4
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
			try {
				switch (Integer.valueOf(tData)) {
					case 2: pObject.mFixType = "2D";
					break;
					case 3: pObject.mFixType = "3D";
					break;
					default: pObject.mFixType = "none";
				}
			} catch (Exception e) {
				// do nothing, no valid value
			}
		}
		for(int i=0; i<12 && tTokenizer.hasMoreTokens(); i++) {
			tData = tTokenizer.nextToken().trim();
			try {
				pObject.mSatID[i] = Integer.valueOf(tData);
			} catch (Exception e) {
				// do nothing, no valid value
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			pObject.mPDOP = tTokenizer.nextToken().trim();
		}
		if(tTokenizer.hasMoreTokens()) {
			pObject.mHDOP = tTokenizer.nextToken().trim();
		}
		if(tTokenizer.hasMoreTokens()) {
			pObject.mVDOP = tTokenizer.nextToken().trim();
		}
	}
}
