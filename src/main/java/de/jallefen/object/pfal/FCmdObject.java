/*
 * Holds the state of one command tracked by FCmdHandler: the texts built for it, its send time,
 * and the outcome filled in by a response or a timeout. A new object starts busy with an undefined
 * result until notifyResponse or checkState clears mBusy.
 */
package de.jallefen.object.pfal;

import java.util.Enumeration;
import java.util.Vector;

public class FCmdObject {

    public static final int sCMD_UNDEFINED = 0;
    public static final int sCMD_SUCCESS = 1;
    public static final int sCMD_ERROR = -1;

    public long mID;
    public String mRawCommand;
    public String mSentCommand;
    public String mResult;
    public long mOwner;
    public long mTimeSent;
    public boolean mTimeout;
    public int mSuccess;
    public boolean mBusy;
    public Vector<Object> mData;


    public FCmdObject() {
        // The creation time serves as the default ID; FCmdHandler overwrites it only when it tags
        // the command text with an ID.
        mID = System.currentTimeMillis();
        mRawCommand = "";
        mSentCommand = "";
        mResult = "";
        mOwner = -1;
        mTimeSent = 0;
        mTimeout = false;
        mSuccess = sCMD_UNDEFINED;
        mBusy = true;
        mData = new Vector<Object>();
    }


    /**
     * Appends the platform line separator after every element of mData, including the last; an
     * empty list gives an empty string.
     */
    public synchronized String getDataAsString() {
        StringBuilder tMessage = new StringBuilder();
        String tLF = System.getProperty("line.separator");

        Enumeration<Object> tLines = mData.elements();
        while (tLines.hasMoreElements()) {
            tMessage.append(tLines.nextElement());
            tMessage.append(tLF);
        }

        return tMessage.toString();
    }

}
