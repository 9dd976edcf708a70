/*
 * Describes one satellite as seen in a GNSS sentence: its ID, elevation, azimuth, SNR,
 * constellation code, timestamp and whether it was used for the fix. Static lookups convert
 * between two-letter sentence prefixes, integer constellation codes and display names, and the
 * instance methods build their labels from mTYPE through those lookups.
 */
package de.jallefen.object.gnss;

public class FGNSSAT {
	public static int TYPE_UNKNOWN = -1;
	public static int TYPE_GPS = 1;
	public static int TYPE_GLONASS = 2;
	public static int TYPE_GALILEO = 3;
	public static int TYPE_BAIDU = 4;
	public static int TYPE_QZS = 0;
	public static int TYPE_INDIA = 5;
	public static int TYPE_COMBINED = 99; // GN*, internal
	public static int TYPE_SBAS = 98; // SBAS, internal

	public int mSatID = 0;
	public int mElevation = 0;
	public int mAzimuth = 0;
	public int mSNR = 0;
	/**
	 * Starts at 0, which equals TYPE_QZS, so an object whose type is never set reports "QZ".
	 */
	public int mTYPE = 0;
	
	public long mTimestamp = 0;
	public boolean mUsed4Fix = false;

	/**
	 * Prefixes are tested in order and the first match wins, e.g. "GPGSV" gives 1 and "GNGSA"
	 * gives 99. Anything else is printed to standard error and yields -1, and a null argument
	 * throws NullPointerException.
	 */
	public static int getType(String pString) {
		if(pString.startsWith("GP")) {
			return FGNSSAT.TYPE_GPS;
		} else if(pString.startsWith("GL")) {
			return FGNSSAT.TYPE_GLONASS;
		} else if(pString.startsWith("GA")) {
			return FGNSSAT.TYPE_GALILEO;
		} else if(pString.startsWith("BD") || pString.startsWith("GB") || pString.startsWith("PQ")) {
			return FGNSSAT.TYPE_BAIDU;
		} else if(pString.startsWith("QZ") || pString.startsWith("GQ")) {
			return FGNSSAT.TYPE_QZS;
		} else if(pString.startsWith("GI")) {
			return FGNSSAT.TYPE_INDIA;
		} else if(pString.startsWith("GN")) {
			return FGNSSAT.TYPE_COMBINED;
		} else {
			System.err.println("Unknown FGNSSAT type: "+pString);
			return FGNSSAT.TYPE_UNKNOWN;
		}
	}
	
	/**
	 * Codes with no branch here, including TYPE_SBAS and TYPE_UNKNOWN, fall through to "UNKNOWN".
	 */
	public static String getType(int pTYPE) {
		if(pTYPE == FGNSSAT.TYPE_GPS) {
			return "GPS";
		} else if(pTYPE == FGNSSAT.TYPE_GLONASS) {
			return "GLONASS";
		} else if(pTYPE == FGNSSAT.TYPE_GALILEO) {
			return "GALILEO";
		} else if(pTYPE == FGNSSAT.TYPE_BAIDU) {
			return "BAIDU";
		} else if(pTYPE == FGNSSAT.TYPE_QZS) {
			return "QZS";
		} else if(pTYPE == FGNSSAT.TYPE_INDIA) {
			return "NAVIC";
		} else if(pTYPE == FGNSSAT.TYPE_COMBINED) {
			return "COMBINED";
		} else {
			return "UNKNOWN";
		}
	}
	
	public static String getTypeShort(int pTYPE) {
		if(pTYPE == FGNSSAT.TYPE_GPS) {
			return "GP";
		} else if(pTYPE == FGNSSAT.TYPE_GLONASS) {
			return "GL";
		} else if(pTYPE == FGNSSAT.TYPE_GALILEO) {
			return "GA";
		} else if(pTYPE == FGNSSAT.TYPE_BAIDU) {
			return "BA";
		} else if(pTYPE == FGNSSAT.TYPE_QZS) {
			return "QZ";
		} else if(pTYPE == FGNSSAT.TYPE_INDIA) {
			return "NA";
		} else if(pTYPE == FGNSSAT.TYPE_COMBINED) {
			return "GN";
		} else {
			return "??";
		}
	}

	public String getTypeShort() {
		return getTypeShort(mTYPE);
	}

	/**
	 * Joins the short code and the number with no separator, e.g. type 1 and satellite 5 give
	 * "GP5".
	 */
	public String getID() {
		return getTypeShort(mTYPE)+mSatID;
	}
	
	@Override
	public String toString() {
		return getTypeShort(mTYPE)+":"+mSatID+" SNR: "+mSNR;
	}
}
