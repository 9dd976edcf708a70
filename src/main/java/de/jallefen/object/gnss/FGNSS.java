package de.jallefen.object.gnss;

import de.jallefen.object.gps.FGpsGpgga;
import de.jallefen.object.gps.FGpsGpgsa;
import de.jallefen.object.gps.FGpsGprmc;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The state of a multi-constellation receiver (GPS, GLONASS, Galileo, BeiDou ...) read from its NMEA
 * sentences RMC, GGA, GSA and GSV of any talker ($GP, $GL, $GA, $GB/$BD, $GQ/$QZ, $GI, $GN).
 */
public class FGNSS {
	/** "A" valid position, "V" invalid. */
	public String mState = "V";
	/** Latitude in decimal degrees, negative in the south. */
	public double mLatDeg;
	/** "N" or "S". */
	public String mLatDir = "N";
	/** Longitude in decimal degrees, negative in the west. */
	public double mLongDeg;
	/** "E" or "W". */
	public String mLongDir = "E";
	/** Altitude above mean sea level. */
	public double mAltitude;
	/** Unit of the altitude as sent ("M"). */
	public String mAltitudeUnits = "";
	/** "none", "2D" or "3D". */
	public String mFixType = "none";
	/** Date as dd.mm.yy. */
	public String mDateFormatted = "";
	/** UTC time as hh:mm:ss. */
	public String mTimeFormatted = "";
	/** Speed over ground in m/s. */
	public String mSpeed = "0.00";
	/** Dilutions of precision as sent. */
	public String mPDOP = "0.0";
	public String mHDOP = "0.0";
	public String mVDOP = "0.0";
	/** Satellites in view, all constellations. */
	public int mSatsInView;
	/** Average SNR of the satellites in view that have a signal. */
	public double mAVGSNR;

	private final Map<String, FGNSSAT> mSats = new TreeMap<String, FGNSSAT>();
	private final Map<Integer, Set<Integer>> mUsed = new HashMap<Integer, Set<Integer>>();

	/**
	 * @param pLine a line, e.g. "$GNRMC,...*hh\r\n".
	 * @return whether it is one of the sentences {@link #parse(String)} reads.
	 */
	public static boolean isSentence(String pLine) {
		return pLine.trim().toUpperCase().matches("\\$(G[PLANBQI]|BD|QZ)(RMC|GGA|GSA|GSV),.*");
	}

	/**
	 * Reads a sentence. A checksum, if there is one, must match; fields without a valid value get their defaults.
	 * @param pSentence e.g. "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A".
	 * @return false for a bad line (not such a sentence, or a wrong checksum): nothing was taken from it.
	 */
	public synchronized boolean parse(String pSentence) {
		String tLine = pSentence.trim().toUpperCase();
		if(!isSentence(tLine)) {
			return false;
		}
		int tStar = tLine.indexOf('*');
		if(tStar >= 0 && !tLine.substring(tStar + 1).equals(FGpsUtil.calc_check_sum(tLine.substring(1, tStar)))) {
			return false;
		}
		String tFields = FUtil.getDelimitString(tLine, ",", "*");
		int tType = FGNSSAT.getType(tLine.substring(1, 3));
		String tSentence = tLine.substring(3, 6);
		if(tSentence.equals("RMC")) {
			FGpsGprmc tRmc = new FGpsGprmc(tFields);
			mState = tRmc.mState;
			mLatDeg = tRmc.mLatDeg;
			mLatDir = tRmc.mLatDir;
			mLongDeg = tRmc.mLongDeg;
			mLongDir = tRmc.mLongDir;
			mDateFormatted = tRmc.mDateFormatted;
			mTimeFormatted = tRmc.mTimeFormatted;
			mSpeed = String.format(Locale.ROOT, "%.2f", Double.parseDouble(tRmc.mSpeed) * 1852 / 3600);
		} else if(tSentence.equals("GGA")) {
			FGpsGpgga tGga = new FGpsGpgga(tFields);
			mAltitude = tGga.mAltitude;
			mAltitudeUnits = tGga.mAltitudeUnits;
		} else if(tSentence.equals("GSA")) {
			parseGsa(tType, tFields);
		} else {
			parseGsv(tType, tFields);
		}
		return true;
	}

	private void parseGsa(int pType, String pFields) {
		FGpsGpgsa tGsa = new FGpsGpgsa(pFields);
		mFixType = tGsa.mFixType;
		mPDOP = tGsa.mPDOP;
		mHDOP = tGsa.mHDOP;
		mVDOP = tGsa.mVDOP;
		int tType = pType;
		if(tType == FGNSSAT.TYPE_COMBINED) {
			// NMEA 4.10 names the system in field 18, else the IDs tell (GLONASS 65..96)
			String[] tFields = pFields.split(",", -1);
			int tSystem = tFields.length > 17 ? number(tFields[17]) : 0;
			int[] tSystems = {FGNSSAT.TYPE_GPS, FGNSSAT.TYPE_GPS, FGNSSAT.TYPE_GLONASS, FGNSSAT.TYPE_GALILEO, FGNSSAT.TYPE_BAIDU};
			tType = tSystem > 0 && tSystem < tSystems.length ? tSystems[tSystem]
				: (tGsa.mSatID[0] > 64 && tGsa.mSatID[0] <= 96 ? FGNSSAT.TYPE_GLONASS : FGNSSAT.TYPE_GPS);
		}
		Set<Integer> tUsed = new HashSet<Integer>();
		for(int tID : tGsa.mSatID) {
			if(tID > 0) {
				tUsed.add(tID);
			}
		}
		mUsed.put(tType, tUsed);
	}

	private void parseGsv(int pType, String pFields) {
		// msg count, msg number, sats in view, then per satellite: ID, elevation, azimuth, SNR
		String[] tFields = pFields.split(",", -1);
		int tMsgCnt = tFields.length > 0 ? number(tFields[0]) : 0;
		int tMsgNo = tFields.length > 1 ? number(tFields[1]) : 0;
		if(tMsgNo == 1) {
			mSats.values().removeIf(tSat -> tSat.mTYPE == pType);
		}
		for(int i = 3; i + 3 < tFields.length; i += 4) {
			FGNSSAT tSat = new FGNSSAT();
			tSat.mTYPE = pType;
			tSat.mSatID = number(tFields[i]);
			tSat.mElevation = number(tFields[i + 1]);
			tSat.mAzimuth = number(tFields[i + 2]);
			tSat.mSNR = number(tFields[i + 3]);
			tSat.mTimestamp = System.currentTimeMillis();
			if(tSat.mSatID > 0) {
				mSats.put(String.format("%03d%03d", pType + 100, tSat.mSatID), tSat);
			}
		}
		if(tMsgNo >= tMsgCnt) {
			mSatsInView = mSats.size();
			int tSignals = 0;
			int tSum = 0;
			for(FGNSSAT tSat : mSats.values()) {
				if(tSat.mSNR > 0) {
					tSignals++;
					tSum += tSat.mSNR;
				}
			}
			mAVGSNR = tSignals > 0 ? (double) tSum / tSignals : 0.0;
		}
	}

	/**
	 * @return the satellites of the last GSV sentences of each constellation (a copy, ordered by constellation
	 *         and ID), marked if the last GSA sentence names them as used for the fix.
	 */
	public synchronized List<FGNSSAT> getLast() {
		List<FGNSSAT> tLast = new ArrayList<FGNSSAT>(mSats.values());
		for(FGNSSAT tSat : tLast) {
			Set<Integer> tUsed = mUsed.get(tSat.mTYPE);
			tSat.mUsed4Fix = tUsed != null && tUsed.contains(tSat.mSatID);
		}
		return tLast;
	}

	/* a whole number field, 0 if none */
	private static int number(String pField) {
		try {
			return Integer.parseInt(pField.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
