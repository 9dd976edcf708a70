/*
 * Reads one GSV sentence into its header counts and four satellite slots, with the same ranges and
 * fallbacks as FGpsGLgsv. Tokens are consumed strictly left to right, so each value lands in its
 * slot only by position. Slots beyond the fields present keep whatever the object held before the
 * call.
 */
package de.jallefen.object.gps;

import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

public class FGpsGpgsv {
	public static final int MAX_GSV_MESSAGES = 3;
	public static final int MAX_SATS_IN_VIEW = 12;
	
	/**
	 * Java's default of 0 holds until the first field is parsed, because init leaves it untouched.
	 */
	public int mMsgCnt;
	public int mMsgNo;
	public int mSatsInView;
	
	// must be 4 elements
	public int[] mSatID;
	public int[] mElevation;
	public int[] mAzimuth;
	public int[] mSNR;

	public FGpsGpgsv() {
		init(this);
	}

	public FGpsGpgsv(String pGPGSV) {
		init(this);
		parse(this, pGPGSV);
	}
	
	protected static void init(FGpsGpgsv pObject) {
		pObject.mMsgNo = 1;
		pObject.mSatsInView = 0;
		pObject.mSatID = new int[] {0,0,0,0};
		pObject.mElevation = new int[] {0,0,0,0};
		pObject.mAzimuth = new int[] {0,0,0,0};
		pObject.mSNR = new int[] {0,0,0,0};
	}
	
	public static void parse(FGpsGpgsv pObject, String pGPGSV) {
		String tNMEA = FGpsUtil.extract_gps_data(pGPGSV);
		// Padding commas keeps empty fields as separate tokens. A blank SNR field therefore trims
		// to "", fails Integer.valueOf and stores 0 without shifting later slots.
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		String tData = "";
		int tCnt;
		// $GPGSV , 3, 1, 11, 02, 33, 113, 19, 03, 53, 054, 21, 08, 82, 251, 23, 11, 10, 183, 16
		// $GLGSV , 3, 1, 11, ... 
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
			try {
				tCnt = Integer.valueOf(tData);
				// A count of 5 is outside 1 to 3 and becomes 3.
				pObject.mMsgCnt = (tCnt > 0 && tCnt <= MAX_GSV_MESSAGES) ? tCnt : MAX_GSV_MESSAGES;
			} catch (Exception e) {
				// no valid value
				pObject.mMsgCnt = MAX_GSV_MESSAGES;
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
			try {
				tCnt = Integer.valueOf(tData);
				pObject.mMsgNo = (tCnt > 0 && tCnt <= pObject.mMsgCnt) ? tCnt : 1;
			} catch (Exception e) {
				// no valid value
				pObject.mMsgNo = 1;
			}
		}
		if(tTokenizer.hasMoreTokens()) {
			tData = tTokenizer.nextToken().trim();
			try {
				tCnt = Integer.valueOf(tData);
				// A count above the limit, such as 13, resets to 0 rather than being capped at 12.
				pObject.mSatsInView = (tCnt >= 0 && tCnt <= MAX_SATS_IN_VIEW) ? tCnt : 0;
			} catch (Exception e) {
				// no valid value
				pObject.mSatsInView = 0;
			}
		}
		for(int i=0; i<4; i++) {
			if(tTokenizer.hasMoreTokens()) {
				tData = tTokenizer.nextToken().trim();
				try {
					tCnt = Integer.valueOf(tData);
					// IDs from 0 to 32 are kept, so 65 would be stored as 0.
					pObject.mSatID[i] = (tCnt >= 0 && tCnt < 33) ? tCnt : 0;
				} catch (Exception e) {
					// no valid value
					pObject.mSatID[i] = 0;
				}
			}
			if(tTokenizer.hasMoreTokens()) {
				tData = tTokenizer.nextToken().trim();
				try {
					tCnt = Integer.valueOf(tData);
					pObject.mElevation[i] = (tCnt >= 0 && tCnt < 100) ? tCnt : 0;
				} catch (Exception e) {
					// no valid value
					pObject.mElevation[i] = 0;
				}
			}
			if(tTokenizer.hasMoreTokens()) {
				tData = tTokenizer.nextToken().trim();
				try {
					tCnt = Integer.valueOf(tData);
					// Azimuth must be 0 to 359, so 360 becomes 0, while elevation above accepts 0
					// to 99.
					pObject.mAzimuth[i] = (tCnt >= 0 && tCnt < 360) ? tCnt : 0;
				} catch (Exception e) {
					// no valid value
					pObject.mAzimuth[i] = 0;
				}
			}
			if(tTokenizer.hasMoreTokens()) {
				tData = tTokenizer.nextToken().trim();
				try {
					tCnt = Integer.valueOf(tData);
					pObject.mSNR[i] = (tCnt >= 0 && tCnt < 55) ? tCnt : 55;
				} catch (Exception e) {
					// no valid value
					pObject.mSNR[i] = 0;
				}
			}
		}
	}
}
