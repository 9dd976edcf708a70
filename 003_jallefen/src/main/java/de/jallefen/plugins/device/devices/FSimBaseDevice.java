/*
 * Simulates a networked tracking device that connects to a server over plain TCP or TLS, logs in
 * with a block of "$"-prefixed lines, then streams periodic position, alarm and ping messages
 * while answering "$pfal" commands read from the socket. Construction loads a JSON device
 * description and key=value config files, derives the identifiers, and starts the client thread
 * (run) plus ping, data and event worker threads; login starts a trip thread. The send helpers
 * write to the shared mOutToServer inside synchronized(this), and getGPRMC reads the shared
 * mPositionString for every outgoing message. Send failures call reconnect, which closes the
 * socket, restarts dead threads, waits a minute and connects again.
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
 * Runnable whose run() is the client loop that connects, then reads server lines and dispatches
 * each one.
 */
public class FSimBaseDevice implements Runnable {
	/**
	 * State codes kept in mState and returned by getState; they are compared as plain ints.
	 */
	public final static int NOT_CREATED = 0;
	public final static int CREATED = 1;
	public final static int NOT_CONNETCTED = 3;
	public final static int CONNETCTED = 1;
	public final static int LOGGEDIN = 4;
	public final static int TERMINATED = 3;
	public final static int SENTDATA = 2;

	/**
	 * Written by the client thread and by every worker thread that hits a send failure.
	 */
	private int mState = NOT_CREATED;
	
	/**
	 * Holds the last line read by run before it is handed to get_msg.
	 */
	private String mReadString = "";
	
	/**
	 * Sleep intervals in milliseconds: data every 30 s, ping every 9 min, alarm event every 3 min.
	 */
	private final long mDelayData = 1000 * 30;
	private final long mDelayPing = 1000 * 60 * 9;
	private final long mDelayEvent = 1000 * 60 * 3;
	
	/**
	 * Set on connect, login and ping, and read through getLastTransmission; sent_msg does not
	 * update it.
	 */
	private long mTimeLastTransmission = 0;
	
	private Socket mClientSocket;

	/**
	 * Both streams are replaced on each successful connect and are used by every send helper.
	 */
	private DataOutputStream mOutToServer;

	private BufferedReader mIinFromServer;

	/**
	 * Matched exactly against "PLAIN", "AES" and "TLS" in connect.
	 */
	private String mConnectMode = "PLAIN";

	/**
	 * Supplies the trip sentences from which the simulated positions are cut.
	 */
	private final FSimCreator mCreator;

	/**
	 * Trip number passed to the creator; it stays 0.
	 */
	private final int mTripID = 0;
	/**
	 * Index of the next trip point to fetch; it advances after each sent position and is reset to
	 * 0 by tripStop.
	 */
	private int mTripPosID = 0;
	/**
	 * Epoch milliseconds at which the trip thread fetches and sends the next point.
	 */
	private long mTripNextPos = 0;
	/**
	 * Thread handles created by reinit and tripStart and stopped by close; a handle whose thread
	 * has died is replaced by reinit.
	 */
	private Thread mThread; 
	private Thread mPingThread;
	private Thread mDataThread;
	private Thread mTripThread;
	private Thread mEventThread;
	
	/**
	 * Set by tripStart so that reinit also restarts a dead trip thread.
	 */
	private boolean mTripStarted = false;

	/**
	 * Identity strings sent in the login block and in the msg.version.complete.ext response.
	 */
	private final String mDeviceHW = "FOX3-V rev:21-NU";
	private final String mDeviceHWrev = "rev:21-NU";
	private final String mDeviceSW = "avl_3.2.0_rc1";
	private final String mDeviceSWbase64 = "(YXZsXzIuOS42AHJjMTk=)";
	
	/**
	 * Filled by initConfig from the cf_devices entry whose IMEI matches this device, and sent at
	 * login only when not null.
	 */
	private String mCF_ID;
	private String mCF_KEY;
	/**
	 * Position part inserted between ",A," and the date in getGPRMC; tripStart and the trip thread
	 * overwrite it with a cut from the creator's sentence.
	 */
	private String mPositionString = "0000.0000,N,00000.0000,E";
	private String mIMSI = "";
	private String mICCID = "";
	private String mVIN = "";
	private String mIMEI = "";
	
	
	/**
	 * Feeds the device name and the generated IMEI, IMSI and ICCID.
	 */
	private long mID = 0;
	/**
	 * Defaults, replaced by the constructor arguments and then by a "0,host,port" value in
	 * tcp.client.connect.
	 */
	private String mServer = "localhost";
	private int mServerPort = 4444;
	
	/**
	 * Temperature random walk: current value and the bounds at which the walk turns around.
	 */
	private double mSimTempVal = 21;
	private final double mSimTempMin = -10;
	private final double mSimTempMax = 45;
	
	/**
	 * Epoch milliseconds after which the walk picks a new direction, and the current direction.
	 */
	private long mSimTempTimeCheck = 0;
	private boolean mSimTempTimeUp = true;
	
	/**
	 * Battery voltage random walk with its turnaround bounds.
	 */
	private double mSimBatVal = 3.8;
	private final double mSimBatMin = 3.4;
	private final double mSimBatMax = 4.2;

	/**
	 * Battery counterpart of the direction timer and direction flag.
	 */
	private long mSimBatTimeCheck = 0;
	private boolean mSimBazTimeUp = true;
	private final int mEncryption = 0;
	
	/**
	 * Time as HHmmss.SSS and date as ddMMyy; both are switched to UTC before each use.
	 */
	private final SimpleDateFormat sDFtime = new SimpleDateFormat ("HHmmss.SSS");
	private final SimpleDateFormat sDFdate = new SimpleDateFormat ("ddMMyy");
	
	/**
	 * Parsed default.device.json; initConfig reads its "cf_devices" list.
	 */
	private HashMap<String,Object> mDevice;

	/**
	 * Keys come from default.conf, then the per-device file, then initConfig and the server's
	 * cnf.set/config.set commands, with later puts overwriting earlier ones.
	 */
	private Hashtable<String,String> mConfig; 
	/**
	 * Starts empty and is built by loadConfig as "tmp/" + mIMEI + ".conf"; writeConfig writes to
	 * the same path.
	 */
	private String mConfigPath = "";
	
	/**
	 * Builds a device from a numeric ID; the IMEI comes from gsm.imei in the config or is
	 * generated from the ID. init starts all threads, so the device begins connecting during
	 * construction.
	 */
	public FSimBaseDevice(FSimCreator pCreator, String pServer, int port, String pConnectMode, long pID) {
		mCreator = pCreator;
		mServer = pServer;
		mServerPort = port;
		mID = pID;
		mState = NOT_CREATED;
		
		mConnectMode = pConnectMode;
		
		init();
	}
	/**
	 * Builds a device for a given IMEI; mID is fixed at 1, so device name, IMSI and ICCID all
	 * derive from 1.
	 */
	public FSimBaseDevice(FSimCreator pCreator, String pServer, int port, String pConnectMode, String pIMEI) {
		mCreator = pCreator;
		mServer = pServer;
		mServerPort = port;
		mID = 1;
		mState = NOT_CREATED;

		mConnectMode = pConnectMode;
		mIMEI = pIMEI;
		init();
	}
	
	/**
	 * Nine-digit prefix plus the ID zero-padded to six digits, e.g. 42 gives "222000000000042";
	 * IDs above 999999 produce longer strings.
	 */
	public static String createIMSI(long pID) {
		String tPrefix = "222000000";
		String tSNR = String.format("%06d", pID);
		return tPrefix+tSNR;
	}
	
	/**
	 * Fourteen-digit prefix plus the six-digit padded ID, giving 20 digits for IDs up to 999999.
	 */
	public static String createICCID(long pID) {
		String tPrefix = "88800000000000";
		String tSNR = String.format("%06d", pID);
		return tPrefix+tSNR;
	}
	/**
	 * Eight-digit type code plus the six-digit padded ID makes 14 digits, then a Luhn check digit
	 * is appended as digit 15.
	 */
	public static String createIMEI(long pID) {
		
		String tTAC = "99900000";
		String tSNR = String.format("%06d", pID);
		String imei = tTAC+tSNR;
		
		int sum = 0;

		// Luhn check digit over the first 14 digits
		for(int i = 0; i < 14; i++) {
		  int digit = imei.charAt(i) - '0';
		  // Odd indices (second, fourth, ... digit) are doubled and a two-digit result is reduced
		  // by 9; for ID 1, "99900000000001" gives 9+9+9+2 = 29, so the check digit is 1 and the
		  // IMEI is "999000000000011".
		  if(i % 2 == 1) digit *= 2;
		  sum += digit > 9 ? digit - 9 : digit;
		}
		// The outer % 10 maps a sum already divisible by 10 to check digit 0 instead of 10.
		String tSUM = ((10 - sum % 10) % 10)+"";
		imei = imei + tSUM.charAt(0);
		
		return imei;
	}
	
	/**
	 * Joins the file's lines with CRLF and parses the text into a map. If this fails, mDevice
	 * stays null, initConfig then throws inside init, and init's catch skips reinit, so no threads
	 * start.
	 */
	private void loadDefaultDevice() {
		try {
			String tDeviceJson = "";
			Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile("data/simulator/default.device.json"));
			for (int i=0;i<tVec.size();i++) {
				String tLine = tVec.elementAt(i);
				tDeviceJson = tDeviceJson + tLine+"\r\n";
			}

			ObjectMapper tMapper = new ObjectMapper();
			mDevice = tMapper.readValue(tDeviceJson, HashMap.class);

		} catch (Exception tE) {
			System.out.println(mIMEI+"no default Device loaded");
			tE.printStackTrace();
		}
	}
	/**
	 * Lines starting with "//" are skipped and the rest split at the first '=' only, so "a=b=c"
	 * stores key "a" with value "b=c"; lines without '=' are ignored and repeated keys keep the
	 * last value.
	 */
	private void loadDefaultConfig() {
		
		Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile("data/simulator/default.conf"));
		for (int i=0;i<tVec.size();i++) {
			String tLine = tVec.elementAt(i);
			if (!tLine.startsWith("//")) {
				String[] tToken = tLine.split("=", 2);
				if (tToken.length == 2) mConfig.put(tToken[0], tToken[1]);
			}
			
		}

	}
	
	private void loadConfig() {
		// The path is appended to the current value, so it is computed from mIMEI as it stands
		// when this runs.
		mConfigPath = mConfigPath+"tmp/"+this.mIMEI+".conf";
		if (mConfig == null) mConfig = new Hashtable<String, String>();
		// Set before the file is read, so a device.name line in the per-device file overrides it.
		mConfig.put("device.name","FOX3_"+this.mID);

		Vector<String> tVec = FFileUtils.readFile(FFileUtils.createFile(mConfigPath));
		for (int i=0;i<tVec.size();i++) {
			String tLine = tVec.elementAt(i);
			if (!tLine.startsWith("//")) {
				String[] tToken = tLine.split("=", 2);
				if (tToken.length == 2) mConfig.put(tToken[0], tToken[1]);
			}
			
		}

	}	

	private void initConfig() {
		
		String tValue = mConfig.get("tcp.client.connect");
		if (tValue != null) {
			if (tValue.startsWith("0,")) {
				String[] tToken = tValue.split(",");
				mServer = tToken[tToken.length-2];
				mServerPort = Integer.parseInt(tToken[tToken.length-1]);
			} else {
				tValue = "0,"+this.mServer+","+this.mServerPort;
				this.mConfig.put("tcp.client.connect",tValue);
			}
		} else {
			tValue = "0,"+this.mServer+","+this.mServerPort;
			this.mConfig.put("tcp.client.connect",tValue);	
		}
		
		// IMEI precedence: the constructor's non-empty IMEI, then gsm.imei from the config, then
		// one generated from mID and stored back.
		String tIMEI = (this.mIMEI != null && !this.mIMEI.equals("")) ? this.mIMEI : mConfig.get("gsm.imei");
		if (tIMEI != null) {
			this.mIMEI = tIMEI;
		} else {
			this.mIMEI = createIMEI(this.mID);
			this.mConfig.put("gsm.imei",this.mIMEI);	
		}

		// IMSI and ICCID are derived from mID and written into the config on each call.
		String tIMSI = null;
		if (tIMSI != null) {
			this.mIMSI = tIMSI;
		} else {
			this.mIMSI= createIMSI(this.mID);
			this.mConfig.put("gsm.imsi",this.mIMSI);
		}
		
		String tICCID = null;
		if (tICCID != null) {
			this.mICCID = tICCID;
		} else {
			this.mICCID= createICCID(this.mID);
			this.mConfig.put("gsm.iccid",this.mICCID);
		}
		
		String tVIN = null;
		if (tVIN != null) {
			this.mVIN = tVIN;
		} else {
			this.mVIN= "";
			this.mConfig.put("device.vin",this.mVIN);
		}

		// Walks the cf_devices list (Jackson yields a list of maps) and takes device_id and
		// device_key from entries whose IMEI equals this device's; entries without IMEI are
		// skipped and a later match overwrites an earlier one.
		if (	(this.mDevice.get("cf_devices")) != null) {
			ArrayList tCFList = (ArrayList) this.mDevice.get("cf_devices");
			Iterator tIter = tCFList.iterator();
			while (tIter.hasNext()) {
				HashMap<String,String> tMap = (HashMap<String, String>) tIter.next();
				if (	(tMap.get("IMEI")) != null) {
					String ttIMEI = tMap.get("IMEI");
					if (ttIMEI.equals(this.mIMEI)) {
						String tCF_ID = tMap.get("device_id");
						String tCF_KEY = tMap.get("device_key");
						this.mCF_ID = tCF_ID;
						this.mCF_KEY = tCF_KEY;
					}
				}
			}
			
		}

	}
	
	/**
	 * The first key is written with append false, truncating the file, and each later key is
	 * appended; an empty config writes nothing. initConfig then re-syncs so a changed
	 * tcp.client.connect takes effect on the next connect.
	 */
	private void writeConfig() {
		Set<String> keys = mConfig.keySet();
		boolean tAppend = false;
		for (String key: keys) { 
			FFileUtils.writeFile(mConfigPath, key+"="+mConfig.get(key)+"\r\n",tAppend);
			tAppend = true;
		}
		initConfig();
	}
	
	/**
	 * Stops the given thread; null is ignored.
	 */
	private void stopWorker(Thread pThread) {
		if (pThread != null) {
			pThread.stop();
		}
	}

	/**
	 * Stops all workers, closes any socket, then stops the client thread. The state becomes
	 * TERMINATED even when a step throws, e.g. when mThread is already null.
	 */
	public void close() {
		try {
			stopWorker(this.mPingThread);
			this.mPingThread = null;
			stopWorker(this.mDataThread);
			this.mDataThread = null;
			stopWorker(this.mEventThread);
			this.mEventThread = null;
			stopWorker(this.mTripThread);
			this.mTripThread = null;
			if (this.mClientSocket != null) {
				this.mClientSocket.close();
			} else {
				this.mClientSocket = null;
			}
			this.mThread.stop();
			this.mThread = null;
		} catch (Exception tE) {
			tE.printStackTrace();
			this.mThread = null;
		}
		mState = TERMINATED;
	}

	/**
	 * Order matters: the device JSON must be loaded before initConfig reads cf_devices, and
	 * defaults are loaded before the per-device file so the file's values win.
	 */
	public void init() {
		try {
			this.loadDefaultDevice();
			mConfig = new Hashtable<String, String>();
			this.loadDefaultConfig();
			
			// Placed after the defaults so a device.name from default.conf is replaced by the
			// ID-based name.
			this.mConfig.put("device.name","FOX3_"+this.mID);
			
			this.loadConfig();
			initConfig();
			
			this.reinit();
			System.out.println(mIMEI+" Virtual Device created");
			
		} catch (Exception tE) {
			tE.printStackTrace();
		}
	}	

	/**
	 * Starts each thread that is null or dead and leaves running ones alone, so repeated calls
	 * from reconnect do not duplicate threads. The trip thread is only restarted after tripStart
	 * set mTripStarted. The state is set to CONNETCTED before any socket is opened.
	 */
	private void reinit() {
		try {
			if (this.mThread == null) {
				this.mThread = new Thread(this,"CLIENT_"+mIMEI);
				this.mThread.start();
			} else {
				if (this.mThread.isAlive() == false) {
					this.mThread = new Thread(this,"CLIENT_"+mIMEI);
					this.mThread.start();
				}
			}
			if (this.mPingThread == null) {
				this.mPingThread = new Thread(new DevicePingRunnable(),"PING_"+mIMEI);
				this.mPingThread.start();
			} else {
				if (this.mPingThread.isAlive() == false) {
					this.mPingThread = new Thread(new DevicePingRunnable(),"PING_"+mIMEI);
					this.mPingThread.start();
				}
			}
			if (this.mDataThread == null) {
				this.mDataThread = new Thread(new DeviceDataRunnable(),"DATA_"+mIMEI);
				this.mDataThread.start();
			} else {
				if (this.mDataThread.isAlive() == false) {
					this.mDataThread = new Thread(new DeviceDataRunnable(),"DATA_"+mIMEI);
					this.mDataThread.start();
				}
			}
			if (this.mEventThread == null) {
				this.mEventThread = new Thread(new DeviceEventRunnable(),"Event_"+mIMEI);
				this.mEventThread.start();
			} else {
				if (this.mEventThread.isAlive() == false) {
					this.mEventThread = new Thread(new DeviceEventRunnable(),"Event_"+mIMEI);
					this.mEventThread.start();
				}
			}
			if (this.mTripStarted ==true) {
				if (this.mTripThread == null) {
					this.mTripThread = new Thread(new DeviceTripRunnable(),"TRIP_"+mIMEI);
					this.mTripThread.start();
				} else {
					if (this.mTripThread.isAlive() == false) {
						this.mTripThread = new Thread(new DeviceTripRunnable(),"TRIP_"+mIMEI);
						this.mTripThread.start();
					}
				}
			}
			this.initConfig();
			mState = CONNETCTED;
		} catch (Exception tE) {
			tE.printStackTrace();
		}
	}

	
	/**
	 * Opens the socket for the configured mode and then logs in. Returns false on any exception,
	 * after which run waits 10 s and tries again.
	 */
	private boolean connect() {

		try {
			mTimeLastTransmission = System.currentTimeMillis();
			
			if (mConnectMode.equals("PLAIN")) {
				mClientSocket = new Socket(mServer, mServerPort);
				this.mOutToServer = new DataOutputStream(mClientSocket.getOutputStream());
				this.mIinFromServer = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));
				System.out.println(mIMEI+" Virtual Device connected in PLAIN mode");
			} else if (mConnectMode.equals("AES")) {
				System.out.println(mIMEI+" Virtual Device connected in AES mode");
			} else if (mConnectMode.equals("TLS")) {
			    // TLS is restricted to TLSv1.2 with the listed suites, and the handshake is run
			    // here so that certificate or protocol failures surface inside this try block.
			    SSLSocketFactory tAES = (SSLSocketFactory) SSLSocketFactory.getDefault();
			    SSLSocket tsslsocket =  (SSLSocket) tAES.createSocket(mServer,mServerPort);
			    String tProtocols[] = {	"TLSv1.2"};
			    String tCipherSuites[] = {	"TLS_AES_128_GCM_SHA256",
			    							"TLS_AES_256_GCM_SHA384",
			    							"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 
			    							"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
			    							"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			    							"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
			    		};

			    tsslsocket.setEnabledProtocols(tProtocols);
			    tsslsocket.setEnabledCipherSuites(tCipherSuites);
			    tsslsocket.startHandshake();
				mClientSocket = tsslsocket;
				this.mOutToServer = new DataOutputStream(tsslsocket.getOutputStream());
				this.mIinFromServer = new BufferedReader(new InputStreamReader(tsslsocket.getInputStream()));
				System.out.println(mIMEI+" Virtual Device connected in TLS mode");
			}

			mState = CONNETCTED;
			login();
			return true;
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception on connect()");
			tE.printStackTrace();
			mClientSocket = null;
			mState = NOT_CONNETCTED;
			return false;
		}
	}
	
	/**
	 * A null socket throws inside the try; both paths leave the socket null and the state
	 * NOT_CONNETCTED.
	 */
	private void disconnect() {
		try {
			this.mClientSocket.close();
			this.mClientSocket = null;
			mState = NOT_CONNETCTED;
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception on disconnect()");

			this.mClientSocket = null;
			mState = NOT_CONNETCTED;
		}
		System.out.println(mIMEI+" Virtual Device disconnected");
	}
	
	/**
	 * Closes the link, restarts dead threads, waits 60 s, then connects. The caller's thread is
	 * blocked for that minute. Because disconnect, reinit and connect catch their own exceptions,
	 * the recursive retry is reached mainly through an interrupted sleep.
	 */
	private void reconnect() {
		try {
			disconnect();
			reinit();
			Thread.sleep(1000*60);
			connect();
		} catch (Exception tE) {
			reconnect();
		}
	}

	/**
	 * Builds an RMC-style sentence: current UTC time, status A, the simulated position, empty
	 * speed and course, then the date, e.g.
	 * "$GPRMC,123456.789,A,0000.0000,N,00000.0000,E,,,<ddMMyy>,,".
	 */
	private String getGPRMC() {
		Date tDat = new Date();
		this.sDFtime.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.sDFdate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String tTime = sDFtime.format(tDat);
		String tDate = sDFdate.format(tDat);
		return "$GPRMC,"+tTime+",A,"+mPositionString+",,,"+tDate+",,";
	}

	/**
	 * The state becomes LOGGEDIN before the write; a write failure leads to reconnect, which logs
	 * in again on success.
	 */
	private void login() {
		String tSent = "";
		try {
			tSent = tSent + "$<MSG.Info.ServerLogin>\r\n";
			tSent = tSent + "$DeviceName=FOX3_"+mID+"\r\n";
			tSent = tSent + "$Security=0\r\n";
			tSent = tSent + "$Software="+mDeviceSW+" "+mDeviceSWbase64+"\r\n";
			tSent = tSent + "$Hardware="+mDeviceHW+" "+mDeviceHWrev+"\r\n";
			tSent = tSent + "$LastValidPosition="+this.getGPRMC()+"\r\n";
			tSent = tSent + "$IMEI="+mIMEI+"\r\n";
			if (this.mCF_ID != null) {tSent = tSent + "$CF_ID="+mCF_ID+"\r\n"; }
			if (this.mCF_KEY != null) {tSent = tSent + "$CF_KEY="+mCF_KEY+"\r\n"; }
			tSent = tSent + "$PhoneNumber=12345678900\r\n";
			tSent = tSent + "$LocalIP=1.1.1.1\r\n";
			tSent = tSent + "$CmdVersion=2\r\n";
			tSent = tSent + "$SUCCESS\r\n";
			tSent = tSent + "$<end>\r\n";
			
			mTimeLastTransmission = System.currentTimeMillis();
			mState = LOGGEDIN;
			// Shares the lock with the other send paths so a login block is not interleaved with
			// worker messages.
			synchronized (this) { mOutToServer.writeBytes(tSent); }
			// the device key is masked in the log output
			String tLog = (this.mCF_KEY != null) ? tSent.replace("$CF_KEY="+mCF_KEY, "$CF_KEY=***") : tSent;
			System.out.println(mIMEI+" < login : \r\n"+tLog);	
			// Runs after each login, so every new connection sends a trip start and continues from
			// the current trip index.
			tripStart();
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception on login()");
			reconnect();
		}
	}
	
	/**
	 * Characters 19 to 41 of the creator's sentence become the position; a shorter sentence
	 * throws, which marks the device disconnected and reconnects.
	 */
	private void tripStart() {
		try {
			mPositionString = this.mCreator.getTripGPRMC(mTripID,this.mTripPosID).substring(19, 42);
			
			// The trip thread sends its first point no earlier than 10 s after the start message.
			this.mTripNextPos  = System.currentTimeMillis()+(1000*10); //every 10 sec next Position
			
			String tStr = "$<sfal.trip.start>\r\n";
			tStr = tStr + this.getGPRMC()+"\r\n";
			tStr = tStr + "$<end>\r\n";
			sent_msg(tStr);
			
			if (this.mTripThread == null) {
				this.mTripThread = new Thread(new DeviceTripRunnable(),"trip_"+mIMEI);
				this.mTripThread.start();
			} else {
				if (this.mTripThread.isAlive() == false) {
					this.mTripThread = new Thread(new DeviceTripRunnable(),"trip_"+mIMEI);
					this.mTripThread.start();
				}
			}			
			// Advancing the index here makes the trip thread fetch the point after the one just
			// used.
			mTripStarted = true;
			mTripPosID++;
		} catch (Exception tE) {
			System.out.println(mIMEI+"<sfal.trip.start>");
			tE.printStackTrace();
			mState = NOT_CONNETCTED;
			reconnect();
		}
	}
	
	/**
	 * Sends the stop message, resets the index, stops the trip thread and clears the flag so that
	 * reinit does not restart it.
	 */
	private void tripStop() {
		try {
			String tStr = "$<sfal.trip.stop>\r\n";
			tStr = tStr + this.getGPRMC()+"\r\n";
			tStr = tStr + "$<end>\r\n";
			sent_msg(tStr);
			mTripPosID = 0;
			if (this.mTripThread != null)
				this.mTripThread.stop();
			mTripStarted = false;
		} catch (Exception tE) {
			System.out.println(mIMEI+"<sfal.trip.stop>");
			mState = NOT_CONNETCTED;
			reconnect();
		}
	}

	/**
	 * Sends a bare "ping" line and records the time; on failure the calling ping thread blocks in
	 * reconnect.
	 */
	private void ping() {
		try {
			synchronized (this) {
				mOutToServer.writeBytes("ping\r\n");
				mOutToServer.flush();
			}
			mTimeLastTransmission = System.currentTimeMillis();
			System.out.println(mIMEI+" < ping");
			mState = SENTDATA;
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception on ping()");
			mState = NOT_CONNETCTED;
			reconnect();
		}
	}

	/**
	 * Appends CRLF to pCMD and flushes under the shared lock. On failure it returns false only
	 * after reconnect has finished, so the caller is held for at least a minute.
	 */
	public boolean sent_msg(String pCMD) {
		try {
			synchronized (this) {
				mOutToServer.writeBytes(pCMD+"\r\n");
				mOutToServer.flush();
			}
			System.out.println(mIMEI+" < "+pCMD);
			return true;
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception on sent_msg()");
			mState = NOT_CONNETCTED;
			reconnect();
			return false;

		}
	}
	
	/**
	 * Parses "$pfal.id<id>,<cmd>[,<sub>[=<value>]]". For "$pfal.id:231,msg.version.complete.ext"
	 * the ID is ":231" (from index 8 to the comma) and the command is the rest. For
	 * "$pfal.id:7,cnf.set,gsm.imei=123" the command is "cnf.set", the sub-key "gsm.imei" and the
	 * value "123". Lines shorter than 8 characters, or without a comma after index 8, throw
	 * outside the try block and reach get_msg's catch.
	 */
	@SuppressWarnings("static-access")
	private void execPFAL(String pCMD) {
		String tResponse = "";
		String tPFAL_ID = "";
		String tPFAL_CMD = "";
		String tPFAL_DATA = "";
		String tPFAL_CMD_SUB = "";
		String tPFAL_CMD_SUB_DATA = "";

		//$pfal.id:231,msg.version.complete.ext
		if ((pCMD.substring(1, 5).equalsIgnoreCase("pfal")) && (pCMD.substring(6, 8).equalsIgnoreCase("id"))){
			tPFAL_ID = pCMD.substring(8, pCMD.indexOf(",", 8));
			tPFAL_CMD = pCMD.substring(pCMD.indexOf(",", 8)+1);
			if (tPFAL_CMD.indexOf(",", 1) > 2) {
				tPFAL_DATA = tPFAL_CMD.substring(tPFAL_CMD.indexOf(",", 1)+1);
				tPFAL_CMD = tPFAL_CMD.substring(0, tPFAL_CMD.indexOf(",", 1));
			}
			if (tPFAL_DATA.indexOf("=", 1) > 2) {
				tPFAL_CMD_SUB_DATA = tPFAL_DATA.substring(tPFAL_DATA.indexOf("=", 1)+1);
				tPFAL_CMD_SUB = tPFAL_DATA.substring(0, tPFAL_DATA.indexOf("=", 1));
			} else {
				tPFAL_CMD_SUB = tPFAL_DATA;
			}
		}
		
		try {
			// Commands are matched in this order by case-insensitive prefix; anything unmatched
			// gets the generic success reply.
			if (tPFAL_CMD.toLowerCase().startsWith("msg.version.complete.ext")) {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {
					"Hardware: "+mDeviceHW,
					"HardwareRev: "+mDeviceHWrev,
					"HardwareOptions: [BAT] [MOTION] [UBLOX]",
					"Software: "+mDeviceSW,
					"SoftwareID: ePACK",
					"Production ID: 3064110205200119",
					"ProductionCode: 0x19",
					"Bios: 2.1.3",
					"GSM SW: GE865 10.00.003 0",
					"GPS: UBLOX SW:7.03 (45969), HW:00040007",
					"IMSI: "+mIMSI,
					"ICCID: "+mICCID,
					"VIN: "+mVIN				
				},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("sys.device.reset")) {
				// Replies, waits 10 s, then drops the socket and restarts dead threads. This runs
				// on the client thread, whose next readLine on the closed socket fails, so run's
				// loop connects again.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {""},true);
				Thread.sleep(10000);
				this.disconnect();
				this.reinit();
			} else if (tPFAL_CMD.toLowerCase().startsWith("msg.event")) {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {"sending event for interface Serial0"},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("msg.send.rawserial")) {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {"enqueued 546466 bytes to"},true);
			} else if (tPFAL_CMD.toLowerCase().startsWith("io")) { //read inputs
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {},true);
			} else if ( (tPFAL_CMD.toLowerCase().startsWith("cnf.set")) ||
					    (tPFAL_CMD.toLowerCase().startsWith("config.set"))) {
				
				// Keys are lowercased on set and get, so server-written keys match regardless of
				// case, while keys loaded from files keep their case.
				mConfig.put(tPFAL_CMD_SUB.toLowerCase(), tPFAL_CMD_SUB_DATA);
				this.writeConfig();
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {""+tPFAL_CMD_SUB+" written to flash"},true);

			} else if ( (tPFAL_CMD.toLowerCase().startsWith("cnf.get")) ||
				    (tPFAL_CMD.toLowerCase().startsWith("config.get"))) {
					
				System.out.println(mIMEI+"Try get config for  : "+ tPFAL_CMD_SUB);

				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {""+tPFAL_CMD_SUB+"="+mConfig.get(tPFAL_CMD_SUB.toLowerCase())},true);
			} else if ( (tPFAL_CMD.toLowerCase().startsWith("cnf.show")) ||
				    (tPFAL_CMD.toLowerCase().startsWith("config.show"))) {
					
				// Keys are sent uppercased, in the Hashtable's unspecified order.
				String [] tStrArry = new String[mConfig.size()];
				Set<String> keys = mConfig.keySet();
				int i = 0;
				for (String key: keys) { 
				    tStrArry[i] = key.toUpperCase()+"="+mConfig.get(key);
				    i ++ ;
				}
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,tStrArry,true);
	
		    }else if ( (tPFAL_CMD.toLowerCase().startsWith("test.timeout"))) {
				// No reply is sent, so the server's command waits until it times out.
				System.out.println(mIMEI+"!!! TEST Deleay Answer to force a CMD timeout");
	
		    } else if ( (tPFAL_CMD.toLowerCase().startsWith("test.error"))) {
				System.out.println(mIMEI+"!!! TEST ERROR Answer !!! ");
				// With pSuccess false only "$ERROR" is sent and the data lines are dropped.
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {"test","test"},false);
	
		    } else if ( (tPFAL_CMD.toLowerCase().startsWith("sys.settime"))) {
				// Only logs the device time and the request; the clock is not changed.
				System.out.println(mIMEI+" get time correction request from Server");

				Date tDat = new Date();
				this.sDFtime.setTimeZone(TimeZone.getTimeZone("UTC"));
				this.sDFdate.setTimeZone(TimeZone.getTimeZone("UTC"));
				String tTime = sDFtime.format(tDat);
				String tDate = sDFdate.format(tDat);
				System.out.println(mIMEI+" Device Time (UTC) : "+tTime + " date : "+tDate+ " requested setup : "+pCMD);
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {"time corrected - dummy!"},true);

			} else {
				sentPFALreponse(tPFAL_CMD, tPFAL_ID,new String[] {"not implemented on virtual device but correct syntax!"},true);
			}			
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception : ");
			tE.printStackTrace();
		}
	}
	
	/**
	 * tsi.open and tsi.close each send two event blocks; "hallo" and every other line get no
	 * reply.
	 */
	private void execRAWcmd(String pCMD) {
		try {
			// <sfal:event source='sys' subject TC57' msg='power cycle detected' level=2 timestamp=4741 />
			if (pCMD.toLowerCase().startsWith("hallo")) {
			} else if (pCMD.toLowerCase().startsWith("tsi.open")) {
				sentTCPClient(new String[] {"<sfal.event text='tsi.open'>"});
				sentTCPClient(new String[] {"<sfal.event text='ok'>"});
			} else if (pCMD.toLowerCase().startsWith("tsi.close")) {
				sentTCPClient(new String[] {"<sfal.event text='tsi.close'>"});
				sentTCPClient(new String[] {"<sfal.event text='ok'>"});
			}
		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception : ");
			tE.printStackTrace();
		}
	}
	
	/**
	 * Each entry is sent as "$" + entry, followed by a GPRMC line and "$<end>", all under one lock
	 * and flushed once.
	 */
	private void sentTCPClient(String[] pPFALdata) {
		try {
			String tSent = "";

			synchronized (this) {
			for (String tLine: pPFALdata) {
				tSent = "$"+tLine+"\r\n";
				mOutToServer.writeBytes(tSent);
			}

			tSent = this.getGPRMC()+"\r\n";
			mOutToServer.writeBytes(tSent);
			tSent = "$<end>\r\n";
			mOutToServer.writeBytes(tSent);
			mOutToServer.flush();
			}

		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception : ");
			tE.printStackTrace();
		}
		
	}

	/**
	 * Reply layout: "$<cmd>", then "$" + each data line and "$SUCCESS", or only "$ERROR", then
	 * "$<end>" or "$<end:" + id + ">"; with ID ":231" the trailer becomes "$<end::231>".
	 */
	private void sentPFALreponse(String pPFAL,String pPFALid, String[] pPFALdata, boolean pSuccess) {
		try {
			String tSent = "$<"+pPFAL+">\r\n";
			if (pSuccess) {
				for (String tLine: pPFALdata) {
					tSent = tSent + "$" + tLine + "\r\n";
				}
	
				tSent = tSent + "$SUCCESS" + "\r\n";
			} else {
				tSent = tSent + "$ERROR" + "\r\n";
			}
			if ((pPFALid == null) || (pPFALid.equals(""))) tSent = tSent + "$<end>\r\n";
			else tSent = tSent + "$<end:"+pPFALid+">"+"\r\n";
			synchronized (this) { mOutToServer.writeBytes(tSent); }
			
			System.out.println(mIMEI+" < "+tSent);

		} catch (Exception tE) {
			System.out.println(mIMEI+"Exception : ");
			tE.printStackTrace();
		}
		
	}
	
	/**
	 * Logs the line, then routes it by lowercased prefix, so "$PFAL" lines also reach execPFAL;
	 * all other lines go to execRAWcmd.
	 */
	private void get_msg(String pCMD) {
		System.out.println(mIMEI+" > "+pCMD);
		try {
			if (pCMD.toLowerCase().startsWith("Hallo")) {
				mOutToServer.writeBytes("Hallo\r\n");
			} else if (pCMD.toLowerCase().startsWith("$pfal")) {
				execPFAL(pCMD);
			} else {
				execRAWcmd(pCMD);
			}
		} catch (Exception tE) {
			System.out.println(mIMEI+" Exception : ");
			tE.printStackTrace();
		}
	}
	
	public long getLastTransmission() {
		return this.mTimeLastTransmission;
	}

	public int getState() {
		return this.mState;
	}
	
	/**
	 * Loops forever: on a failed connect it waits 10 s; otherwise it reads lines until the server
	 * closes the stream (readLine returns null) and then connects again straight away. A
	 * SocketException while reading closes the socket first.
	 */
	public void run() {
		try {

			while (true) {
				try {
					if (!connect()) {
						Thread.yield();
						Thread.sleep(1000*10);
						continue;
					};
					while ((mReadString = this.mIinFromServer.readLine()) != null) {
						this.get_msg(mReadString);
					} // while
					

				} catch (SocketException tDisconnetE) {
					System.out.println(mIMEI+" Disconnected by Server! ");
					disconnect();
				} catch (Exception tE) {
					System.out.println(mIMEI+" Exception : ");
					tE.printStackTrace();
				}			
			}
		} catch (Exception tE) {
			System.out.println(mIMEI+" Exception : ");
			tE.printStackTrace();
		}

	}


	/**
	 * Every 30 s sends a position block carrying the simulated battery, temperature and one random
	 * key. An exception, such as an interrupt, ends the thread, and reinit can start a new one.
	 */
	public class DeviceDataRunnable implements Runnable {
	
		public void run() {
			try {
				while (true) {
					Thread.yield();
					Thread.sleep(mDelayData);
					String tStr = "$<sfal.pos _batt='"+getSimulatedBatt()+"' _temp='"+getSimulatedTemp()+"' "+getRandomKV()+" >\r\n";
					tStr = tStr + getGPRMC()+"\r\n";
					tStr = tStr + "$<end>\r\n";
					sent_msg(tStr);
				}
			} catch (Exception tE) {
				System.out.println(mIMEI+" Exception : ");
				tE.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Every 3 minutes sends an alarm event block with the same simulated values as the data
	 * thread.
	 */
	public class DeviceEventRunnable implements Runnable {
		
		public void run() {
			try {
				while (true) {
					Thread.yield();
					Thread.sleep(mDelayEvent);
					String tStr = "$<sfal.event.alarm _batt='"+getSimulatedBatt()+"' _temp='"+getSimulatedTemp()+"' "+getRandomKV()+" >\r\n";
					tStr = tStr + getGPRMC()+"\r\n";
					tStr = tStr + "$<end>\r\n";
					sent_msg(tStr);
				}
			} catch (Exception tE) {
				System.out.println(mIMEI+" Exception : ");
				tE.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Calls ping every 9 minutes.
	 */
	public class DevicePingRunnable implements Runnable {
	
		public void run() {
			try {
				while (true) {

					Thread.yield();

					Thread.sleep(mDelayPing);
					ping();
				}
			} catch (Exception tE) {
				System.out.println(mIMEI+" Exception : ");
				tE.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Polls every 5 s and sends a point only once mTripNextPos has passed, so points go out
	 * roughly 10 to 15 s apart.
	 */
	public class DeviceTripRunnable implements Runnable {
		
		public void run() {
			try {
				while (true) {

					Thread.yield();

					Thread.sleep(1000*5);
					

					if (mTripNextPos <= System.currentTimeMillis()) {
						mPositionString = mCreator.getTripGPRMC(mTripID,mTripPosID).substring(19, 42);
						System.out.println(mPositionString+"  :   "+mTripPosID);
						mTripNextPos = System.currentTimeMillis()+(1000*10); //every 10 sec next Position
						String tStr = "$<sfal.pos>\r\n";
						tStr = tStr + getGPRMC()+"\r\n";
						tStr = tStr + "$<end>\r\n";
						
						sent_msg(tStr);
						
						mTripPosID++;
					}
				}
			} catch (Exception tE) {
				System.out.println(mIMEI+" Exception : ");
				tE.printStackTrace();
				return;
			}
		}
	}

	public String getmIMEI() {
		return mIMEI;
	}
	
	/**
	 * Each call moves the voltage by a random step in [0, 0.001). The direction is re-drawn at
	 * random every 5 to 100 minutes and flips at the bounds after the step, so the value can pass
	 * a bound by at most one step, e.g. 4.2005 turns downward on the next call.
	 */
	private String getSimulatedBatt() {
		if (System.currentTimeMillis() > mSimBatTimeCheck) {
			mSimBatTimeCheck = System.currentTimeMillis() + ThreadLocalRandom.current().nextLong(1000*60*5, 1000*60*100);
			//up or down
			mSimBazTimeUp = ThreadLocalRandom.current().nextBoolean();
		}
		if (mSimBazTimeUp) {
			mSimBatVal = mSimBatVal + ThreadLocalRandom.current().nextDouble(0, 1.0/1000.0);
		} else {
			mSimBatVal = mSimBatVal - ThreadLocalRandom.current().nextDouble(0, 1.0/1000.0);
		}
		if (mSimBatVal > mSimBatMax) {
			mSimBazTimeUp = false;
		}
		if (mSimBatVal < mSimBatMin) {
			mSimBazTimeUp = true;
		}
		return mSimBatVal+"";
	}
	
	/**
	 * Same random walk for temperature, with steps in [0, 0.01), the direction re-drawn every 5 to
	 * 50 minutes, and bounds -10 to 45.
	 */
	private String getSimulatedTemp() {
		if (System.currentTimeMillis() > mSimTempTimeCheck) {
			mSimTempTimeCheck = System.currentTimeMillis() + ThreadLocalRandom.current().nextLong(1000*60*5, 1000*60*50);
			//up or down
			mSimTempTimeUp = ThreadLocalRandom.current().nextBoolean();
		}
		if (mSimTempTimeUp) {
			mSimTempVal = mSimTempVal + ThreadLocalRandom.current().nextDouble(0, 10.0/1000.0);
		} else {
			mSimTempVal = mSimTempVal - ThreadLocalRandom.current().nextDouble(0, 10.0/1000.0);
		}
		if (mSimTempVal > mSimTempMax) {
			mSimTempTimeUp = false;
		}
		if (mSimTempVal < mSimTempMin) {
			mSimTempTimeUp = true;
		}
		
		return mSimTempVal+"";
	}

	/**
	 * nextInt's upper bound is exclusive, so the draw is 0 to 4 and picks _keyA to _keyE, each
	 * with a value from a symmetric range of ±100 times (draw + 1).
	 */
	private String getRandomKV() {
		int tKeyRandom = ThreadLocalRandom.current().nextInt(0, 5);
		String tRet = "";
		switch (tKeyRandom) {
		case 0:  tRet = "_keyA='"+ThreadLocalRandom.current().nextDouble(-100.0f, 100.0f)+"'";
		       break;
		case 1:  tRet = "_keyB='"+ThreadLocalRandom.current().nextDouble(-200.0f, 200.0f)+"'";
		       break;
		case 2:  tRet = "_keyC='"+ThreadLocalRandom.current().nextDouble(-300.0f, 300.0f)+"'";
		       break;
		case 3:  tRet = "_keyD='"+ThreadLocalRandom.current().nextDouble(-400.0f, 400.0f)+"'";
		       break;
		case 4:  tRet = "_keyE='"+ThreadLocalRandom.current().nextDouble(-500.0f, 500.0f)+"'";
		       break;
		case 5:  tRet = "_keyF='"+ThreadLocalRandom.current().nextDouble(-600.0f, 600.0f)+"'";
		       break;
		default: tRet = "_ABCDEF='"+ThreadLocalRandom.current().nextDouble(-10.0f, 10.0f)+"'";
		         break;				
		}
		
		return tRet;
	}
}
