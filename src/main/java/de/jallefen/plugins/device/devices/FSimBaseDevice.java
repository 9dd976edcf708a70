/*
 * Simulates a tracking device that keeps a TCP session with a server, either plain or over TLS,
 * and speaks a line-based text protocol. Construction loads a JSON device description and two
 * key=value config files. It then settles the server, IMEI and SIM identifiers and starts a
 * connection thread plus ping, data and event threads, with a trip thread added once a trip is
 * running. The connection thread connects, logs in, starts a trip from the FSimCreator route, then
 * reads server lines and dispatches them to PFAL command handlers or raw command handlers. All
 * threads write through the shared output stream, mostly inside methods synchronized on the
 * device. They stop looping once close() sets the volatile mClosed flag, and failed writes drive
 * reconnect().
 */
package de.jallefen.plugins.device.devices;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.jallefen.util.FFileUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class with methods and structures based to simulate a device.
 */
public class FSimBaseDevice implements Runnable {

	
	/**
	 * Connection states reported by getState(). The values overlap: CREATED and CONNETCTED are
	 * both 1, and NOT_CONNETCTED and TERMINATED are both 3, so comparing a state number cannot
	 * tell those pairs apart.
	 */
	public static final int NOT_CREATED = 0;
	public static final int CREATED = 1;
	public static final int NOT_CONNETCTED = 3;
	public static final int CONNETCTED = 1;
	public static final int LOGGEDIN = 4;
	public static final int TERMINATED = 3;
	public static final int SENTDATA = 2;

	
	/**
	 * Set to CONNETCTED by reinit and connect, LOGGEDIN by login and SENTDATA after a ping. A
	 * failed connect, a failed write or a disconnect sets it to TERMINATED.
	 */
	private int mState = NOT_CREATED;
	private String mReadString="";
	
	// settings
	private long mDelayData=30000;
	/**
	 * Sleep between pings in ms, 9 minutes; mDelayData above is the 30 s gap between position
	 * messages.
	 */
	private long mDelayPing=540000;
	/**
	 * Gap between simulated alarm events in ms, 3 minutes.
	 */
	private long mDelayEvent=180000;
	
	/**
	 * Wall-clock ms of the last connect, login or ping, exposed by getLastTransmission(); sent_msg
	 * does not update it.
	 */
	private long mTimeLastTransmission=0;
	/**
	 * Socket and streams are replaced on every connect(). disconnect() nulls the socket but leaves
	 * the old streams, so a write after that fails on the closed stream and leads to reconnect().
	 */
	private Socket mClientSocket;
	private DataOutputStream mOutToServer;
	private BufferedReader mIinFromServer;
	/**
	 * Selects the transport in connect(), compared case-sensitively with "PLAIN", "AES" and "TLS".
	 */
	private String mConnectMode="PLAIN";
	/**
	 * Source of route positions for trips, through getTripGPRMC(tripId, posId).
	 */
	private FSimCreator mCreator;
	
	//trip
	private int mTripID=0;
	/**
	 * Index of the next route point to request; it advances after each trip position and tripStop
	 * resets it to 0.
	 */
	private int mTripPosID=0;
	/**
	 * Earliest ms time at which the trip thread sends the next position; set 10 s ahead after each
	 * one.
	 */
	private long mTripNextPos=0;

	// threads
	private Thread mThread;
	/**
	 * Worker threads. reinit() recreates any that is null or dead, and close() interrupts them.
	 */
	private Thread mPingThread;
	private Thread mDataThread;
	private Thread mTripThread;
	private Thread mEventThread;
		
	/**
	 * True once tripStart has succeeded; reinit() restarts the trip thread only when it is set.
	 */
	private boolean mTripStarted=false;
	/**
	 * Volatile so every worker loop sees close() promptly; reconnect() also returns at once when
	 * it is set.
	 */
	private volatile boolean mClosed=false;

	// device
	private String mDeviceHW = "FOX3-V rev:21-NU";
	/**
	 * Hardware and software strings are echoed in the login block and in the
	 * MSG.Version.Complete.Ext reply.
	 */
	private String mDeviceHWrev = "rev:21-NU";
	private String mDeviceSW = "avl_3.2.0_rc1";
	private String mDeviceSWbase64 = "(YXZsXzIuOS42AHJjMTk=)";
	/**
	 * Cloud id and key found for this IMEI in the device JSON's cf_devices list. They stay null
	 * when no entry matches, and login then leaves them out.
	 */
	private String mCF_ID;
	private String mCF_KEY;

	// Position
	private String mPositionString = "0000.0000,N,00000.0000,E";
	
	// Device info
	private String mIMSI = "";
	private String mICCID = "";
	private String mVIN = "";
	private String mIMEI = "";
	/**
	 * Numeric device id that seeds the derived IMEI, IMSI, ICCID, device name and config file
	 * name.
	 */
	private long mID=0;
	/**
	 * Default target, replaced by the tcp.client.connect config entry when that entry starts with
	 * "0,".
	 */
	private String mServer="localhost";
	private int mServerPort=4444;
	
	// simulator values 
	private double mSimTempVal=21;
	/**
	 * Temperature and battery drift as random walks. The *TimeCheck fields hold the ms time when
	 * the drift direction is next re-rolled, and the *Up flags hold the current direction.
	 */
	private double mSimTempMin=-10;
	private double mSimTempMax=45;
	private long mSimTempTimeCheck=0;
	private boolean mSimTempTimeUp=true;
	private double mSimBatVal=3.8;
	private double mSimBatMin=3.4;
	private double mSimBatMax=4.2;
	private long mSimBatTimeCheck=0;
	private boolean mSimBazTimeUp=true;
	
	//Encryption
	private int mEncryption =0;
	
	// TIME STRINGS
	private SimpleDateFormat sDFtime = new SimpleDateFormat("HHmmss.SSS");
	/**
	 * Shared by getGPRMC and the sys.settime handler, both of which set the UTC zone before
	 * formatting.
	 */
	private SimpleDateFormat sDFdate = new SimpleDateFormat("ddMMyy");
	
	// FILE HANDLING
	private HashMap<String,Object> mDevice;
	/**
	 * Live configuration keyed by setting name. It is filled from default.conf, then the
	 * per-device file, then initConfig, and writeConfig rewrites it to mConfigPath.
	 */
	private Hashtable<String,String> mConfig;
	/**
	 * Set in loadConfig to tmp/<IMEI from mID>.conf. Devices built with an IMEI have mID fixed at
	 * 1, so they all share one path.
	 */
	private String mConfigPath="";
	
	
	
	/**
	 * Builds a device from a numeric id, whose IMEI is derived from the id unless the config files
	 * name one. init() loads everything and starts the threads, so the device is already live when
	 * this returns.
	 */
	public FSimBaseDevice(FSimCreator pCreator,String pServer,int port,String pConnectMode, long pID) {
		this.mCreator=pCreator;
		this.mServer=pServer;
		this.mServerPort=port;
		this.mID=pID;
		this.mState = NOT_CREATED;
		this.mConnectMode = pConnectMode;
		this.init();
	}


	/**
	 * Builds a device with a given IMEI, which takes precedence over any gsm.imei in config. mID
	 * is fixed at 1, so IMSI, ICCID, device name and config path are the same for every device
	 * made this way.
	 */
	public FSimBaseDevice(FSimCreator pCreator,String pServer,int port,String pConnectMode, String pIMEI) {
		this.mCreator=pCreator;
		this.mServer=pServer;
		this.mServerPort=port;
		this.mID=1;
		this.mState = NOT_CREATED;
		this.mConnectMode = pConnectMode;
		this.mIMEI = pIMEI;
		this.init();
	}
	
	
	//
	// load default device data
	//
	private void loadDefaultDevice() {
		// Joins the file's lines with CRLF and lets Jackson map the JSON into mDevice. On any
		// failure mDevice stays null and only a stack trace is printed.
		try {
			String tDeviceJson="";
			Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile("data/simulator/default.device.json"));
			for (int i=0;i<tVec.size();i++) {
				String tLine = tVec.elementAt(i);
				tDeviceJson+=tLine+"\r\n";
				}
			ObjectMapper mapper = new ObjectMapper();
			this.mDevice = mapper.readValue(tDeviceJson, HashMap.class);
		}
		catch (Exception tE) {
			System.out.println(this.mIMEI+"no default Device loaded");
			tE.printStackTrace();
		}
	}
	
	
	
	//
	// load konfiguration
	//
	private void loadDefaultConfig() {
		// Each non-comment line is split at the first '=' only, so "a=b=c" stores a -> "b=c".
		// Lines without '=' are skipped, and later duplicates replace earlier ones.
		Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile("data/simulator/default.conf"));
		for (int i=0;i<tVec.size();i++) {
			String tLine = tVec.elementAt(i);
			if (!tLine.startsWith("//")) {
				String[] tToken = tLine.split("=",2);
				if (tToken.length==2) this.mConfig.put(tToken[0],tToken[1]);
			}
		}
	}
	
	
	//
	// load existing configiguraion
	//
	private void loadConfig() {
		// Entries in the per-device file override default.conf. device.name is put first so that a
		// name saved in the file wins.
		this.mConfigPath="tmp/"+createIMEI(this.mID)+".conf";
		this.mConfig.put("device.name","FOX3_"+mID);
		Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile(this.mConfigPath));
		for (int i=0;i<tVec.size();i++) {
			String tLine = tVec.elementAt(i);
			if (!tLine.startsWith("//")) {
				String[] tToken = tLine.split("=",2);
				if (tToken.length==2) this.mConfig.put(tToken[0],tToken[1]);
			}
		}
	}
	
	
	
	//
	// initconfig
	//
		private void initConfig() {
			
			// set Server
			String tValue = this.mConfig.get("tcp.client.connect");
			// Takes the last two comma fields as host and port, so "0,host,5000" gives host and
			// 5000; a non-numeric port throws NumberFormatException to the caller. Otherwise the
			// current server and port are written back into the config.
			if (tValue!=null && tValue.startsWith("0,")) {
				String[] tToken = tValue.split(",");
				this.mServer = tToken[tToken.length-2];
				this.mServerPort = Integer.parseInt(tToken[tToken.length-1]);
			} else {
				this.mConfig.put("tcp.client.connect", "0,"+this.mServer+","+mServerPort);
			}
			
			// set Imei 
			
			String tIMEI = (this.mIMEI!=null && this.mIMEI.length()>0) ? this.mIMEI : this.mConfig.get("gsm.imei");
			if (tIMEI!=null) {
				this.mIMEI = tIMEI;
			} else {
				this.mIMEI = this.createIMEI(this.mID);
				this.mConfig.put("gsm.imei",this.mIMEI);
			}
			
			// set imsi 
			String tIMSI = null;
			// IMSI, ICCID and VIN are regenerated on every call because the local is null, and the
			// derived value replaces any config entry.
			if (tIMSI!=null) {
				this.mIMSI = tIMSI;
			} else {
				this.mIMSI = this.createIMSI(this.mID);
				this.mConfig.put("gsm.imsi",this.mIMSI);
			}
	
			// set iccid 
			String tICCID = null;
			if (tICCID!=null) {
				this.mICCID = tICCID;
			} else {
				this.mICCID = this.createICCID(this.mID);
				this.mConfig.put("gsm.iccid",this.mICCID);
			}
			
			// set vin 
			String tVIN = null;
			if (tVIN!=null) {
				this.mVIN = tVIN;
			} else {
				this.mVIN = "";
				this.mConfig.put("device.vin",mVIN);
			}
			
			// get CF_IDs if exist
			if (this.mDevice.get("cf_devices")!=null) {
				// Each cf_devices element is a JSON object mapped to a HashMap with IMEI,
				// device_id and device_key. When several match this IMEI, the last one wins.
				ArrayList tCFList = (ArrayList) this.mDevice.get("cf_devices");
				Iterator i = tCFList.iterator();
			while (i.hasNext()) {
				HashMap<String,String> tMap = (HashMap<String,String>) i.next();
				if (tMap.get("IMEI")!=null) {
					String ttIMEI = tMap.get("IMEI");
					if (ttIMEI.equals(this.mIMEI)) {
						String tCF_ID = tMap.get("device_id");
						String tCF_KEY = tMap.get("device_key");
						this.mCF_ID=tCF_ID;
						this.mCF_KEY=tCF_KEY;
					}
				}
			}
			}

			
		}
	
	
	//
	// write Config DATA to File
	//
		private void writeConfig() {
			// The first key truncates the file (append false) and later keys append, so the file
			// ends up holding exactly the current map. With an empty map nothing is written and
			// the old file stays.
			Set<String> keys = mConfig.keySet();
			boolean tAppend=false;
			  for(String key: keys){
				  FFileUtils.writeFile(this.mConfigPath,key+"="+this.mConfig.get(key)+"\r\n",tAppend);
				  tAppend=true;
			  }
			  // Re-applies the config, so a changed tcp.client.connect is used on the next
			  // connect.
			  this.initConfig();
		}
	
	
	
	// create a 15 character IMSI from the ID
	public static String createIMSI(long pID) {
		// Nine-digit prefix plus the id zero-padded to six digits: id 42 gives "222000000000042".
		// Ids above 999999 make the result longer than 15 characters.
		String tPrefix = "222000000";
		String tSNR = String.format("%06d",pID);
		return tPrefix+tSNR;
	    }
	
	// create a 20 character ICCID from the ID
		public static String createICCID(long pID) {
			// Fourteen-digit prefix plus the six-digit padded id: id 42 gives
			// "88800000000000000042".
			String tPrefix = "88800000000000";
			String tSNR = String.format("%06d",pID);
			return tPrefix+tSNR;
		    }

	// create an IMEI with valid Luhn number (luhn algorithm)
	    public static String createIMEI(long pID) {
	    	String tTAC = "99900000"; // Type Allocation Code 8
	    	String tSNR = String.format("%06d",pID); // unique serialnumber 6
	        String imei = tTAC+tSNR; 
	        int sum = 0;
	        // Luhn sum over the first 14 digits: digits at odd indexes are doubled, and 9 is
	        // subtracted when the product exceeds 9. For id 1, "99900000000001" sums to 9+9+9+2 =
	        // 29, so the check digit is (10-9)%10 = 1 and the IMEI is "999000000000011".
	        for (int i = 0; i < 14; i++) {
	            int digit = imei.charAt(i) - 48;
	            if (i % 2 == 1) {
	                digit *= 2;
	            }
	            sum += digit > 9 ? (digit - 9) : digit;
	        }
	        // The outer % 10 turns a sum ending in 0 into check digit 0 rather than 10.
	        String tSUM = ""+(10 - sum % 10) % 10;
	        imei=imei+tSUM.charAt(0);
	        return ""+imei; // checksum should be the last digit
	    }
	
	
	public void close() {
		try {
			// mClosed is set before the socket closes. The reader loop, whose readLine then fails,
			// therefore exits instead of connecting again, and reconnect() returns at once.
			this.mClosed=true;
			if (this.mClientSocket!=null) {
				this.mClientSocket.close();
			} else {
				this.mClientSocket=null;
			}
			// Interrupting wakes the workers from sleep, and the InterruptedException ends their
			// run methods through their outer catch.
			for (Thread tThread : new Thread[]{this.mThread,this.mPingThread,this.mDataThread,this.mEventThread,this.mTripThread}) {
				if (tThread!=null) tThread.interrupt();
			}
			this.mThread=null;
		} catch (Exception tE) {
			tE.printStackTrace();
			this.mThread=null;
		}
		this.mState=TERMINATED;
	
	}
	
	
	
	/**
	 * Order matters: the JSON device is loaded before initConfig reads cf_devices, and
	 * default.conf is loaded before the device file so the file overrides it. Identifiers are
	 * settled before reinit names the threads after mIMEI. Exceptions are printed, not thrown.
	 */
	public void init() {
		try {
			this.loadDefaultDevice();
			this.mConfig = new Hashtable<String,String>();
			this.loadDefaultConfig();
			this.mConfig.put("device.name","FOX3_"+mID);
			this.loadConfig();
			// initConfig reads mDevice. When loadDefaultDevice failed, it throws here and the
			// catch skips reinit, leaving the device without threads.
			this.initConfig();
			this.reinit();
			System.out.println(this.mIMEI+" Virtual Device created");
		} catch (Exception tE) {
			tE.printStackTrace();
		}
	}
	
	
	/**
	 * Starts each worker that is missing or has finished and leaves live ones running, so calling
	 * it again after a reconnect does not duplicate threads. The trip thread is included only
	 * after a trip has started, and the connection thread runs this object's run().
	 */
	private void reinit() {
		try {
			this.mState=CONNETCTED;
			if (this.mThread==null) {
				this.mThread = new Thread(this,"CLIENT_"+mIMEI);
				this.mThread.start();
			} else if (!this.mThread.isAlive()) {
				this.mThread = new Thread(this,"CLIENT_"+mIMEI);
				this.mThread.start();
			}	
		
			if(this.mPingThread==null)	{
				this.mPingThread = new Thread(new DevicePingRunnable(),"PING_"+mIMEI);
				this.mPingThread.start();
			} else if (!this.mPingThread.isAlive()) {
				this.mPingThread = new Thread(new DevicePingRunnable(),"PING_"+mIMEI);
				this.mPingThread.start();
			}
		
			if(this.mDataThread==null)	{
				this.mDataThread = new Thread(new DeviceDataRunnable(),"DATA_"+mIMEI);
				this.mDataThread.start();
			} else if (!this.mDataThread.isAlive()) {
				this.mDataThread = new Thread(new DeviceDataRunnable(),"DATA_"+mIMEI);
				this.mDataThread.start();
				}
		
			if(this.mEventThread==null)	{
				this.mEventThread = new Thread(new DeviceEventRunnable(),"Event_"+mIMEI);
				this.mEventThread.start();
			} else if (!this.mEventThread.isAlive()) {
				this.mEventThread = new Thread(new DeviceEventRunnable(),"Event_"+mIMEI);
				this.mEventThread.start();
			}
		
			if(this.mTripStarted) {
				if(this.mTripThread==null)	{
					this.mTripThread = new Thread(new DeviceTripRunnable(),"TRIP_"+mIMEI);
					this.mTripThread.start();
				} else if (!this.mTripThread.isAlive()) {
					this.mTripThread = new Thread(new DeviceTripRunnable(),"TRIP_"+mIMEI);
					this.mTripThread.start();
				}
			}
			
			// Runs initConfig again, which regenerates IMSI and ICCID and refreshes the server
			// address from config.
			this.initConfig();
			} catch (Exception tE) {
				tE.printStackTrace();	
			}
	}
	
	
	/**
	 * Synchronized on the device, so sent_msg, sentTCPClient and sentPFALreponse cannot write
	 * while the socket and streams are swapped. login also runs inside this lock.
	 */
	private synchronized boolean connect() {
		try {
			if (this.mClientSocket!=null) {
				// The previous socket is closed first so that each device holds only one session.
				this.mClientSocket.close();
			}
			this.mTimeLastTransmission=System.currentTimeMillis();
			if (this.mConnectMode.equals("PLAIN")) {
				this.mClientSocket = new Socket(mServer, mServerPort);
				this.mOutToServer = new DataOutputStream(this.mClientSocket.getOutputStream());
				this.mIinFromServer = new BufferedReader(new InputStreamReader(this.mClientSocket.getInputStream()));
				System.out.println(this.mIMEI+" Virtual Device connected in PLAIN mode");
			} else if (this.mConnectMode.equals("AES")) {
				System.out.println(this.mIMEI+" Virtual Device connected in AES mode");
			} else if (this.mConnectMode.equals("TLS")) {		
			 	SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			 	SSLSocket socket = (SSLSocket)factory.createSocket(this.mServer,this.mServerPort);
			 	// Limits the handshake to TLS 1.2 with the listed suites, using the JVM default
			 	// trust store from SSLSocketFactory.getDefault().
			 	socket.setEnabledProtocols(new String[]{"TLSv1.2"});
			 	socket.setEnabledCipherSuites (new String[] {
				        "TLS_AES_128_GCM_SHA256",
				        "TLS_AES_256_GCM_SHA384",
					    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
					    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
					    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
					    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"});
			  	// Handshaking here makes certificate or protocol errors surface in connect rather
			  	// than on the first write.
			  	socket.startHandshake ();
			  	this.mClientSocket = socket;
			  	this.mOutToServer = new DataOutputStream(socket.getOutputStream());
			  	this.mIinFromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			  	System.out.println(this.mIMEI+" Virtual Device connected in TLS mode");
			}
			
			
			
			this.mState = CONNETCTED;
			this.login();
			return true;
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception on connect()");
			tE.printStackTrace();
			// A failure leaves no socket and state TERMINATED; run() then waits 10 s and tries
			// again.
			this.mClientSocket=null;
			this.mState=TERMINATED;
			return false;
		}
	}
	
	
	/**
	 * Always ends with state TERMINATED and a null socket. When the socket is already null, the
	 * NullPointerException is caught and handled the same way.
	 */
	private synchronized void disconnect() {
		try {
			this.mClientSocket.close();
			this.mClientSocket=null;
			this.mState=TERMINATED;
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception on disconnect()");
			this.mClientSocket=null;
			this.mState=TERMINATED;
		}
		System.out.println(this.mIMEI+" Virtual Device disconnected");
	}
	
	/**
	 * Called by writers whose write failed. It drops the session, restarts dead workers, waits 60
	 * s and connects again on the calling thread. connect reports failure by returning false,
	 * while exceptions thrown here trigger another call of this method.
	 */
	private void reconnect() {
		if (this.mClosed) return;
		try {
			this.disconnect();
			this.reinit();
			Thread.sleep(60000);
			this.connect();
		} catch (Exception tE) {
			this.reconnect();
		}
	}
	
	
	//
	// generate GPRMC String
	//
	private String getGPRMC() {
		// Builds a partial NMEA RMC line "$GPRMC,<HHmmss.SSS>,A,<mPositionString>,,,<ddMMyy>,," in
		// UTC from the current clock, leaving the speed and course fields empty.
		Date tDat = new Date();
		this.sDFtime.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.sDFdate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String tTime = this.sDFtime.format(tDat);
		String tDate = this.sDFdate.format(tDat);
		return "$GPRMC,"+tTime+",A,"+this.mPositionString+",,,"+tDate+",,";
	}
	
	
	//
	// make login to server after connect
	//
	private void login() {
		// Sends the login block of $key=value lines framed by $<MSG.Info.ServerLogin> and $<end>.
		// The CF_ID and CF_KEY lines appear only when the device JSON supplied them.
		String tSent ="";
		try {
		tSent = "$<MSG.Info.ServerLogin>\r\n";
		tSent+="$DeviceName=FOX3_"+this.mID+"\r\n";
		tSent+="$Security="+this.mEncryption+"\r\n";
		tSent+="$Software="+this.mDeviceSW+" "+this.mDeviceSWbase64+"\r\n";
		tSent+="$Hardware="+this.mDeviceHW+" "+this.mDeviceHWrev+"\r\n";
		tSent+="$LastValidPosition="+this.getGPRMC()+"\r\n";
		tSent+="$IMEI="+this.mIMEI+"\r\n";
		if (this.mCF_ID != null) {
			tSent+="$CF_ID="+this.mCF_ID+"\r\n";
		}
		if (this.mCF_KEY != null) {
			tSent+="$CF_KEY="+this.mCF_KEY+"\r\n";
		}
		tSent+="$PhoneNumber=12345678900\r\n";
		tSent+="$LocalIP=1.1.1.1\r\n";
		tSent+="$CmdVersion=2\r\n";
	    tSent+="$SUCCESS\r\n";
	    tSent+="$<end>\r\n";
		
	    this.mTimeLastTransmission=System.currentTimeMillis();	
		this.mState = LOGGEDIN;
		this.mOutToServer.writeBytes(tSent);
		System.out.println(this.mIMEI+" < login : \r\n"+tSent);
		// Every successful login starts a trip from the current mTripPosID, which keeps growing
		// with each position sent.
		this.tripStart();
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception on login()");
			this.reconnect();
		}
	}
	
	
	//
	// Trip Mode
	//
	
	private void tripStart() {
		try {
			
			// Takes characters 19 to 41 of the creator's sentence as the position. That sentence
			// must be at least 42 characters long, or substring throws into the catch below.
			this.mPositionString=this.mCreator.getTripGPRMC(this.mTripID, this.mTripPosID).substring(19,42);
			// The trip thread sends its first position once 10 s have passed.
			this.mTripNextPos = System.currentTimeMillis() + 10000;

			String tStr= "$<sfal.trip.start>\r\n"; 
			tStr+=this.getGPRMC()+"\r\n";
		    tStr+="$<end>\r\n";
			this.sent_msg(tStr);
			
			if(this.mTripThread==null)	{
				this.mTripThread = new Thread(new DeviceTripRunnable(),"trip_"+mIMEI);
				this.mTripThread.start();
			} else if (!this.mTripThread.isAlive()) {
				this.mTripThread = new Thread(new DeviceTripRunnable(),"trip_"+mIMEI);
				this.mTripThread.start();
			}
			this.mTripStarted=true;
			this.mTripPosID++;
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"<sfal.trip.start>");
			tE.printStackTrace();
			this.mState=TERMINATED;
			this.reconnect();
		}
		
	}
	
	private void tripStop() {
		try {
			String tStr= "$<sfal.trip.stop>\r\n"; 
			tStr+=this.getGPRMC()+"\r\n";
		    tStr+="$<end>\r\n";
			this.sent_msg(tStr);
			// Resetting the index makes the next trip start from route point 0, and the interrupt
			// ends the trip thread through its catch.
			this.mTripPosID=0;
			if (this.mTripThread!=null) {
				this.mTripThread.interrupt();
			}
			this.mTripStarted=false;
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"<sfal.trip.stop>");
			this.mState=TERMINATED;
			this.reconnect();
		}
		
		
	}
	
	
	//
	// send Ping to server
	//
	private void ping() {
		try {
			// Locked on the device like the synchronized senders, so the ping line never lands
			// inside another message.
			synchronized (this) {
				this.mOutToServer.writeBytes("ping\r\n");
				this.mOutToServer.flush();
			}
			this.mTimeLastTransmission=System.currentTimeMillis();
			System.out.println(this.mIMEI+" < ping");
			this.mState=SENTDATA;
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception on ping()");
			this.mState=TERMINATED;
			this.reconnect();
		}
	}
	
	
	//
	// Send Data to server
	//
	public synchronized boolean sent_msg(String pCMD) {

		try {
			// Callers' messages already end in CRLF, so output ends "...$<end>\r\n\r\n". On a
			// write failure it runs reconnect(), including its 60 s wait, while still holding the
			// device lock, then returns false.
			this.mOutToServer.writeBytes(pCMD+"\r\n");
			this.mOutToServer.flush();
			System.out.println(this.mIMEI+" < "+pCMD);
			return true;
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception on sent_msg()");
			this.mState=TERMINATED;
			this.reconnect();
			return false;
		}
	}
	
	
	
	
	
	//
	// get and exec $PFAL CMDs from Server
	//
	private void execPFAL(String pCMD) {

		String tResponse = "";
		String tPFAL_ID ="";
		String tPFAL_CMD ="";
		String tPFAL_DATA ="";
		String tPFAL_CMD_SUB="";;
		String tPFAL_CMD_SUB_DATA ="";
		// Normalises the line by dropping a trailing "*hh" checksum and rewriting a leading
		// "$pfal," in any case to "$PFAL:ID,". For example, "$PFAL,Cnf.Set,GSM.IMEI=1*2B" becomes
		// "$PFAL:ID,Cnf.Set,GSM.IMEI=1".
		pCMD = pCMD.replaceFirst("\\*[0-9A-Fa-f]{2}$", "").replaceFirst("^\\$(?i)pfal,", "\\$PFAL:ID,");
		
		
		// The ID runs from index 8 to the next comma, so the example gives an empty ID, command
		// "Cnf.Set", data "GSM.IMEI=1", sub-key "GSM.IMEI" and value "1". Lines shorter than 8
		// characters, or with no comma after index 8, throw here outside the try, and get_msg logs
		// the exception. Lines that do not match leave every part empty and reach the final else
		// branch.
		if (pCMD.substring(1,5).equalsIgnoreCase("pfal") && pCMD.substring(6, 8).equalsIgnoreCase("id")) {	
			tPFAL_ID = pCMD.substring(8,pCMD.indexOf(",", 8));
			tPFAL_CMD = pCMD.substring(pCMD.indexOf(",", 8)+1,pCMD.length());
			// Data is split off only when the first comma after index 1 lies past index 2. The
			// same test on '=' separates sub-key and value; otherwise the whole data becomes the
			// sub-key.
			if (tPFAL_CMD.indexOf(",", 1)>2) {
				tPFAL_DATA = tPFAL_CMD.substring(tPFAL_CMD.indexOf(",", 1)+1,tPFAL_CMD.length());
				tPFAL_CMD = tPFAL_CMD.substring(0,tPFAL_CMD.indexOf(",", 1));
			}
			
			if (tPFAL_DATA.indexOf("=",1)>2) {
				tPFAL_CMD_SUB_DATA = tPFAL_DATA.substring(tPFAL_DATA.indexOf("=", 1)+1,tPFAL_DATA.length());
				tPFAL_CMD_SUB = tPFAL_DATA.substring(0,tPFAL_DATA.indexOf("=", 1));
			} else {
				tPFAL_CMD_SUB=tPFAL_DATA;
			}
		}
		
		
		try {
		
			// 	$PFALID,756,MSG.Version.Complete.Ext
			// 0xFOX3-V rev:21-CEA6 rev:21
			// 0xFOX3-V rev:22-NU rev:38
			// 0xSOFTWARE avl_2.11.5 (YXZsXzIuMTEuNQBlNWMw)
			// 0xPRODUCT ID ePACK
			// 0xPRODUCTIONCODE hex 0x13
			// 0xBIOS 2.1.5
			// 0xGSM SW UL868 01.03.001 0 
			// 0xUBLOX SW:7.03 (45969), HW:00040007
			// <end:tcpclient:756>	
			
		 	//	$PFALID,231, IO1
		 	//	$MODE                  Parallel / Toggle
		 	//	$TOGGLE                OFF
		 	//	$<end:tcpclient:231>   OFF
			
			if(tPFAL_CMD.toLowerCase().startsWith("msg.version.complete.ext")){		
				// Commands are matched by lowercase prefix in this order, so any command beginning
				// with "io", such as "IO1", takes the empty-reply branch.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{"Hardware: "+this.mDeviceHW
									,"HardwareRev: "+this.mDeviceHWrev
									,"HardwareOptions: [BAT] [MOTION] [UBLOX]"
									,"Software: "+this.mDeviceSW
									,"SoftwareID: ePACK"
									,"Production ID: 3064110205200119"
									,"ProductionCode: 0x19"
									,"Bios: 2.1.3"
									,"GSM SW: GE865 10.00.003 0"
									,"GPS: UBLOX SW:7.03 (45969), HW:00040007"
									,"IMSI: "+this.mIMSI
									,"ICCID: "+this.mICCID
									,"VIN: "+this.mVIN
									},true);
			} else if(tPFAL_CMD.toLowerCase().startsWith("sys.device.reset")){		
				// Answers first, then waits 10 s on the reader thread and drops the session. The
				// blocked read loop then fails, run() connects again, and reinit restarts any dead
				// workers.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{""},true);
				Thread.sleep(10000);
				disconnect();
				this.reinit();
			} else if (tPFAL_CMD.toLowerCase().startsWith("msg.event")) {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{"sending event for interface Serial0"},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("msg.send.rawserial")) {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{"enqueued 546466 bytes to"},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("io")) {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("cnf.set") || tPFAL_CMD.toLowerCase().startsWith("config.set")) {
				// Keys are stored lowercase and the file is rewritten at once; cnf.get lowercases
				// its lookup, so key case never matters. The reply echoes the sub-key as sent.
				this.mConfig.put(tPFAL_CMD_SUB.toLowerCase(),tPFAL_CMD_SUB_DATA);
				this.writeConfig();
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{tPFAL_CMD_SUB+" written to flash"},true);
			}else if (tPFAL_CMD.toLowerCase().startsWith("cnf.get") || tPFAL_CMD.toLowerCase().startsWith("config.get") ) {
				System.out.println(this.mIMEI+"Try get config for  : "+tPFAL_CMD_SUB);
				// A missing key yields the text "null" after '=' through string concatenation.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{tPFAL_CMD_SUB+"="+this.mConfig.get(tPFAL_CMD_SUB.toLowerCase())},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("cnf.show") || tPFAL_CMD.toLowerCase().startsWith("config.show") ) {
				// Lists every entry with its key uppercased, in Hashtable iteration order, which
				// is unspecified.
				String[] tStrArry = new String[this.mConfig.size()];
				  Set<String> keys = this.mConfig.keySet();
				  int i=0;
				  for(String key: keys){
					  tStrArry[i]=key.toUpperCase()+"="+this.mConfig.get(key);
					  i++;
				  }
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,tStrArry,true);
			}  else if (tPFAL_CMD.toLowerCase().startsWith("test.timeout")) {
				// Sends no reply at all for this command.
				System.out.println(this.mIMEI+"!!! TEST Deleay Answer to force a CMD timeout");
			}  else if (tPFAL_CMD.toLowerCase().startsWith("test.error")) {
				System.out.println(this.mIMEI+"!!! TEST ERROR Answer !!! ");
				// Replies with $ERROR; the data lines are dropped when success is false.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,
						new String[]{"test","test"},false);
			} else if (tPFAL_CMD.toLowerCase().startsWith("sys.settime")) {
				System.out.println(this.mIMEI+" get time correction request from Server");
				Date tDat = new Date();
				this.sDFtime.setTimeZone(TimeZone.getTimeZone("UTC"));
				this.sDFdate.setTimeZone(TimeZone.getTimeZone("UTC"));
				String tTime = this.sDFtime.format(tDat);
				String tDate = this.sDFdate.format(tDat);
				System.out.println(this.mIMEI+" Device Time (UTC) : "+tTime+" date : "+tDate+" requested setup : "+pCMD);
				// The device clock is only logged; nothing is changed.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[]{"time corrected - dummy!"},true);
			} else {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[]{"not implemented on virtual device but correct syntax!"},true);
			}
			

		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception : ");
			tE.printStackTrace();
		}
		
		
		
	}
	
	
	
	/**
	 * Handles non-PFAL lines. tsi.open and tsi.close each produce two event blocks, first the echo
	 * and then "ok", and other lines get no reply.
	 */
	private void execRAWcmd(String pCMD) {
	    try {
	    	
	    	if(pCMD.toLowerCase().startsWith("hallo")){
	    		// nothing to answer
	    		
	    	} else if (pCMD .toLowerCase().startsWith("tsi.open")) {
	           this.sentTCPClient( new String[]{
	        		    "<sfal.event text='tsi.open'>",
	        		    });
	           this.sentTCPClient( new String[]{
	        		    "<sfal.event text='ok'>",
	        		    });    
	    		
	    	} else if (pCMD.toLowerCase().startsWith("tsi.close")) {
	           this.sentTCPClient( new String[]{
		        		    "<sfal.event text='tsi.close'>",
		        		    });
	           this.sentTCPClient( new String[]{
		        		    "<sfal.event text='ok'>",
		        		    });    
	    		
	    	}
	    	
	
		} catch (Exception tE) {
			System.out.println(this.mIMEI+"Exception : ");
			tE.printStackTrace();
		}
	}
	
	
	/**
	 * Writes each line with a "$" prefix, then the current GPRMC line and "$<end>", and flushes.
	 * For tsi.open that gives "$<sfal.event text='tsi.open'>", "$GPRMC,...", "$<end>". Errors are
	 * only printed, and no reconnect follows.
	 */
	private synchronized void sentTCPClient(String [] pPFALdata) {
		try {
		
			for(String tLine : pPFALdata) {
		        this.mOutToServer.writeBytes("$"+tLine+"\r\n");
		    }
				this.mOutToServer.writeBytes(this.getGPRMC()+"\r\n");
		        this.mOutToServer.writeBytes("$<end>\r\n");
			    this.mOutToServer.flush();
		
	    } catch (Exception tE) {
		System.out.println(this.mIMEI+"Exception : ");
		tE.printStackTrace();
	}

	}
	
	
	
	
	/**
	 * Synchronized so a reply is never interleaved with worker messages; errors are only printed,
	 * and unlike sentTCPClient it does not flush.
	 */
	private synchronized void sentPFALreponse(String pPFAL,String pPFALid,String [] pPFALdata,boolean pSuccess) {
		//<<< $<MSG.Version.Complete.Ext>
		//<<< $Hardware: FOX3-V rev:19-CS rev:17
		//<<< $HardwareRev: rev:17
		//<<< $HardwareOptions: [BAT] [MOTION]
		//<<< $Software: avl_2.9.6 (YXZsXzIuOS42AHJjMTk=)
		//<<< $SoftwareID: p156
		//<<< $ProductionCode: 0x13
		//<<< $Bios: 2.1.5
		//<<< $GSM SW: UL868 01.03.001 0
		//<<< $GPS: UBLOX SW:7.03 (45969), HW:00040007
		//<<< $<end:tcpclient>

		
		try {
			// Builds the whole reply before one write: "$<cmd>", one "$"-prefixed line per entry
			// and "$SUCCESS", or just "$ERROR", then "$<end>" or "$<end:id>". For Cnf.Set with an
			// empty ID this gives "$<Cnf.Set>", "$GSM.IMEI written to flash", "$SUCCESS",
			// "$<end>".
			String tSent = "$<"+pPFAL+">\r\n";
			if (pSuccess) {
			for(String tLine : pPFALdata) {
		        tSent+="$"+tLine+"\r\n";
		    }
		        tSent+="$SUCCESS\r\n";
			} else {
				tSent+="$ERROR\r\n";
			}
		    if (pPFALid==null || pPFALid.equals("")) {
		    	tSent+="$<end>\r\n";
		    } else {
		    	tSent+="$<end:"+pPFALid+">\r\n";
		    }
			this.mOutToServer.writeBytes(tSent);
			System.out.println(this.mIMEI+" < "+tSent);
			
	    } catch (Exception tE) {
		System.out.println(this.mIMEI+"Exception : ");
		tE.printStackTrace();
	}
}

	
	//
	// dispatcher for the different server commands
	//
	
	private void get_msg(String pCMD) {
		// Routes by lowercase prefix: "hallo" gets "Hallo", "$pfal" lines go to execPFAL and
		// everything else goes to execRAWcmd. The catch here also receives the parsing exceptions
		// thrown by execPFAL.
		System.out.println(this.mIMEI+" > "+pCMD);
		try {
		if (pCMD.toLowerCase().startsWith("hallo")) {
			this.mOutToServer.writeBytes("Hallo\r\n");
		} else if (pCMD.toLowerCase().startsWith("$pfal")) {
			this.execPFAL(pCMD);
		} else {
			this.execRAWcmd(pCMD);
		}
		} catch (Exception tE) {
			System.out.println(this.mIMEI+" Exception : ");
			tE.printStackTrace();
		}
		return;
	}

	
	
	// getter methods
	
	public long getLastTransmission() {
		return this.mTimeLastTransmission;
	}
	
	public int getState() {
		return this.mState;
	}
	
	
	// the thread wich controle the connection to the server
	@Override
	public void run() {
		// Connection loop. It connects, which also logs in, reads lines until the server closes
		// the stream, disconnects and starts over; a failed connect waits 10 s first. It ends only
		// when mClosed is set.
		try {
			while (!this.mClosed) {
				try { 
					if(!this.connect()) {
						// yield and sleep are static Thread methods, so they act on the current
						// thread whatever reference they are called through.
						this.mThread.yield();
						this.mThread.sleep(10000);
					} else {
						// readLine blocks, and null means the server closed the connection.
						while ((this.mReadString = this.mIinFromServer.readLine())!= null){
							this.get_msg(this.mReadString);
						}
						this.disconnect();
					}
				} catch (java.net.SocketException tDisconnetE) {
					// the exceptions with disconnects could be catched here 
					System.out.println(this.mIMEI+" Disconnected by Server! ");
					// A SocketException, including one caused by close() or disconnect() on
					// another thread, ends the session. The loop then connects again unless the
					// device is closed.
					this.disconnect();
				} catch (Exception tE) {
					System.out.println(this.mIMEI+" Exception : ");
					tE.printStackTrace();
				}	
			}
		} catch (Exception tE) {
			System.out.println(this.mIMEI+" Exception : ");
			tE.printStackTrace();	
		}
	}
	
	
	public String getmIMEI() {
		return this.mIMEI;
	}
	
	
	
	/**
	 * Sends a ping every mDelayPing ms, the first one full interval after start. As in the other
	 * workers, an interrupt during sleep ends the loop through the catch.
	 */
	public class DevicePingRunnable implements Runnable {
	
		@Override
		public void run() {
			try {
				while(!mClosed) {
				mPingThread.yield();
				mPingThread.sleep(mDelayPing);
				ping();
				}
			} catch (Exception tE) {
				System.out.println(mIMEI+" Exception : ");
				tE.printStackTrace();	
			}
		}
		
	}
	
	
	
	
	
	
	/**
	 * Every mDelayData ms sends a $<sfal.pos> block whose attributes carry the drifting battery
	 * and temperature and one random key. A GPRMC line and $<end> follow.
	 */
	public class DeviceDataRunnable implements Runnable {
		
		@Override
		public void run() {
			try {
				while(!mClosed) {
				mDataThread.yield();
				mDataThread.sleep(mDelayData);
				String tStr= "$<sfal.pos _batt='"
						+getSimulatedBatt()
						+"' _temp='"
						+getSimulatedTemp()
						+"' "
						+getRandomKV()
						+" >\r\n"; 
				tStr+=getGPRMC()+"\r\n";
			    tStr+="$<end>\r\n";
				sent_msg(tStr);
				}
			} catch (Exception tE) {
				System.out.println(mIMEI+" Exception : ");
				tE.printStackTrace();	
			}
		}
		
	}
	
	

	
	
	
		/**
		 * Same shape as the data runnable, but tagged sfal.event.alarm and sent every mDelayEvent
		 * ms.
		 */
		public class DeviceEventRunnable implements Runnable {
			
			@Override
			public void run() {
				try {
					while(!mClosed) {
					mEventThread.yield();
					mEventThread.sleep(mDelayEvent);
					String tStr= "$<sfal.event.alarm _batt='"
							+getSimulatedBatt()
							+"' _temp='"
							+getSimulatedTemp()
							+"' "
							+getRandomKV()
							+" >\r\n"; 
					tStr+=getGPRMC()+"\r\n";
				    tStr+="$<end>\r\n";
					sent_msg(tStr);
					}
				} catch (Exception tE) {
					System.out.println(mIMEI+" Exception : ");
					tE.printStackTrace();	
				}
			}
			
	}
		
		
		
/**
 * Polls every 5 s. Once mTripNextPos has passed, it fetches the next route point from the creator,
 * sends it as a bare $<sfal.pos> block and schedules the next one 10 s later, so positions go out
 * roughly every 10 to 15 s.
 */
public class DeviceTripRunnable implements Runnable {
	
	@Override
	public void run() {
		try {
			while(!mClosed) {
			mTripThread.yield();
			mTripThread.sleep(5000);
			if ( mTripNextPos <= System.currentTimeMillis()) {
				// Same 19 to 41 slice as in tripStart; a sentence that is too short throws and
				// ends this thread.
				mPositionString=mCreator.getTripGPRMC(mTripID, mTripPosID).substring(19,42);
				System.out.println(mPositionString+"  :   "+mTripPosID);
				mTripNextPos = System.currentTimeMillis() + 10000;
				String tStr= "$<sfal.pos>\r\n"; 
				tStr+=getGPRMC()+"\r\n";
			    tStr+="$<end>\r\n";
				sent_msg(tStr);
				mTripPosID++;
			    }
			}
		} catch (Exception tE) {
			System.out.println(mIMEI+" Exception : ");
			tE.printStackTrace();	
		}
	}
	
}
	
	
	
	//! calculate and return a simulated battery voltage drifting between min and max
	//!
	//! @return  String representation of the battery voltage
	//
	private String getSimulatedBatt() {
	 //create time interruption between 5 minutes and 100 minutes is voltage is up or down	
		if (System.currentTimeMillis()>this.mSimBatTimeCheck) {
			// Every 5 to 100 minutes, since the nextLong upper bound is exclusive, the direction
			// is re-rolled at random. Between re-rolls each call moves the value by less than
			// 0.001.
			this.mSimBatTimeCheck=System.currentTimeMillis()+ThreadLocalRandom.current().nextLong(300000,6000000);
			this.mSimBazTimeUp=ThreadLocalRandom.current().nextBoolean();
		}
		if (this.mSimBazTimeUp) {
			this.mSimBatVal= this.mSimBatVal+ThreadLocalRandom.current().nextDouble(0.000,0.001);
		} else {
			this.mSimBatVal= this.mSimBatVal-ThreadLocalRandom.current().nextDouble(0.000,0.001);
		}
		// The bounds only reverse the direction after the step, so the value can pass 4.2 or 3.4
		// by a small step before turning. For example, 4.2004 sets the direction down and the next
		// call lowers it.
		if (this.mSimBatVal>this.mSimBatMax) {
			this.mSimBazTimeUp=false;
		}
		if (this.mSimBatVal<this.mSimBatMin) {
			this.mSimBazTimeUp=true;
		}

		return ""+this.mSimBatVal;
	}
	
	
	//! calculate and return a simulated temperature drifting between min and max
	//!
	//! @return  String representation of temperature
	//
	private String getSimulatedTemp() {
		///create time interruption between 5 minutes and 50 minutes is temp is up or down	
		if (System.currentTimeMillis()>this.mSimTempTimeCheck) {
			// Same scheme as the battery, with a 5 to 50 minute re-roll window and steps under
			// 0.01 between -10 and 45.
			this.mSimTempTimeCheck=System.currentTimeMillis()+ThreadLocalRandom.current().nextLong(300000,3000000);
			this.mSimTempTimeUp=ThreadLocalRandom.current().nextBoolean();
		}
		if (this.mSimTempTimeUp) {
			this.mSimTempVal= this.mSimTempVal+ThreadLocalRandom.current().nextDouble(0.0,0.01);
		} else {
			this.mSimTempVal= this.mSimTempVal-ThreadLocalRandom.current().nextDouble(0.0,0.01);
		}
		if (this.mSimTempVal>this.mSimTempMax) {
			this.mSimTempTimeUp=false;
		}
		if (this.mSimTempVal<this.mSimTempMin) {
			this.mSimTempTimeUp=true;
		}

		// Returned as the full double string, without rounding.
		return ""+ this.mSimTempVal;
	}
	
	
	private String getRandomKV() {
		String tRet= "";
		// nextInt's upper bound is exclusive, so tKeyRandom is 0 to 4 and one of _keyA to _keyE is
		// emitted. Each value is uniform in its own symmetric range; for example, 2 gives _keyC in
		// [-300, 300).
		int tKeyRandom = ThreadLocalRandom.current().nextInt(0, 5);
		switch (tKeyRandom) {
        case 0:
        	tRet = "_keyA='"+ThreadLocalRandom.current().nextDouble(-100.0,100.0)+"'";
        	break;
        case 1:
        	tRet = "_keyB='"+ThreadLocalRandom.current().nextDouble(-200.0,200.0)+"'";
        	break;
        case 2:
        	tRet = "_keyC='"+ThreadLocalRandom.current().nextDouble(-300.0,300.0)+"'";
        	break;
        case 3:
        	tRet = "_keyD='"+ThreadLocalRandom.current().nextDouble(-400.0,400.0)+"'";
        	break;
        case 4:
        	tRet = "_keyE='"+ThreadLocalRandom.current().nextDouble(-500.0,500.0)+"'";
        	break;
        case 5:
        	tRet = "_keyF='"+ThreadLocalRandom.current().nextDouble(-600.0,600.0)+"'";
        	break;
        	default :
        		tRet = "_ABCDEF='"+ThreadLocalRandom.current().nextDouble(-10.0,10.0)+"'";
        		break;
        }
		return tRet;
	}
	
	
	
}
