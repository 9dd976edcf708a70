/*
 * Wraps a Serialio port as an FAbstractPort that writes outgoing buffers to the device and reads
 * incoming bytes on a thread of its own. openPort copies FSerialPortSettings into mConfig, the
 * shared SerialConfig, through the setters. doConnectPort opens the streams and starts the read
 * loop. That loop counts bytes, tells mListeners, and hands copies to a queue thread that forwards
 * them to getUpLink(). Disconnecting sets mStopThread, closes the streams and waits under this
 * object's monitor until run clears mThread, while an optional state-change checker is kept
 * pointed at whatever port currently exists.
 */
package de.jallefen.serialport.serial;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.serialport.EPortTypes;
import de.jallefen.serialport.FAbstractPort;
import de.jallefen.serialport.IPortListener;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class FSerialPort extends FAbstractPort implements Runnable {

	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	// Class Constants
	
	private static final int[] sBaudRates =new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

	// Instance Variables

	private final SerialConfig mConfig;
	/**
	 * Null until doCreatePort and again after doClosePort; every hardware call below checks it, so
	 * setters called before creation only update mConfig.
	 */
	private SerialPortLocal mPort;
	/**
	 * Created lazily by the first addStateChangeListener; until then the interval setter does
	 * nothing and the getter returns 0.
	 */
	private FSerialPortStateChangeCheck mStateChangeCheck = null;
	protected InputStream mDeviceInputStream;
	protected OutputStream mDeviceOutputStream;

	// Statistics
	long mSentDataCount;
	/**
	 * Running totals since construction, never reset here; listeners receive these totals rather
	 * than per-call sizes.
	 */
	long mReceivedDataCount;

	public FSerialPort() {
		mConfig = new SerialConfig();
		// Default settings as Serialio index values
		mConfig.setBitRate(9);
		mConfig.setParity(0);
		mConfig.setDataBits(3);
		mConfig.setStopBits(0);
		mConfig.setHandshake(0);
		mConfig.setTxLen(1024);
	}

	/**
	 * The checker is handed the current mPort when it is created; doCreatePort and doClosePort
	 * keep it in step afterwards.
	 */
	public void addStateChangeListener(final ISerialPortStateChangeListener pListener) {
		if (mStateChangeCheck == null) {
			mStateChangeCheck = new FSerialPortStateChangeCheck();
			mStateChangeCheck.setPort(mPort);
		}
		mStateChangeCheck.addStateChangeListener(pListener);
	}

	public void removeStateChangeListener(final ISerialPortStateChangeListener pListener) {
		if (mStateChangeCheck != null) {
			mStateChangeCheck.removeStateChangeListener(pListener);
		}
	}

	@Override
	public void setStateChangeInterval(final long pInterval) {
		if (mStateChangeCheck != null) {
			mStateChangeCheck.setStateChangeInterval(pInterval);
		}
	}

	@Override
	public long getStateChangeInterval() {
		return ((mStateChangeCheck != null) ? mStateChangeCheck.getStateChangeInterval() : 0);
	}

	public SerialConfig getConfig() {
		return mConfig;
	}

	public SerialPortLocal getPort() {
		return mPort;
	}

	protected InputStream getInputStream() {
		return mDeviceInputStream;
	}

	protected OutputStream getOutputStream() {
		return mDeviceOutputStream;
	}

	@Override
	protected void doClosePort() throws IOException {
		if (mPort != null) {
			mPort.close();
			mPort = null;
			if (mStateChangeCheck != null) {
				mStateChangeCheck.setPort(null);
			}
		}
	}

	@Override
	protected void doCreatePort() throws IOException {
		// The port is built from mConfig as it stands, so settings changed beforehand take effect
		// here; DTR is raised on every creation.
		mPort = new SerialPortLocal(mConfig);
		mPort.setDTR(true);
		if (mStateChangeCheck != null) {
			mStateChangeCheck.setPort(mPort);
		}
	}
	
	protected void doCreateStreams() throws IOException {
		if (mPort != null) {
			mDeviceOutputStream = new SerOutputStream(mPort);
			mDeviceInputStream = new SerInputStream(mPort);
		}
	}

	/**
	 * Runs on the caller's thread or, after a read error, on the read thread itself. mStopThread
	 * is set first so the read loop treats the coming stream failure as a requested stop rather
	 * than an error.
	 */
	private void doCloseStreams() {
		mStopThread = true;
		try {
			if (mDeviceOutputStream != null) {
				mDeviceOutputStream.flush();
				mDeviceOutputStream.close();
				mDeviceOutputStream = null;
			}
			if (mDeviceInputStream != null) {
				mDeviceInputStream.close();
				mDeviceInputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// wait(10) releases the monitor, letting run enter its synchronized block, clear mThread
		// and notify; until that happens the loop re-interrupts every 10 ms. If closing a stream
		// throws, the method returns before reaching this wait.
		synchronized (this) {
			while (mThread != null) {
				mThread.interrupt();
				try {
					this.wait(10);
				} catch (InterruptedException e) {
					e.printStackTrace(); return;
				}
			}
		}
	}

	@Override
	public void portCreate(final String pName) throws Exception {
		super.portCreate(pName);
		mConfig.setPortName(pName);
	}

	@Override
	public void portConnect() throws Exception {
		super.portConnect();
	}

	@Override
	public void portDisconnect() throws Exception {
		super.portDisconnect();
	}

	@Override
	public boolean portIsConnected() {
		// Reports whether a port object exists, not whether streams or the read thread are
		// running.
		return (mPort != null);
	}

	@Override
	public boolean closePort() throws Exception {
		// Returns true if mPort is still set after portDisconnect.
		portDisconnect(); return portIsConnected();
	}

	@Override
	public boolean openPort() throws Exception {
		// Each setter stores into mConfig and reconfigures only if mPort already exists, and
		// setDTR and setRTS do nothing while mPort is null. portCreate runs first so the port name
		// is in mConfig before portConnect.
		FSerialPortSettings tSettings = getSettings();
		portCreate(tSettings.getPortName());
		setBaudRate(tSettings.getBaudRate().getValue());
		setBaudRate(tSettings.getBaudRate().getValue());
		setDataBits(tSettings.getDataBits().getValue());
		setStopBits(tSettings.getStopBits().getValue());
		setParity(tSettings.getParity().getValue());
		setFlowControl(tSettings.getFlowControl().getValue());
		setDTR(tSettings.isDtr());
		setRTS(tSettings.isRts());
		portConnect();
		return portIsConnected();
	}
	
	public void setDTR(final boolean pDTR) throws IOException {
		if (mPort != null) {
			mPort.setDTR(pDTR);
		}
	}

	public void setRTS(final boolean pRTS) throws IOException {
		if (mPort != null) {
			mPort.setRTS(pRTS);
		}
	}

	public boolean getCD() throws IOException {
		if (mPort != null) {
			return mPort.sigCD();
		}
		return false;
	}

	public boolean getCTS() throws IOException {
		if (mPort != null) {
			return mPort.sigCTS();
		}
		return false;
	}
	
	public boolean getDSR() throws IOException {
		if (mPort != null) {
			return mPort.sigDSR();
		}
		return false;
	}

	/**
	 * Every configuration setter follows this pattern: change mConfig, then push the whole config
	 * to an existing port, so one change re-applies all settings.
	 */
	public void setBaudRate(final int pBaudRate) throws IOException {
		mConfig.setBitRate(pBaudRate);
		if (mPort != null) {
			mPort.configure(mConfig);
		}
	}

	public void clearReadSinceRxBufCheck() {
		if (mPort != null) {
			mPort.clearReadSinceRxBufCheck();
		}
	}

	public void clearSendSinceTxBufEmpty() {
		if (mPort != null) {
			mPort.clearSendSinceTxBufEmpty();
		}
	}

	public boolean readSinceRxBufCheck() {
		if (mPort != null) {
			return mPort.readSinceRxBufCheck();
		}
		return false;
	}

	public boolean sendSinceTxBufEmpty() {
		if (mPort != null) {
			return mPort.sendSinceTxBufEmpty();
		}
		return false;
	}

	public int getBaudRate() {
		return mConfig.getBitRate();
	}

	public void setDataBits(final int pDataBits) throws IOException {
		mConfig.setDataBits(pDataBits);
		if (mPort != null) {
			mPort.configure(mConfig);
		}
	}

	public int getDataBits() {
		return mConfig.getDataBits();
	}

	public void setStopBits(final int pStopBits) throws IOException {
		mConfig.setStopBits(pStopBits);
		if (mPort != null) {
			mPort.configure(mConfig);
		}
	}

	public int getStopBits() {
		return mConfig.getStopBits();
	}

	public void setParity(final int pParity) throws IOException {
		mConfig.setParity(pParity);
		if (mPort != null) {
			mPort.configure(mConfig);
		}
	}

	public int getParity() {
		return mConfig.getParity();
	}

	public void setFlowControl(final int pFlowControl) throws IOException {
		mConfig.setHandshake(pFlowControl);
		if (mPort != null) {
			mPort.configure(mConfig);
		}
	}

	public int getFlowControl() {
		return mConfig.getHandshake();
	}

	public static int[] getBaudRates() {
		return sBaudRates;
	}

	/**
	 * Collects readable entries of the project device folder first, then probes each prefix with
	 * suffixes 0 to 254 (ttyUSB0 through ttyUSB254, for example), keeping nodes that exist and are
	 * readable. The result lists folder entries first, then the prefixes in the order given.
	 */
	private static String[] getLinuxPorts() {
		List<String> tPorts = new ArrayList<String>();
		//Look for devices under /dev/jallefen
		File tFolder = new File("/dev/jallefen/");
		if (tFolder.exists()) {
			for (File tFile : tFolder.listFiles()) {
		    	if (tFile.canRead()) {
		    		tPorts.add(tFile.getAbsolutePath());
		    	}
			}
		}
		//Look for device files
		String[] tPossiblePorts = {"/dev/ttyACM", "/dev/ttyS", "/dev/ttyUSB", "/dev/rfcomm"};
	    File tNode;
        for (String tCheckPort : tPossiblePorts) {
            for (int i = 0; i < 255; i++) {
                tNode = new File(tCheckPort + i);
                if (tNode.exists() && tNode.canRead()) {
                    tPorts.add(tCheckPort + i);
                }
            }
            
        }
	    return tPorts.toArray(new String[tPorts.size()]);
	}

	/**
	 * Off Linux the list comes from Serialio, and a failure there yields an empty array instead of
	 * an exception.
	 */
	public static String[] getPortNames() {
		if (FApp.getPlatform() == EAppPlatform.LINUX) {
			return getLinuxPorts();
		} else {
			try {
				return SerialPortLocal.getPortList();
			} catch (IOException e) {
				e.printStackTrace();
				return new String[0];
			}
		}
	}

	@Override
	public EPortTypes getPortType() {
		return EPortTypes.SERIAL;
	}

	@Override
	protected void doConnectPort() throws Exception {
		// Streams must exist before the thread starts, since run reads mDeviceInputStream without
		// a null check. mStopThread is reset inside the monitor so a thread started after an
		// earlier stop actually runs its loop.
		this.doCreateStreams();
		synchronized (this) {
			mStopThread = false;
			mThread = new Thread(this, "READ_THREAD");
			mThread.start();
		}
	}

	@Override
	protected void doDisconnectPort() throws Exception {
		this.doCloseStreams();
	}

	@Override
	public void consume(IoBuffer pBytes) throws IOException {
		if (mDeviceOutputStream != null) {
			int tPos = pBytes.position();
			int tLim = pBytes.limit();
			int tCnt = (tLim - tPos);
			if (pBytes.hasArray()) {
				mDeviceOutputStream.write(pBytes.array(), (pBytes.arrayOffset() + tPos), tCnt);
				mSentDataCount += tCnt;
			} else {
				byte[] tBytes = new byte[tLim - tPos];
				pBytes.get(tBytes);
				mDeviceOutputStream.write(tBytes);
				mSentDataCount += tCnt;
			}
			for (IPortListener tListener : mListeners) {
				tListener.dataSent(mSentDataCount);
			}
		}
	}

	public boolean mStopThread;

	public Thread mThread;

	@Override
	public void run() {

		// Forwards received data to the up link outside of the read loop
		class SendThread extends Thread {
			private boolean mDone = false;
			private final Object mLock = new Object();
			private final LinkedList<byte[]> mBytes = new LinkedList<byte[]>();
			public SendThread(final String pName) {
				super(pName);
			}
			@Override
			public void run() {
				for (;;) {
					byte[] tBytes = null;
					synchronized (mLock) {
						while (!mDone && mBytes.isEmpty()) {
							try {
								mLock.wait();
							} catch (InterruptedException e) {
							}
						}
						if (mDone) {
							break;
						}
						tBytes = mBytes.remove();
					}
					try {
						getUpLink().send(tBytes);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			public void send(final byte[] pBytes) {
				synchronized (mLock) {
					mBytes.add(pBytes);
					mLock.notifyAll();
				}
			}
			public void quit() {
				synchronized (mLock) {
					mDone = true;
					mLock.notifyAll();
				}
			}
		}

		SendThread tSendThread = new SendThread("FPort-SendThread");
		tSendThread.start();

		byte[] tBuffer = new byte[1024];
		int tByteCount = 0;

		// A read may return fewer than 1024 bytes, so only tByteCount bytes are copied into a
		// fresh array before queueing, because the next read reuses tBuffer.
		while (!mStopThread) {
			try {
				try {
					tByteCount = mDeviceInputStream.read(tBuffer);
					// End of stream is turned into an IOException so it takes the same shutdown
					// path as a read failure.
					if (tByteCount < 0) {
						throw (new EOFException());
					}

					mReceivedDataCount += tByteCount;
					for (IPortListener tListener : mListeners) {
						tListener.dataReceived(mReceivedDataCount);
					}
				} catch (IOException e1) {
					try {
						// An error not caused by a requested stop closes the streams from this
						// thread. mThread is cleared first so the wait loop in doCloseStreams
						// finds no thread to wait for.
						if (!mStopThread) {
							mLogger.error("Exception occured: {}", e1);

							mThread = null;
							tSendThread.quit();
							this.doCloseStreams();
						}
					} catch (Exception e2) {
						mLogger.error("Exception occured: {}", e2);
					}
					// Clears mThread, stops the queue thread and notifies under the monitor, which
					// ends the wait in doCloseStreams.
					synchronized (this) {
						mThread = null;
						tSendThread.quit();
						this.notifyAll();
						return;
					}
				}

				final byte[] tBytes = new byte[tByteCount];

				System.arraycopy(tBuffer, 0, tBytes, 0, tByteCount);

				// Data read while a stop is in progress is dropped.
				if (!mStopThread) {
					tSendThread.send(tBytes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Normal end after mStopThread was set; same cleanup as the error path.
		synchronized (this) {
			mThread = null;
			tSendThread.quit();
			this.notifyAll();
		}
	}
}
