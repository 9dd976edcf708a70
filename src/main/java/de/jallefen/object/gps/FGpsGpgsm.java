/*
 * Decodes one GSM status sentence into public fields describing the modem registration, an
 * incoming SMS or an incoming call. parse resets the fields to their defaults through init and
 * reads the leading input id. It then hands the same sentence to one of three private readers.
 * Each reader extracts and tokenizes the sentence again, skips the id token and fills its fields
 * in a fixed order. Fields that a short or unmatched sentence never reaches keep init's defaults,
 * so one object can be refilled by calling parse again.
 */
package de.jallefen.object.gps;

import de.jallefen.object.nmea.GPS;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.util.StringTokenizer;

public class FGpsGpgsm {

    public int mInputId;
    public int mRegType;
    public boolean mModemInput;
    public boolean mSmsInput;
    public boolean mCallInput;
    public EGsmState mGsmState;
    public int mStatus;
    public int mRAT;
    public String mOperator;
    public int mSignalQuality;
    public String mArea;
    public String mCell;
    public String mSmsNumber;
    public String mSmsName;
    public String mSmsText;
    public String mCallNumber;
    public String mCallName;
    public boolean mDataCall;

    public FGpsGpgsm() {
        init(this);
    }


    public FGpsGpgsm(String pGPGSM) {
        init(this);
        parse(this, pGPGSM);
    }


    /**
     * Sets the defaults parse starts from. The input id -1 matches none of the three readers. Text
     * fields get "None" or a single space instead of null, so they can be printed or compared
     * without null checks.
     */
    protected static void init(FGpsGpgsm pObject) {
        pObject.mInputId = -1;
        pObject.mRegType = 0;
        pObject.mModemInput = false;
        pObject.mSmsInput = false;
        pObject.mCallInput = false;
        pObject.mGsmState = EGsmState.UNKNOWN;
        pObject.mDataCall = false;
        pObject.mStatus = 0;
        pObject.mOperator = "None";
        pObject.mSignalQuality = 0;
        pObject.mArea = "None";
        pObject.mCell = "None";
        pObject.mSmsNumber = " ";
        pObject.mSmsName = " ";
        pObject.mSmsText = " ";
        pObject.mCallNumber = " ";
        pObject.mCallName = " ";
    }


    public static void parse(FGpsGpgsm pObject, String pGPGsm) {
        init(pObject);
        String tNMEA = FGpsUtil.extract_gps_data(pGPGsm);
        // Padding every comma with spaces keeps empty fields, because StringTokenizer drops empty
        // tokens. For example "1,,x" becomes "1 ,  , x", which gives the tokens "1 ", "  " and "
        // x". Later fields stay in position, and the empty one trims to "".
        tNMEA = FUtil.replace(tNMEA, ",", " , ");

        StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken();
            // The first token selects the reader: 0 for modem state, 1 for SMS, 2 for call. Any
            // other value leaves the defaults plus this id.
            pObject.mInputId = GPS.parseInt(tData);

            if (pObject.mInputId == 0) {
                modemInput(pObject, pGPGsm);
            }

            if (pObject.mInputId == 1) {
                smsInput(pObject, pGPGsm);
            }

            if (pObject.mInputId == 2) {
                callInput(pObject, pGPGsm);
            }
        }
    }


    private static void modemInput(FGpsGpgsm pObject, String pGPGsm) {
        String tNMEA = FGpsUtil.extract_gps_data(pGPGsm);
        tNMEA = FUtil.replace(tNMEA, ",", " , ");

        StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
        int tLength = tTokenizer.countTokens();
        // A modem report is read only with at least 7 tokens. It can carry 8 (id, RAT,
        // registration, status, operator, signal, area, cell), so with exactly 7 the cell is never
        // reached and keeps "None".
        if (tLength < 7) return;

        // skip first
        if (tTokenizer.hasMoreTokens()) {
            tTokenizer.nextToken().trim();
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mRAT = GPS.parseInt(tData);
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mRegType = GPS.parseInt(tData);
            // Registration code mapping: 0 gives unregistered, 1 registered, 2 searching, 3 denied
            // and 5 roaming. Both 4 and any other value give UNKNOWN.
            switch (pObject.mRegType) {
                case 0:
                    pObject.mGsmState = EGsmState.UNREGISTERED;
                    break;
                case 1:
                    pObject.mGsmState = EGsmState.REGISTERED;
                    break;
                case 2:
                    pObject.mGsmState = EGsmState.SEARCHING;
                    break;
                case 3:
                    pObject.mGsmState = EGsmState.DENIED;
                    break;
                case 4:
                    pObject.mGsmState = EGsmState.UNKNOWN;
                    break;
                case 5:
                    pObject.mGsmState = EGsmState.ROAMING;
                    break;
                default:
                    pObject.mGsmState = EGsmState.UNKNOWN;
                    break;
            }
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mStatus = GPS.parseInt(tData);
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            // Drops the first and last character, so the quoted token "AB" (4 characters) yields
            // AB. A token of two characters or fewer, such as an empty pair of quotes, gives "no
            // operator". A sentence that ends before this field leaves init's "None".
            if (tData.length() > 2) {
                pObject.mOperator = tData.substring(1, tData.length() - 1);
            } else {
                pObject.mOperator = "no operator";
            }
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mSignalQuality = GPS.parseInt(tData);
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            // Area and cell are stored as trimmed text, not converted to numbers.
            pObject.mArea = tData;
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mCell = tData;
        }
    }


    private static void smsInput(FGpsGpgsm pObject, String pGPGsm) {
        String tNMEA = FGpsUtil.extract_gps_data(pGPGsm);
        tNMEA = FUtil.replace(tNMEA, ",", " , ");

        StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
        int tLength = tTokenizer.countTokens();
        // An SMS report needs the id, number, name and text tokens. The text is split at commas
        // like every other field, so a text containing a comma keeps only the part before it.
        if (tLength < 4) return;

        // skip first
        if (tTokenizer.hasMoreTokens()) {
            tTokenizer.nextToken().trim();
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mSmsNumber = tData;
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mSmsName = tData;
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mSmsText = tData;
        }
    }


    private static void callInput(FGpsGpgsm pObject, String pGPGsm) {
        String tNMEA = FGpsUtil.extract_gps_data(pGPGsm);
        tNMEA = FUtil.replace(tNMEA, ",", " , ");

        StringTokenizer tTokenizer = new StringTokenizer(tNMEA, ",", false);
        int tLength = tTokenizer.countTokens();
        // A call report needs the id, call type, number and name tokens; with fewer, all call
        // fields keep their defaults.
        if (tLength < 4) return;


        // skip first
        if (tTokenizer.hasMoreTokens()) {
            tTokenizer.nextToken().trim();
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            // V clears mDataCall and D sets it; any other value leaves the false set by init.
            if (tData.equals("V")) pObject.mDataCall = false;
            if (tData.equals("D")) pObject.mDataCall = true;
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mCallNumber = tData;
        }

        if (tTokenizer.hasMoreTokens()) {
            String tData = tTokenizer.nextToken().trim();
            pObject.mCallName = tData;
        }
    }

}
