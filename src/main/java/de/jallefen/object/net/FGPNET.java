/*
 * Tracks network status from text lines. The static parse routes $GPNET, $GPGSM, $GPEVENT and
 * $GPSTATE messages to per-message parsers, which write into the public fields of one FGPNET
 * instance. GPNET and GPGSM each carry half of the cell state and half of the cell signal. Each
 * parser merges its half with the other's pending half and then clears that half, so the two
 * halves combine once per pair. The instance parse then blanks any group of fields whose message
 * kind has not arrived within the timeout, using timestamps shared by all instances.
 */
package de.jallefen.object.net;

import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.plugins.net.FNETControl;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

public class FGPNET {
	public String mNETState = FGPNETSTATE.UNKNOWN;

	public String mCELLState = FGPNETSTATE.UNKNOWN;
	/**
	 * Cell registration from the last GPGSM that no GPNET has yet merged into mCELLState; null
	 * until set and again after parseNET consumes it.
	 */
	public String mCELLGPGSMState;
	/**
	 * Cell state from the last GPNET, waiting for the next GPGSM to merge it; null after parseGSM
	 * consumes it.
	 */
	public String mCELLGPNETState;
	/**
	 * Signal halves wait in the same way: GPGSM's SNR text here and GPNET's dBm text below, each
	 * cleared once the other message merges it into mCELLSignal.
	 */
	public String mCELLGPGSMSignal;
	public String mCELLGPNETSignal;
	public String mCELLProvider = FGPNETSTATE.UNKNOWN;
	public String mCELLInfo = FGPNETSTATE.UNKNOWN;
	public String mCELLID = FGPNETSTATE.UNKNOWN;
	public String mCELLRat = FGPNETSTATE.UNKNOWN;
	public String mCELLSignal = FGPNETSTATE.UNKNOWN;

	public String mWIFIState = FGPNETSTATE.UNKNOWN;
	public String mWIFISsid = FGPNETSTATE.UNKNOWN;
	public String mWIFIType = FGPNETSTATE.UNKNOWN;
	public String mWIFIChannel = FGPNETSTATE.UNKNOWN;
	public String mWIFISignal = FGPNETSTATE.UNKNOWN;
	public int mWIFInetworks = 0;

	public String mBLEState = FGPNETSTATE.UNKNOWN;
	public int mBLEDevices = 0;

	/**
	 * Static, so every instance shares the arrival times of GPNET and GPGSM; 0 means never
	 * received, which counts as stale from the first call on.
	 */
	private static long mGSMTIMESTAMP = 0;
	private static long mNETTIMESTAMP = 0;
	/**
	 * Staleness window in milliseconds (15 s) used by parse(String).
	 */
	private static long mTIMEOUT = 15000;

	private FNETControl mControl;

	public FGPNET(FNETControl pControl) {
		this.mControl = pControl;
	}

	/**
	 * Hands the command to the control's CRC writer and returns the command object it yields.
	 */
	public FCmdObject sendpCMD(String pCmd) {
		return this.mControl.writeCrcCommand(pCmd);
	}

	/**
	 * Call this once per received line: the line is applied first, then staleness is checked
	 * against the timestamps it may have just refreshed.
	 */
	public void parse(String pString) {
		FGPNET.parse(this, pString);
		long tTime = System.currentTimeMillis();
		// At least one kind is fresh, so only the stale kind is reset. Example with timeout 15000
		// at tTime 20000, GSM at 10000 and NET at 0: 25000 >= 20000 keeps GSM, 15000 < 20000
		// clears the Wi-Fi, BLE and network fields.
		if (mGSMTIMESTAMP + mTIMEOUT >= tTime || mNETTIMESTAMP + mTIMEOUT >= tTime) {
			if (mGSMTIMESTAMP + mTIMEOUT < tTime) {
				this.mCELLState = FGPNETSTATE.UNKNOWN;
				this.mCELLGPGSMState = FGPNETSTATE.UNKNOWN;
				// Empty rather than null, so a later GPNET signal still merges, giving "<dBm text>
				// / ".
				this.mCELLGPGSMSignal = "";
			} else if (mNETTIMESTAMP + mTIMEOUT < tTime) {
				this.mNETState = FGPNETSTATE.UNKNOWN;
				this.mWIFIState = FGPNETSTATE.UNKNOWN;
				this.mWIFISsid = FGPNETSTATE.UNKNOWN;
				this.mWIFIType = FGPNETSTATE.UNKNOWN;
				this.mWIFIChannel = FGPNETSTATE.UNKNOWN;
				this.mWIFISignal = FGPNETSTATE.UNKNOWN;
				this.mWIFInetworks = 0;
				this.mBLEState = FGPNETSTATE.UNKNOWN;
				this.mBLEDevices = 0;
			}
		} else {
			// Both kinds are stale, which includes the time before any message arrives: network
			// and all cell fields are reset, and Wi-Fi and BLE fields are not touched.
			this.mNETState = FGPNETSTATE.UNKNOWN;

			this.mCELLState = FGPNETSTATE.UNKNOWN;
			this.mCELLGPGSMState = FGPNETSTATE.UNKNOWN;
			this.mCELLGPGSMSignal = "";
			this.mCELLProvider = FGPNETSTATE.UNKNOWN;
			this.mCELLInfo = FGPNETSTATE.UNKNOWN;
			this.mCELLID = FGPNETSTATE.UNKNOWN;
			this.mCELLRat = FGPNETSTATE.UNKNOWN;
			this.mCELLSignal = FGPNETSTATE.UNKNOWN;
		}
	}

	public static void parse(FGPNET pObject, String pString) {
		// The tag is matched case-insensitively on an upper-cased copy, but the original text is
		// passed on, so the sub-parsers' prefix checks stay case-sensitive. Tags are tried in
		// order, and only the first match is parsed.
		String tString = pString.toUpperCase();
		if (tString.contains("$GPNET")) {
			parseNET(
					pObject,
					FUtil.getDelimitString(pString, ",", "*"));
			// Stamped only after parseNET returns normally, so a line that throws (for instance on
			// a non-numeric field) does not refresh the timestamp, while a short line that
			// parseNET ignores still does.
			mNETTIMESTAMP = System.currentTimeMillis();
		} else if (tString.contains("$GPGSM")) {
			parseGSM(
					pObject,
					FUtil.getDelimitString(pString, ",", "*"));
			mGSMTIMESTAMP = System.currentTimeMillis();
		} else if (tString.contains("$GPEVENT")) {
			parseEVENT(
					pObject,
					FUtil.getDelimitString(pString, ",", "*"));
		} else if (tString.contains("$GPSTATE")) {
			parseSTATE(
					pObject,
					FUtil.getDelimitString(pString, ",", "*"));
		}
	}

	public static void parseEVENT(
			FGPNET pObject,
			String pGEvent) {
		// Each register adds one device and each release removes one, and both set the state to
		// SCAN; a scan end leaves the count unchanged.
		if (pGEvent.startsWith("$GPEVENT:SYS.BLE.eScanEnd")) {
			pObject.mBLEState = FGPNETSTATE.BLE_ENABLED;
		} else if (pGEvent.startsWith("$GPEVENT:SYS.BLE.eRegister")) {
			pObject.mBLEState = FGPNETSTATE.BLE_SCAN;
			pObject.mBLEDevices++;
		} else if (pGEvent.startsWith("$GPEVENT:SYS.BLE.eRelease")) {
			pObject.mBLEState = FGPNETSTATE.BLE_SCAN;
			pObject.mBLEDevices--;
		}
	}

	public static void parseSTATE(
			FGPNET pObject,
			String pGEvent) {
		if (pGEvent.startsWith("$GPSTATE:BLE scan start")) {
			pObject.mBLEState = FGPNETSTATE.BLE_SCAN;
		} else if (pGEvent.startsWith("$GPSTATE:BLE scan completed")) {
			pObject.mBLEState = FGPNETSTATE.BLE_ENABLED;
		} else if (pGEvent.startsWith("$GPSTATE:WLAN scan finished with result")) {
			// result messages are ignored
		} else if (pGEvent.startsWith("$GPSTATE:WLAN scan finished")) {
			// The longer "with result" prefix is tested first because it also starts with this
			// one. The count is read from index 32, five characters past the 27-character prefix,
			// up to ten characters before the end, then trimmed and parsed as an int.
			pObject.mWIFInetworks = Integer.parseInt(pGEvent.substring(32, pGEvent.length() - 10).trim());
		}
	}

	public static void parseGSM(
			FGPNET pObject,
			String pGNET) {
		// +GPGSM: <AcT>,<RegState>,<LAI>,<Operator>,<SNR>, <Mode>,<CellId>
		String tNMEA = FGpsUtil.extract_gps_data(pGNET);
		// Padding each comma with spaces keeps empty fields as tokens, since StringTokenizer skips
		// empty ones: "0,,5" becomes "0 ,  , 5", giving "0 ", "  " and " 5". These trim to "0", ""
		// and "5", so field positions stay aligned.
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		/*
		 * 7 FIELDS minimum
		 */
		int tLength = tTokenizer.countTokens();
		// With at least seven tokens every field check below succeeds; an empty or non-numeric RAT
		// or status field makes parseInt throw NumberFormatException.
		if (tLength < 7) {
			return;
		}
		if (tTokenizer.hasMoreTokens()) { // RAT
			// RAT codes not listed, such as 1, yield UNKNOWN.
			switch (Integer.parseInt(tTokenizer.nextToken().trim())) {
				case 0: // GSM / 2G
					pObject.mCELLRat = "2G / GSM";
					break;
				case 2: // UMTS / 3G
					pObject.mCELLRat = "3G / UMTS";
					break;
				case 3: // LTE / 4G
					pObject.mCELLRat = "4G / LTE";
					break;
				case 7: // LTE Cat M1 / 4G
					pObject.mCELLRat = "4G / LTE Cat M1";
					break;
				case 8: // LTE NB-IoT / 4G
					pObject.mCELLRat = "4G / LTE NB-IoT";
					break;
				case 9: // GPRS / 2G
					pObject.mCELLRat = "2G / GPRS";
					break;
				default:
					pObject.mCELLRat = FGPNETSTATE.UNKNOWN;
					break;
			}
		}
		if (tTokenizer.hasMoreTokens()) { // Service Status
			switch (Integer.parseInt(tTokenizer.nextToken().trim())) {
				case 0: // NOT REGISTERED, NO SEARCHING
					pObject.mCELLGPGSMState = FGPNETSTATE.UNREGISTERED;
					break;
				case 1: // REGISTERED, HOME NETWORK
					pObject.mCELLGPGSMState = FGPNETSTATE.REGISTERED;
					break;
				case 2: // NOT REGISTERED, BUT SEARCHING
					pObject.mCELLGPGSMState = FGPNETSTATE.SEARCHING;
					break;
				case 3: // REGISTRATION DENIED
					pObject.mCELLGPGSMState = FGPNETSTATE.DENIED;
					break;
				case 5: // REGISTERED, ROAMING
					pObject.mCELLGPGSMState = FGPNETSTATE.ROAMING;
					break;
				default: // INVALID VALUE
					pObject.mCELLGPGSMState = FGPNETSTATE.UNKNOWN;
					break;
			}
			// Merges with a pending GPNET cell state, GPNET first, then drops that half. After
			// GPNET reports 1 and GPGSM reports 1 this gives "ENABLED / REGISTERED"; a second
			// GPGSM on its own gives just "REGISTERED".
			pObject.mCELLState = pObject.mCELLGPNETState != null ? pObject.mCELLGPNETState + " / " + pObject.mCELLGPGSMState : pObject.mCELLGPGSMState;
			pObject.mCELLGPNETState = null;
		}
		if (tTokenizer.hasMoreTokens()) { // LAI, skipped
			// Consumed only to advance to the operator field.
			tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // Operator
			String tData = tTokenizer.nextToken().trim();
			// Example: a four-character token 'AB' keeps AB and is stored as "AB"; a token of two
			// characters or fewer gives an empty quoted name.
			if (tData.length() > 2) {
				// replace the outer characters with quotes
				pObject.mCELLProvider = "\"" + tData.substring(1, tData.length() - 1) + "\"";
			} else {
				pObject.mCELLProvider = "\"\"";
			}
		}
		if (tTokenizer.hasMoreTokens()) { // Signal to Noise (SNR)
			pObject.mCELLGPGSMSignal = tTokenizer.nextToken().trim() + " SNR";
			// Merged the same way as the state, e.g. "-85 dBm  / 12 SNR" when GPNET's "-85 dBm "
			// was pending; the double space comes from that text's trailing space plus the
			// separator.
			pObject.mCELLSignal = pObject.mCELLGPNETSignal != null ? pObject.mCELLGPNETSignal + " / " + pObject.mCELLGPGSMSignal : pObject.mCELLGPGSMSignal;
			pObject.mCELLGPNETSignal = null;
		}
		if (tTokenizer.hasMoreTokens()) { // Operating Mode
			// Mode and cell ID share mCELLInfo and mCELLID with GPNET, so whichever message came
			// last wins.
			pObject.mCELLInfo = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // Cell ID
			pObject.mCELLID = tTokenizer.nextToken().trim();
		}
	}

	public static void parseNET(
			FGPNET pObject,
			String pGNET) {
		String tNMEA = FGpsUtil.extract_gps_data(pGNET);
		tNMEA = FUtil.replace(tNMEA, ",", " , ");
		StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
		int tLength = tTokenizer.countTokens();
		// Twelve fields: network, cell state, provider, mode, cell ID, RAT, cell signal, then
		// Wi-Fi state, SSID, type, channel and signal.
		if (tLength < 12) {
			return;
		}
		if (tTokenizer.hasMoreTokens()) { // Network STATE
			// Any value other than 1 counts as offline.
			switch (Integer.parseInt(tTokenizer.nextToken().trim())) {
				case 0: // OFFLINE
					pObject.mNETState = FGPNETSTATE.NET_OFFLINE;
					break;
				case 1: // ONLINE
					pObject.mNETState = FGPNETSTATE.NET_ONLINE;
					break;
				default: // INVALID VALUE
					pObject.mNETState = FGPNETSTATE.NET_OFFLINE;
					break;
			}
		}
		if (tTokenizer.hasMoreTokens()) { // Cell STATE
			// 0 and 1 map directly; every other value, e.g. 2, means connected.
			switch (Integer.parseInt(tTokenizer.nextToken().trim())) {
				case 0: // DISABLED
					pObject.mCELLGPNETState = FGPNETSTATE.CELL_DISABLED;
					break;
				case 1: // ENABLED
					pObject.mCELLGPNETState = FGPNETSTATE.CELL_ENABLED;
					break;
				default: // CONNECT
					pObject.mCELLGPNETState = FGPNETSTATE.CELL_CONNECTED;
					break;
			}
			// Mirror of the merge in parseGSM: pairs with a pending GPGSM state, again GPNET
			// first, then clears it.
			pObject.mCELLState = pObject.mCELLGPGSMState != null ? pObject.mCELLGPNETState + " / " + pObject.mCELLGPGSMState : pObject.mCELLGPNETState;
			pObject.mCELLGPGSMState = null;
		}
		if (tTokenizer.hasMoreTokens()) { // Provider (Network Code)
			// Stored raw, without the quoting parseGSM applies to its operator name.
			pObject.mCELLProvider = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // Operating Mode (CellID)
			pObject.mCELLInfo = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // CellID
			pObject.mCELLID = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // RAT
			switch (Integer.parseInt(tTokenizer.nextToken().trim())) {
				case 0: // GSM / 2G
					pObject.mCELLRat = "2G / GSM";
					break;
				case 2: // UMTS / 3G
					pObject.mCELLRat = "3G / UMTS";
					break;
				case 3: // LTE / 4G
					pObject.mCELLRat = "4G / LTE";
					break;
				case 7: // LTE Cat M1 / 4G
					pObject.mCELLRat = "4G / LTE Cat M1";
					break;
				case 8: // LTE NB-IoT / 4G
					pObject.mCELLRat = "4G / LTE NB-IoT";
					break;
				case 9: // GPRS / 2G
					pObject.mCELLRat = "2G / GPRS";
					break;
				default:
					pObject.mCELLRat = FGPNETSTATE.UNKNOWN;
					break;
			}
		}
		if (tTokenizer.hasMoreTokens()) { // Cell Signal
			pObject.mCELLGPNETSignal = tTokenizer.nextToken().trim() + " dBm ";
			// Mirror of the signal merge in parseGSM; the GPGSM half is cleared once used.
			pObject.mCELLSignal = pObject.mCELLGPGSMSignal != null ? pObject.mCELLGPNETSignal + " / " + pObject.mCELLGPGSMSignal : pObject.mCELLGPNETSignal;
			pObject.mCELLGPGSMSignal = null;
		}
		if (tTokenizer.hasMoreTokens()) { // WIFI STATE
			// As with the cell state, 0 and 1 map directly and all other values mean connected.
			switch (Integer.parseInt(tTokenizer.nextToken().trim())) {
				case 0: // DISABLED
					pObject.mWIFIState = FGPNETSTATE.WIFI_DISABLED;
					break;
				case 1: // ENABLED
					pObject.mWIFIState = FGPNETSTATE.WIFI_ENABLED;
					break;
				default: // CONNECT
					pObject.mWIFIState = FGPNETSTATE.WIFI_CONNECTED;
					break;
			}
		}
		if (tTokenizer.hasMoreTokens()) { // WIFI SSID
			pObject.mWIFISsid = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // WIFI TYPE
			pObject.mWIFIType = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // WIFI CHANNEL
			pObject.mWIFIChannel = tTokenizer.nextToken().trim();
		}
		if (tTokenizer.hasMoreTokens()) { // WIFI SIGNAL
			pObject.mWIFISignal = tTokenizer.nextToken().trim() + " dBm";
		}
	}
}
