/*
 * Tracks outgoing PFAL-style commands until a response or a timeout settles them. One shared
 * instance, created when the class loads, starts a low-priority thread that calls checkState every
 * sKillTime ms to drop settled or expired entries from mCommands. writeCommand builds an
 * FCmdObject, optionally tags its text with a unique ID and stores it, but transmitting
 * mSentCommand is left to the caller. notifyResponse later matches a response by that ID, copies
 * its data into the object and clears mBusy. Callers see the outcome through the returned object's
 * mBusy, mSuccess and mTimeout fields.
 */
package de.jallefen.object.pfal;

import de.jallefen.util.FUtil;

import java.util.Enumeration;
import java.util.Vector;

public class FCmdHandler implements Runnable {

    /**
     * Serves both as the sleep between sweeps and as the maximum command age, so a change affects
     * both from the next sweep on.
     */
    public static int sKillTime = 15000;
    protected static FCmdHandler sHandler = null;
    static {
        // Created eagerly in the static initializer, so the sweep thread starts the first time the
        // class is used.
        sHandler = new FCmdHandler();
    }

    protected Thread mThread = null;
    protected Vector<FCmdObject> mCommands = new Vector<FCmdObject>();


    protected FCmdHandler() {
        mThread = new Thread(this);
        mThread.setPriority(Thread.MIN_PRIORITY);
        mThread.start();
    }

    public static final FCmdHandler getHandler() {
        return sHandler;
    }

    private static long sLastID = 0;

    /**
     * Returns the current millisecond time but never repeats or goes backwards. If the last ID was
     * 1000 and the clock still reads 1000 or less, the result is 1001. Synchronized so concurrent
     * callers get distinct IDs.
     */
    private static synchronized long nextId() {
        long tID = System.currentTimeMillis();
        if (tID <= sLastID) tID = sLastID + 1;
        sLastID = tID;
        return tID;
    }


    @Override
    public void run() {
        // Runs until close sets mThread to null. Any exception during the sleep or in checkState,
        // such as an interrupt, calls close and so ends the loop.
        while (mThread != null) {
            try {
                Thread.yield();
                Thread.sleep(sKillTime);
                checkState();
            } catch (Exception e) {
                close();
            }
        }
    }


    /**
     * Drops pending commands without marking them as timed out or no longer busy. The sweep loop
     * ends at its next check of mThread.
     */
    public void close() {
        mCommands.clear();
        Thread.yield();
        mThread = null;
    }


    public FCmdObject writeCommand(String pDataString, boolean pStore, boolean pAppaendId) {
        FCmdObject tCmd = null;
        String tData;
        String tCmdString = null;

        // The command name is the text between the first and second comma, or everything after the
        // first comma if there is no second one; "$PFAL,Cmd,x" gives "Cmd". Without a comma, it is
        // taken from between < and > by FUtil.getDelimitString.
        if (pDataString.contains(",")) {
            int tFirst = pDataString.indexOf(",");
            int tSecond = pDataString.indexOf(",", tFirst + 1);
            tCmdString = (tSecond >= 0) ? pDataString.substring(tFirst + 1, tSecond) : pDataString.substring(tFirst + 1);
        } else {
            tCmdString = FUtil.getDelimitString(pDataString, "<", ">");
        }

        // Any exception thrown in this block is swallowed. The returned object may then be null or
        // only partly filled, and it is not stored.
        try {
            long tID = nextId();

            tCmd = new FCmdObject();
            tCmd.mRawCommand = tCmdString.trim();
            tCmd.mTimeSent = System.currentTimeMillis();
            tData = "";
            // With pAppaendId, ":ID" and the new ID are inserted right after a case-sensitive
            // prefix, so with ID 1001 "$PFAL,Cmd" becomes "$PFAL:ID1001,Cmd". Other strings are
            // kept unchanged and keep the creation-time mID set by FCmdObject.
            if (pDataString.startsWith("$PFAL") && pAppaendId) {
                tCmd.mID = tID;
                tData = "$PFAL:ID" + tID;
                tData += pDataString.substring(5);
                tCmd.mSentCommand = tData;
            } else if (pDataString.startsWith("$pfal") && pAppaendId) {
                tCmd.mID = tID;
                tData = "$pfal:ID" + tID;
                tData += pDataString.substring(5);
                tCmd.mSentCommand = tData;
            } else if (pDataString.startsWith("pfal") && pAppaendId) {
                tCmd.mID = tID;
                tData = "pfal:ID" + tID;
                tData += pDataString.substring(4);
                tCmd.mSentCommand = tData;
            } else {
                tData = pDataString;
                tCmd.mSentCommand = tData;
            }
            // Only stored commands can be matched by notifyResponse or expired by checkState.
            if (pStore) mCommands.add(tCmd);
        } catch(Exception e) {}

        return tCmd;
    }


    public void deleteCommand(FCmdObject pCmd) {
        if (mCommands == null || pCmd == null) return;
        mCommands.remove(pCmd);
    }


    /**
     * Settles each still-busy stored command whose mID equals pID. Strings are trimmed, and
     * "$SUCCESS" or "$ERROR" in any letter case set mSuccess. Other strings and non-string objects
     * are appended to mData. The command becomes not busy even when pData is null, and a later
     * response with the same ID is ignored because settled commands are skipped.
     */
    public void notifyResponse(long pID, String pCmd, Vector<Object> pData) {
        Enumeration<FCmdObject> tCmdEnum = mCommands.elements();
        while (tCmdEnum.hasMoreElements()) {
            FCmdObject tCmd = tCmdEnum.nextElement();
            if (tCmd == null || !tCmd.mBusy) continue;

            if (tCmd.mID == pID) {
                if (pData != null) {
                    Enumeration<Object> tData = pData.elements();
                    while (tData.hasMoreElements()) {
                        Object tO = tData.nextElement();
                        if (tO == null) continue;
                        if (tO.getClass() == String.class) {
                            String tContent = ((String) tO).trim();
                            if (tContent.toUpperCase().equals("$SUCCESS")) {
                                tCmd.mSuccess = FCmdObject.sCMD_SUCCESS;
                            } else if (tContent.toUpperCase().equals("$ERROR")) {
                                tCmd.mSuccess = FCmdObject.sCMD_ERROR;
                            } else {
                                tCmd.mData.add(tContent);
                            }
                        } else {
                            tCmd.mData.add(tO);
                        }
                    }
                }
                tCmd.mBusy = false;
            }
        }
    }


    /**
     * Sweeps the list. Null entries are removed, commands older than sKillTime are flagged with
     * mTimeout and removed, and not-busy ones are removed with mTimeout false. i advances only
     * when an entry stays, because each removal shifts the next entry into slot i.
     */
    protected void checkState() {
        mCommands.trimToSize();
        if (mCommands.size() == 0) return;
        int i = 0;

        while (i < mCommands.size())
        {
            FCmdObject tCmd = mCommands.elementAt(i);
            if (tCmd == null) {
                mCommands.remove(i);
                continue;
            }

            // Age is tested before mBusy, so an answered command older than sKillTime is still
            // flagged as timed out. With sweeps every 15000 ms, a command sent at t=0 and missed
            // by a sweep at t=14999 is caught at about t=30000, so it can stay listed for up to
            // about twice sKillTime.
            if ((System.currentTimeMillis() - tCmd.mTimeSent) > sKillTime) {
                tCmd.mBusy = false;
                tCmd.mTimeout = true;
                mCommands.remove(i);
                continue;
            }

            if (!tCmd.mBusy) {
                tCmd.mTimeout = false;
                mCommands.remove(i);
                continue;
            }
            ++i;
        }
    }

}
