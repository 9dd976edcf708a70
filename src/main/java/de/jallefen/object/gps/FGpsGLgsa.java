/*
 * Parses a GSA sentence into the fix type, up to twelve satellite IDs and three
 * dilution-of-precision values. parse resets the object through init first, so fields missing from
 * the sentence keep their defaults rather than values from an earlier sentence.
 */
package de.jallefen.object.gps;

import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

public class FGpsGLgsa {
	public String mFixType;
	public int[] mSatID;
	public String mPDOP;
	public String mHDOP;
	public String mVDOP;
	
	public FGpsGLgsa() {
		init(this);
	}

	public FGpsGLgsa(String pGPGSA) {
		init(this);
		parse(this, pGPGSA);
	}
	
	protected static void init(FGpsGLgsa pObject) {
		pObject.mFixType = "none";
		pObject.mSatID = new int[] {0,0,0,0,0,0,0,0,0,0,0,0};
		pObject.mPDOP = "0.0";
		pObject.mHDOP = "0.0";
		pObject.mVDOP = "0.0";
	}
	
	public static void parse(FGpsGLgsa pObject, String pGPGSA) {
		init(pObject);
		String tNMEA = FGpsUtil.extract_gps_data(pGPGSA);
		// Padding commas keeps an empty field as its own token, because StringTokenizer otherwise
		// skips empty fields. The blank slot in the example then trims to "", fails to parse and
		// leaves 0.
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		String tData = "";
		// $GPGSA , A, 3, 24, 29, 19, 17, 01, 31, , 07, 21 , 11, 02, 01, 1.7, 0.5, 1.4 
		// $GLGSA , A, 3, ...                                                          
		if(tTokenizer.hasMoreTokens()) {
			// The first token is read and discarded, and the fix type follows it.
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
		// At most 12 fields are read, one per slot, and the next token after them is taken as
		// PDOP.
		for(int i=0; i<12 && tTokenizer.hasMoreTokens(); i++) {
			tData = tTokenizer.nextToken().trim();
			try {
				pObject.mSatID[i] = Integer.valueOf(tData);
			} catch (Exception e) {
				// do nothing, no valid value
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			// DOP values are kept as trimmed strings without any numeric check, e.g. "1.7".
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
