/*
 * Runs many simulated devices against one server. main reads flags, the constructor stores them,
 * and start allocates the session array and launches the creator thread. That thread's run ramps
 * up by creating one FSimBaseDevice per step, spaced by mDelayCreation, and on every step forwards
 * each existing device's getState to the optional FSimStateCanvas. stop halts the thread and
 * closes every session. Device i gets ID i + mStartNo, from which its IMEI is built.
 */
package de.jallefen.plugins.device.devices;

public class FSimCreator implements Runnable {

    /**
     * Size of mSessions; device indexes run from 0 to mIDmax-1.
     */
    private int mIDmax = 9999;
    private Thread		                mThread;


    //Standard Simulator Parameter
    private String                      mServer = "localhost";
    private int                         mServerPort = 4444;
    private int                         mStartNo = 0;
    private long                        mDelayCreation = 1000;
    private long                        mDelayPing = 10000;
    private long                        mDelayReCreation = 10000;


    /**********************************************************************
        Virtual Device Sessions
     **********************************************************************/
    private FSimBaseDevice mSessions[];


    /**********************************************************************
    //Monitoring
     **********************************************************************/
    private FSimStateCanvas mStateCanvas;


    /**
     * pDelayCreation is in milliseconds; the ping and re-creation delays keep their defaults.
     */
    public FSimCreator(String pServer, int pPort, int pIDmax, int pStartNo, int pDelayCreation)
    {
        mServer = pServer;
        mServerPort = pPort;
        mIDmax = pIDmax;
        mStartNo = pStartNo;
        mDelayCreation = pDelayCreation;
    }


    /**
     * Only valid after start has allocated mSessions; a slot stays null until run reaches it.
     */
    public FSimBaseDevice getDevice(int pID){
        return mSessions[pID];
    }

    /**
     * May be set at any time; run checks for null on each use.
     */
    public void setCanvas(FSimStateCanvas pStateCanvas) {
        mStateCanvas = pStateCanvas;
    }

    public int getMaxID(){
        return mIDmax;
    }

    public int getStatID(int pID) {

        int tStat = 0;

        return tStat;

    };

/**********************************************************************
//CREATE
**********************************************************************/

    private void start() {

        try {
            //CREATE SESSION ARRAY
            mSessions = new FSimBaseDevice[mIDmax];
            mThread = new Thread(this, "SIM_CREATOR");
            mThread.start();

        }
        catch(Exception tE)
        {
            tE.printStackTrace();
        }
    }

    /**
     * Stops the creator first so it cannot refill slots, then closes and clears each session; a
     * failure on one slot is caught so the rest still close.
     */
    public void stop() {
        try {

            mThread.stop();
            for (int i= 0; i< mIDmax;i++) {
                if (mSessions[i] != null) {
                    try {
                        mSessions[i].close();
                        mSessions[i] = null;
                    } catch (Exception tE1) {
                        tE1.printStackTrace();
                        mSessions[i] = null;
                    }
                }
                mThread.yield();

            }


        }
        catch(Exception tE)
        {
            tE.printStackTrace();
            mThread = null;

            //try cleanup memory
            System.gc();

        }
    }
/**********************************************************************
//RUN
//TASK:
//  Create and Run new Threads
**********************************************************************/
    public void run()
    {
        try
        {
            while (true){
                // Ramp-up: pass t visits slots 0..t, so with mIDmax 3, pass 0 creates device 0,
                // pass 1 creates device 1 and pass 2 creates device 2, each followed by a
                // mDelayCreation sleep. With 1000 devices and 500 ms, creation takes about 500 s.
                // Later rounds of the while loop only refresh states.
                for (int t = 0; t < mIDmax; t++) {
                    try {
                        for (int i = 0; i < (t+1); i++) {
                            // A null slot means not yet created; the else branch builds the
                            // device, whose constructor starts its threads. Existing devices have
                            // their state sent to the canvas, which is told to update once the
                            // pass ends.
                            if (mSessions[i] != null) {
                                //Forward Status to Monitor
                                if (mStateCanvas != null)mStateCanvas.setState(i, mSessions[i].getState());
                                //Check for RESTART condition
                                if (mSessions[i].getState() == 10) {
                                        mThread.yield();
                                        mThread.sleep(mDelayCreation);
                                        mSessions[i].init();
                                }
                            } else {
                               //Device does not exist=> CREATE new Device
                               mSessions[i] = new FSimBaseDevice(mServer, mServerPort, (i + mStartNo));
                            }
                        }

                        //Update Monitoring
                        if (mStateCanvas != null)mStateCanvas.setUpdate();

                        //NAP
                        mThread.yield();
                        mThread.sleep(mDelayCreation);

                    } catch (Exception tE1) {
                        // Catching per pass keeps one failure from ending the ramp.
                        tE1.printStackTrace();
                    }
                }
            }
        }
        catch(Exception tE)
        {
            tE.printStackTrace();
        }
    }

/**********************************************************************
//MAIN
**********************************************************************/
    public static void main(String[] pArgs) {

        //default Values
        String tServer = "localhost";
        int tPort = 4444;
        int tIDmax = 1000;
        int tStartNo = 0;
        int tDelayCreation = 500;

        // A flag takes the next argument as its value only if that argument does not start with -.
        // A flag without a value is skipped, and an unknown flag consumes its value silently. For
        // -server Host -devices 10, the server becomes "host" (trimmed, lower case) and 10 devices
        // run.
        for (int i = 0; i < pArgs.length; i++) {
            if (pArgs[i] != null && pArgs[i].startsWith("-")) {
                String tParaName = pArgs[i];
                if (i + 1 < pArgs.length && pArgs[i + 1] != null && !(pArgs[i + 1].startsWith("-"))) {
                    String tParameter = pArgs[i + 1];
                    i++;
                    if (tParaName.equals("-server")) {
                        tServer = tParameter.toString().trim().toLowerCase();
                    }
                    else if (tParaName.equals("-port")) {
                        // A non-numeric value throws NumberFormatException out of main before
                        // anything starts.
                        tPort = Integer.parseInt(tParameter);
                    }
                    else if (tParaName.equals("-devices")) {
                        tIDmax = Integer.parseInt(tParameter);
                    }
                    else if (tParaName.equals("-delay")) {
                        tDelayCreation = Integer.parseInt(tParameter);
                    }
                    else if (tParaName.equals("-start")) {
                        tStartNo = Integer.parseInt(tParameter);
                    }
                }
            }
            else if(pArgs[i] != null){
                // Arguments without a flag only print usage and are otherwise ignored.
                String tParameter = null;
                System.out.println("wrong Parameter (no flag found): "+pArgs[i]);
                System.out.println("set Parameter like >java TestProg -server 127.0.0.1 -port 4444 -devices 10000");
            }
        }
        System.out.println("try start Device Simulator with  " + tIDmax + " devices on Server: " + tServer + " on Port: " + tPort);
        // Construction does nothing by itself; start allocates the sessions and launches run.
        FSimCreator mSimulator = new FSimCreator(tServer,tPort,tIDmax,tStartNo, tDelayCreation);

        //Start Sim
        mSimulator.start();

    }
}
