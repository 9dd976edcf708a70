/*
 * Simulates one tracking device talking to a server over TCP. The constructor builds or takes a
 * 15-digit IMEI and calls init, which starts three threads. The main thread (run) connects, sends
 * a login block and a first event, then hands each line it reads to get_msg. get_msg answers
 * "hallo", $PFAL commands and tsi.open/tsi.close. A ping thread and a data thread write to the
 * same mOutToServer on their own timers, so all three threads share the socket streams, mState and
 * mTimeLastTransmission.
 */
package de.jallefen.plugins.device.devices;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * As a Runnable this is the connection loop; init starts it on mThread, so callers never call run
 * themselves.
 */
public class FSimBaseDevice implements Runnable{

    //CONST
    public final static int NOT_CREATED = 0;
    /**
     * Lifecycle values written to mState by connect, login, ping, disconnect and close, read
     * through getState; FSimCreator forwards them to its monitor.
     */
    public final static int CREATED = 1;
    public final static int NOT_CONNETCTED = 3;
    public final static int CONNETCTED = 1;
    public final static int LOGGEDIN = 4;
    public final static int TERMINATED = 3;
    public final static int SENTDATA = 2;

    //VAR
    private int mState = NOT_CREATED;
    private String mServer = "localhost";
    private int mServerPort = 4444;
    /**
     * Holds the most recent line read in run before it is passed to get_msg.
     */
    private String  mReadString = "";
    private String mIMEI = "";
    private long mID = 0;
    /**
     * Both delays are milliseconds: an event block every 30 s, a ping every 540 s (9 minutes).
     */
    private long mDelayData = 30000;
    private long mDelayPing = 540000;
    /**
     * Updated by connect, login and ping only; writes through sent_msg or the reply methods leave
     * it unchanged.
     */
    private long mTimeLastTransmission = 0;

    /**
     * Replaced by each successful connect; mOutToServer is written by the run, ping and data
     * threads alike.
     */
    private Socket              mClientSocket;
    private DataOutputStream    mOutToServer;
    private BufferedReader      mIinFromServer;
    /**
     * mPingThread and mDataThread run the inner runnables; close interrupts them to end their
     * loops.
     */
    private Thread		        mThread;
    private Thread              mPingThread;
    private Thread              mDataThread;


/**********************************************************************
 //Constructor
 **********************************************************************/
    public FSimBaseDevice(String pServer, int pPort, long pID)
    {
        mServer = pServer;
        mServerPort = pPort;
        mID = pID;
        // The IMEI comes from the ID, so ID 3 gives 999000000000037 (traced in createIMEI).
        mIMEI = createIMEI(mID);

        // init starts the threads at once, so constructing a device is enough to start connecting.
        init();
    }


    public FSimBaseDevice(String pServer, int pPort, String pIMEI)
    {
        mServer = pServer;
        mServerPort = pPort;
        // The given IMEI is used as is and no check digit is computed; the ID of 1 only appears in
        // the login DeviceName.
        mID = 1;
        mIMEI = pIMEI;

        init();
    }
/**********************************************************************
 //METHODS
 **********************************************************************/
    public static String createIMEI(long pID)
    {
        // XXXXXXXX XXXXXX Y
        // TAC      SNR    Prüfsumme
        int i = 0;
        String tIMEI = "";
        // The ID is zero-padded to six digits as serial number; an ID above 999999 gives more
        // digits, so the result runs past 15 characters and the check digit covers only the first
        // 14.
        String tSNR = String.format("%06d", pID);
        String tTAC = "99900000";

        tIMEI = tTAC + tSNR;
        int tSUM = 0;
        // Luhn sum: digits at odd indexes are doubled, and 9 is subtracted from a product above 9.
        // For ID 3 the digits 99900000000003 give 9 + (18-9) + 9 + 6 = 33.
        for (i = 0; i < 14; i++){
            int digit = tIMEI.charAt(i) - '0';
            if (i % 2 == 1){
                digit *= 2;
            }
            tSUM += digit > 9 ? digit - 9 : digit;
        }
        // Check digit that brings the total to a multiple of ten: (10 - 33 % 10) % 10 = 7; the
        // outer % 10 turns 10 into 0 when the sum already ends in 0.
        String tSUM0 = "" + (10 - tSUM % 10) % 10;
        tIMEI = tIMEI + tSUM0.charAt(0);
        return "" + tIMEI ;
    }


    public void close(){

        try {
            // Interrupting ends the workers' sleep with InterruptedException, which their catch
            // turns into the end of their loop.
            if (mPingThread != null) mPingThread.interrupt();
            if (mDataThread != null) mDataThread.interrupt();
            // Closing the socket makes a blocking readLine in run throw.
            if (mClientSocket != null) mClientSocket.close();
            else mClientSocket = null;

            // If mThread is null this throws; the catch then clears it too, and mState ends as
            // TERMINATED on both paths.
            mThread.stop();
            mThread = null;
        }
        catch(Exception tE)
        {
            tE.printStackTrace();
            mThread = null;
        }
        mState = TERMINATED;

    }


    /**
     * Called from both constructors and by FSimCreator on restart; every call builds a new client
     * thread plus new ping and data threads.
     */
    public void init() {

        try {
            mThread = new Thread(this, "CLIENT_"+ mIMEI);
            mThread.start();
            mState = CREATED;
            System.out.println(mIMEI + " Virtual Device created");

            //Start Threads
            mPingThread = new Thread(new DevicePingRunnable(), "ping_"+ mIMEI);
            // The workers start before any connection exists, so their writes fail until connect
            // has set mOutToServer.
            mDataThread = new Thread(new DeviceDataRunnable(), "data_"+ mIMEI);
            mPingThread.start();
            mDataThread.start();
        }
        catch(Exception tE)
        {
            tE.printStackTrace();
        }
    }

    /**
     * Only used by reconnect; a new client thread is built only when mThread is null.
     */
    private void reinit() {

        try {

            if (mThread != null){
                mThread.start();
            }
            else {
                mThread = new Thread(this, "CLIENT_"+ mIMEI);
                mThread.start();
            }
            mState = CREATED;

        }
        catch(Exception tE)
        {
            tE.printStackTrace();
        }
    }

    /**
     * Reports failure by returning false instead of throwing, so run can wait and retry; on
     * failure mClientSocket is null and mState is NOT_CONNETCTED.
     */
    private boolean connect() {
        try {
            // Stamped before the socket opens, so it records the attempt even when the connect
            // fails.
            mTimeLastTransmission = System.currentTimeMillis();
            mClientSocket = new Socket(mServer, mServerPort);
            mOutToServer = new DataOutputStream(mClientSocket.getOutputStream());
            mIinFromServer = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));

            System.out.println(mIMEI + " Virtual Device connected");

            mState = CONNETCTED;
            return true;
        }
        catch(Exception tE)
        {
            System.out.println(mIMEI + "Exception on connect()");
            mClientSocket = null;
            mState = NOT_CONNETCTED;
            return false;
        }
    }

    /**
     * Both paths end with a null socket and NOT_CONNETCTED; a null mClientSocket throws on close
     * and lands in the catch.
     */
    private void disconnect() {
        try {
            mClientSocket.close();
            mClientSocket = null;
            mState = NOT_CONNETCTED;
        }
        catch(Exception tE)
        {
            System.out.println(mIMEI + "Exception on disconnect()");
            mClientSocket = null;
            mState = NOT_CONNETCTED;
        }

        System.out.println(mIMEI + " Virtual Device disconnected");
    }

    /**
     * Called from login and ping when a write fails, on whichever thread made that call, which is
     * then blocked 60 s before connecting. Any exception restarts the whole sequence by calling
     * itself.
     */
    private void reconnect() {
        try {
            disconnect();
            reinit();
            Thread.sleep(60000);
            connect();
        }
        catch(Exception tE)
        {
            reconnect();
        }

    }

    /**
     * Sends one block of $Key=Value lines, each ending in CR LF and closed by $<end>; mID and
     * mIMEI are its only variable fields.
     */
    private void login() {

        String tSent = "";
        try {
            tSent = "$<MSG.Info.ServerLogin>\r\n";
            tSent += "$DeviceName=FOX3_"+ mID + "\r\n";
            tSent += "$Security=0\r\n";
            tSent += "$Software=avl_2.9.6 (YXZsXzIuOS42AHJjMTk=)\r\n";
            tSent += "$Hardware=FOX-IN rev:21-NU\r\n";
            tSent += "$LastValidPosition=$GPRMC,000119.000,V,0000.0000,N,00000.0000,E,,,060180,,\r\n";

            tSent += "$IMEI=" + mIMEI + "\r\n";
            tSent += "$PhoneNumber=12345678900\r\n";
            tSent += "$LocalIP=1.1.1.1\r\n";
            tSent += "$CmdVersion=2\r\n";
            tSent += "$SUCCESS\r\n";
            tSent += "$<end>\r\n";

            // mState becomes LOGGEDIN before the write, so a failed write leaves it there until
            // reconnect's disconnect resets it.
            mTimeLastTransmission = System.currentTimeMillis();
            mState = LOGGEDIN;
            mOutToServer.writeBytes(tSent);
            System.out.println(mIMEI + " Virtual Device login()");
        }
        catch(Exception tE)
        {
            System.out.println(mIMEI +  "Exception on login()");
            reconnect();
        }

    }

    /**
     * On a failed write mState turns TERMINATED and reconnect runs on the ping thread.
     */
    private void ping() {
        try {
            mOutToServer.writeBytes("ping\r\n");
            mTimeLastTransmission = System.currentTimeMillis();
            System.out.println(mIMEI + " ping");

            mState = SENTDATA;
        }
        catch(Exception tE)
        {
            System.out.println(mIMEI + "Exception on ping()");
            mState = TERMINATED;
            reconnect();
        }
    }

    /**
     * Returns false on any write error, including a null mOutToServer before the first connect.
     */
    public boolean sent_msg(String pCMD) {

        try {
            // The chars are appended as text because the left operand is a String, giving pCMD
            // followed by CR LF.
            mOutToServer.writeBytes(pCMD + '\r' + '\n');
            return true;
        }
        catch(Exception tE)
        {
            System.out.println(mIMEI +  "Exception on sent_msg()");
            return false;
        }

    }

    /**
     * Parses the command header, then answers through sentPFALreponse; only the version query gets
     * a success reply.
     */
    private void execPFAL(String pCMD) {

        System.out.println(mIMEI + " exec PFAL cmd : \r\n" + pCMD);
        String tResponse = "";
        String tPFAL_ID = "";
        String tPFAL_CMD = "";
        String tPFAL_DATA= "";
        String tPFAL_CMD_SUB= "";
        String tPFAL_CMD_SUB_DATA= "";

        // Expected form is $PFAL,ID<id>,<command>[,<data>]. For
        // "$PFAL,ID42,MSG.Version.Complete.Ext" the first comma after index 8 is at 10, so the ID
        // is "42" and the command is the rest. Input shorter than 8 characters, or with no comma
        // after the ID, throws StringIndexOutOfBoundsException before the try below, and get_msg
        // catches it.
        if (pCMD.substring(1,5).equalsIgnoreCase("pfal") && pCMD.substring(6,8).equalsIgnoreCase("id")){
            tPFAL_ID = pCMD.substring(8, pCMD.indexOf(",", 8));
            tPFAL_CMD = pCMD.substring(pCMD.indexOf(",", 8) + 1, pCMD.length());
            // Only a comma past index 2 splits off data: "Req.X,Key=5" gives command "Req.X" and
            // data "Key=5"; the = at index 3 then yields sub "Key" and sub data "5".
            if (tPFAL_CMD.indexOf(",", 1) > 2){
                tPFAL_DATA = tPFAL_CMD.substring(tPFAL_CMD.indexOf(",", 1) +1, tPFAL_CMD.length());
                tPFAL_CMD = tPFAL_CMD.substring(0, tPFAL_CMD.indexOf(",", 1));
            }
            if (tPFAL_DATA.indexOf("=", 1) > 2){
                tPFAL_CMD_SUB_DATA = tPFAL_DATA.substring(tPFAL_DATA.indexOf("=", 1) +1, tPFAL_DATA.length());
                tPFAL_CMD_SUB = tPFAL_DATA.substring(0, tPFAL_DATA.indexOf("=", 1));
            }
        }

        // A header that does not match leaves tPFAL_CMD empty, so the else branch replies $ERROR.
        try {
            //PFAL Commands
            if (tPFAL_CMD.toLowerCase().startsWith("msg.version.complete.ext")) {
                sentPFALreponse(tPFAL_CMD, tPFAL_ID, new String[]{"$Hardware: BOLERO-LT2"
                                                                 ,"$HardwareRev: 02-NUa"
                                                                 ,"$HardwareOptions: [BAT] [MOTION] [UBLOX]"
                                                                 ,"$Software: avl_2.11.0_rc7"
                                                                 ,"$SoftwareID: STEPPIII_QUAD_GPRS"
                                                                 ,"$Production ID: 3064110205200119"
                                                                 ,"$ProductionCode: 0x19"
                                                                 ,"$Bios: 2.1.3"
                                                                 ,"$GSM SW: +CREG: 2 GE865 10.00.003 0"
                                                                 ,"$GPS: UBLOX SW:7.03 (45969), HW:00040007"
                                                                 ,"$IMSI:"
                                                                 ,"$ICCID:"
                                                                 ,"$VIN:"}, true);
            }
            else {
                // Unknown commands get an $ERROR reply that echoes the command and ID.
                sentPFALreponse(tPFAL_CMD, tPFAL_ID, new String[]{""}, false);
            }

        }catch(Exception tE)
        {
            System.out.println(mIMEI +  "Exception : ");
            tE.printStackTrace();
        }

       }

    /**
     * Matching is by case-insensitive prefix. Each recognised command sends two event blocks; any
     * other line gets no reply.
     */
    private void execRAWcmd(String pCMD) {

        System.out.println("CLIENT_" + mIMEI + " exec RAW cmd : \r\n" + pCMD);

        try {
            if (!pCMD.toLowerCase().startsWith("hallo")) {
                if (pCMD.toLowerCase().startsWith("tsi.open")) {
                    sentTCPClient(new String[]{"<sfal.event text='tsi.open'>"});
                    sentTCPClient(new String[]{"<sfal.event text='ok'>"});
                } else if (pCMD.toLowerCase().startsWith("tsi.close")) {
                    sentTCPClient(new String[]{"<sfal.event text='tsi.close'>"});
                    sentTCPClient(new String[]{"<sfal.event text='ok'>"});
                }
            }
        }catch(Exception tE)
        {
            System.out.println(mIMEI +  "Exception : ");
            tE.printStackTrace();
        }
    }

    private void sentTCPClient(String[] pPFALdata) {

        String tSent = "";
        try {
            System.out.println(mIMEI + " resonse : \r\n" + pPFALdata);
            for (String tLine : pPFALdata) {
                // Entry lines end in LF only, unlike the CR LF endings of the position line and
                // $<end>.
                tSent = "$" + tLine + "\n";
                mOutToServer.writeBytes(tSent);
            }

            // Each call closes with this fixed GPRMC line and $<end>, so one event makes one
            // complete block.
            tSent = "$GPRMC,135558.000,A,5040.3866,N,01058.8534,E,0.09,346.46,031117,,*0F\r\n";
            mOutToServer.writeBytes(tSent);
            tSent = "$<end>\r\n";
            mOutToServer.writeBytes(tSent);
        } catch (Exception tE) {
            System.out.println(mIMEI + "Exception : ");
            tE.printStackTrace();
        }
    }

    /**
     * Reply layout: $<command>, then on success one $ line per entry and $SUCCESS, otherwise
     * $ERROR. An error for command X with ID 42 reads $X, $ERROR, $<end:42>.
     */
    private void sentPFALreponse(String pPFAL, String pPFALid, String[] pPFALdata, boolean pSuccess) {
        String tSent = "";
        try {
            tSent = "$" + pPFAL + "\r\n";
            if (pSuccess) {
                for (String tLine : pPFALdata) {
                    tSent += "$" + tLine + "\n";
                }
                tSent += "$SUCCESS\r\n";
            }else{
                tSent += "$ERROR\r\n";
            }
            // A null or empty ID gives a plain $<end>.
            if (pPFALid == null || pPFALid.equals("")) {
                tSent += "$<end>\r\n";
            }else{
                tSent += "$<end:" + pPFALid + ">\r\n";
            }

            // The whole reply goes out in a single write.
            mOutToServer.writeBytes(tSent);
            System.out.println(mIMEI + " pfal resonse : \r\n" + tSent);
        }catch(Exception tE)
        {
            System.out.println(mIMEI + "Exception : ");
            tE.printStackTrace();
        }
    }

    /**
     * Dispatch is by case-insensitive prefix: hallo is echoed, $pfal goes to execPFAL, and
     * everything else goes to execRAWcmd. Exceptions stop here, so run's read loop continues.
     */
    private void get_msg(String pCMD) {
        System.out.println(mIMEI + " mgs received : \r\n" + pCMD);

        try {
            if(pCMD.toLowerCase().startsWith("hallo")){
                mOutToServer.writeBytes("Hallo"+ '\r' + '\n');
            }
            else if(pCMD.toLowerCase().startsWith("$pfal")){
                execPFAL(pCMD);
            }
            else
            {
                execRAWcmd(pCMD);
            }
        }catch(Exception tE)
        {
            System.out.println(mIMEI + "Exception : ");
            tE.printStackTrace();
        }
    }

    public long getLastTransmission() {

       return mTimeLastTransmission;

    }

    /**
     * FSimCreator's loop reads this from its own thread.
     */
    public int getState() {
        return mState;
    }

    /**
     * The outer loop never exits on its own: after login it reads until readLine returns null,
     * which happens when the server closes the stream, and then connects again.
     */
    public void run() {
        try
        {
            //Connect to the TCP/IP Server
            while (true){
                try
                {
                    // A failed connect waits 10 s before the next attempt.
                    if (!connect()){
                        mThread.yield();
                        mThread.sleep(10000);
                        continue;
                    }

                    //login
                    login();
                    // Same event block the data thread sends every mDelayData, sent once right
                    // after login.
                    String tStr = "$<sfal.event text='IMEI:357520072879006, RPM:&(ERR), Speed:&(ERR), ENG.Load:&(ERR)'>*4B\r\n";
                    tStr += "$GPRMC,070631.000,A,2220.3799,N,11408.9837,E,0.03,192.33,090318,,*05\r\n";
                    tStr += "$<end>\r\n";
                    sent_msg(tStr);

                    // readLine blocks; an IOException here is caught below, and the loop tries to
                    // connect again.
                    while ((mReadString = mIinFromServer.readLine()) != null)
                    {
                        get_msg(mReadString);
                    }

                }
                catch(Exception tE)
                {
                    System.out.println(mIMEI + "Exception : ");
                    tE.printStackTrace();
                }
            }
        }
        catch(Exception tE)
        {
            System.out.println(mIMEI + "Exception : ");
            tE.printStackTrace();
        }
    }


/**********************************************************************
//Inner CLASS Runnable PingTask
 **********************************************************************/
    public class DevicePingRunnable implements Runnable {
      /**
       * Sleeps first, so the first ping comes mDelayPing after init.
       */
      public void run() {
          try
          {

              while (true){
                  mPingThread.yield();
                  // An interrupt from close makes this sleep throw, ending the loop through the
                  // catch.
                  mPingThread.sleep(mDelayPing);
                  ping();
              }
          }
          catch(Exception tE)
          {
              System.out.println(mIMEI + "Exception : ");
              tE.printStackTrace();
          }
      }
    }

/**********************************************************************
//Inner CLASS Runnable DataTask
 **********************************************************************/
    public class DeviceDataRunnable implements Runnable {

        /**
         * Sends the fixed event block every mDelayData ms; a failed write only makes sent_msg
         * return false, so no reconnect starts from here.
         */
        public void run() {
            try
            {

                while (true){
                    mDataThread.yield();
                    // Sleeping first means the first timed block follows init by 30 s.
                    mDataThread.sleep(mDelayData);

                    String tStr = "$<sfal.event text='IMEI:357520072879006, RPM:&(ERR), Speed:&(ERR), ENG.Load:&(ERR)'>*4B\r\n";
                    tStr += "$GPRMC,070631.000,A,2220.3799,N,11408.9837,E,0.03,192.33,090318,,*05\r\n";
                    tStr += "$<end>\r\n";
                    sent_msg(tStr);

                }
            }
            catch(Exception tE)
            {
                System.out.println(mIMEI + "Exception : ");
                tE.printStackTrace();
            }
        }
    }

/**********************************************************************
//MAIN
**********************************************************************/
    public static void main(String[] args) {

        // The constructor alone starts the device, since it calls init.
        FSimBaseDevice device = new FSimBaseDevice("stage.device-server.example", 4444, "999000000000003");

    }
}
