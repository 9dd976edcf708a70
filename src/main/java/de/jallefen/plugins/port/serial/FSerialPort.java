package de.jallefen.plugins.port.serial;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.IPortListener;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Serial port. run() is the read thread: it polls the device input and hands each chunk to a send
 * thread that delivers it to the uplink. consume() writes outgoing data to the device.
 */
public class FSerialPort
		extends FAbstractPort
		implements	Runnable
{	
	FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	// baud rate values, indexed like EBaudRates
	private static final int[] sBaudRates = 
	{
		0,	// 110
		1,	// 150
		2,	// 300
		3,	// 600
		4,	// 1200
		5,	// 2400
		6,	// 4800
		7,	// 9600
		8,	// 19200
		9,	// 38400
		10,	// 57600
		11,	// 115200
		12,	// 230400
		13	// 460800
	};
	
	private final SerialConfig 			mConfig;
	private SerialPortLocal 			mPort;
	/**
	 * Created lazily by getStateChangeCheck() and kept pointed at the current mPort.
	 */
	private FSerialPortStateChangeCheck mStateChangeCheck = null;	
	protected InputStream 				mDeviceInputStream;
	protected OutputStream 				mDeviceOutputStream;
	/**
	 * Running totals since construction; listeners receive these totals, not per-call counts.
	 */
	long								mSentDataCount;
	long								mReceivedDataCount;
	public Thread 						mThread;
	/**
	 * Set to end the read loop, which checks it on every pass.
	 */
	public boolean 						mStopThread;
	
	public FSerialPort()
	{
		// The config exists from construction, so the setters work before the port is opened; they
		// only reconfigure the device once mPort exists.
		mConfig = new SerialConfig();

		// defaults: 115200 baud, 8 data bits, 1 stop bit, no flow control
		mConfig.setBitRate(11);
		mConfig.setParity(0);
		mConfig.setDataBits(3);
		mConfig.setStopBits(0);
		mConfig.setHandshake(0);
		mConfig.setTxLen(1024);
	}
	
	/**<code>public void addStateChangeListener(ISerialPortStateChangeListener)</code>
	 * 
	 * <p>public void addStateChangeListener(ISerialPortStateChangeListener pListener)</p>
	 * 
	 * @param pListener ISerialPortStateChangeListener: listener to be notified of port state changes.
	 * @see ISerialPortStateChangeListener
	 */
	@Override
	public void addStateChangeListener(ISerialPortStateChangeListener pListener)
	{
		getStateChangeCheck().addStateChangeListener(pListener);
	}
	
	private FSerialPortStateChangeCheck getStateChangeCheck()
	{
		if (mStateChangeCheck == null)
		{
			mStateChangeCheck = new FSerialPortStateChangeCheck();
			// Binds to mPort as it is now, possibly null; doCreatePort() and doClosePort() rebind
			// it later.
			mStateChangeCheck.setPort(mPort);
		}
		return mStateChangeCheck;
	}
	/**<code>public void removeStateChangeListener(ISerialPortStateChangeListener)</code>
	 * 
	 * <p>public void removeStateChangeListener(ISerialPortStateChangeListener pListener)</p>
	 * 
	 * @param pListener ISerialPortStateChangeListener: listener to be removed.
	 * @see ISerialPortStateChangeListener
	 */
	@Override
	public void removeStateChangeListener(ISerialPortStateChangeListener pListener)
	{
		if (mStateChangeCheck != null) mStateChangeCheck.removeStateChangeListener(pListener);
	}
	/**<code>public void setStateChangeInterval(long)</code>
	 * 
	 * <p>Interval in milliseconds to check the port for status changes.</p>
	 * 
	 * @param pInterval long: Interval time in milliseconds.
	 */
	@Override
	public void setStateChangeInterval(long pInterval)
	{
		getStateChangeCheck().setStateChangeInterval(pInterval);
	}
	/**<code>public long getStateChangeInterval()</code>
	 * 
	 * <p>Interval in milliseconds to check the port for status changes.</p>
	 * 
	 * @return long: Interval time in milliseconds.
	 */
	@Override
	public long getStateChangeInterval()
	{
		return getStateChangeCheck().getStateChangeInterval();
	}
	
	public SerialConfig getConfig()
	{
		return mConfig;
	}
	
	public SerialPortLocal getPort()
	{
		return mPort;
	}
	
	protected InputStream getInputStream()
	{
		return mDeviceInputStream;
	};
	
	protected OutputStream getOutputStream()
	{
		return mDeviceOutputStream;
	};
	
	@Override
	protected void doClosePort() throws IOException
	{
		if (mPort != null)
		{
			mPort.close(); 
			mPort = null;
			// Keeps the state check off a port that was closed.
			if (mStateChangeCheck != null) mStateChangeCheck.setPort(null);
		}
	}
	
	@Override
	protected void doCreatePort() throws IOException
	{
		mPort = new SerialPortLocal(mConfig);
		// DTR goes high on creation; openPort() later applies the DTR level from the settings.
		mPort.setDTR(true);
		if (mStateChangeCheck != null) mStateChangeCheck.setPort(mPort);
	}
	
	/**
	 * Without a port the streams stay null, and consume() then drops data.
	 */
	protected void doCreateStreams() throws IOException
	{
		if (mPort != null)
		{
			mDeviceOutputStream = new SerOutputStream(mPort); 
			mDeviceInputStream = new SerInputStream(mPort);
		}
	}
	
	/**<code>private void doCloseStreams()</code>
	 * 
	 * <p>Stops the read thread, closes the device streams and waits
	 * 		until the read thread has finished.</p>
	 */
	private void doCloseStreams() 
	{
		// Set before closing the streams so the read loop treats the resulting I/O errors as a
		// stop, not as a failure.
		mStopThread = true;
		try
		{
			if (mDeviceOutputStream != null)
			{
				mDeviceOutputStream.flush();
				mDeviceOutputStream.close();
				mDeviceOutputStream = null;
			}
			if (mDeviceInputStream != null)
			{
				mDeviceInputStream.close();
				mDeviceInputStream = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();		
			// A close failure returns without waiting for the read thread.
			return;
		}
		
		// wait() releases the monitor, so run() can enter its synchronized block, clear mThread
		// and notify. The interrupt wakes the thread from its 10 ms sleep.
		synchronized(this)
		{
			while(mThread != null)
			{
				mThread.interrupt();
				try
				{
					this.wait(10);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
					// An interrupted caller stops waiting; the read thread may still be running.
					break;
				}
			}
		}		
	}
	
	/**<code>public void portCreate(String pName) throws Exception</code>
	 * 
	 * <p>Creates the port and stores <b>pName</b> as the port name
	 * 		in the configuration.
	 * 		Use <b>portConnect</b> to activate communication with it.
	 * 
	 * @param pName String: Identifier for the device.
	 * 
	 * @throws Exception if creating has failed.
	 */
	@Override
	public void portCreate(String pName) throws Exception
	{
		super.portCreate(pName);
		// The name is passed to the library as the device port name.
		mConfig.setPortName(pName);
	}
	
	@Override
	public void portConnect() throws Exception
	{
		super.portConnect();
	}
	
	@Override
	public void portDisconnect() throws Exception
	{
		super.portDisconnect();
	}
	
	@Override
	public boolean portIsConnected()
	{
		// Connected only means a port object exists, whatever state the streams or thread are in.
		return mPort != null;
	}
	
	@Override
	public boolean closePort() throws Exception
	{
		portDisconnect();
		// Returns true if the port is still connected after the disconnect.
		return portIsConnected();
	}
	
	@Override
	public boolean openPort() throws Exception
	{
		FSerialPortSettings tSettings = (FSerialPortSettings) getSettings();
		// Line parameters go into mConfig before portConnect(). DTR and RTS are set afterwards
		// because those setters do nothing while mPort is null.
		portCreate(tSettings.getPortName());
		
		setBaudRate(tSettings.getBaudRate().getValue());
		setBaudRate(tSettings.getBaudRate().getValue());
		setDataBits(tSettings.getDataBits().getValue());
		setStopBits(tSettings.getStopBits().getValue());
		setParity(tSettings.getParity().getValue());
		setFlowControl(tSettings.getFlowControl().getValue());
		
		portConnect();
		setDTR(tSettings.isDtr());
		setRTS(tSettings.isRts());
		
		return portIsConnected();
	}
	
	/**<code>public void setDTR(boolean) throws IOException</code>
	 * 
	 * <pre>setDTR(boolean pDTR)</pre>
	 * 
	 * @param pDTR boolean: 
	 *         <li>true = high,
	 *         <li>false = low
	 */
	public void setDTR(boolean pDTR) throws IOException
	{
		if (mPort != null)
		{
			mPort.setDTR(pDTR);
		}
	}
	
	/**<code>public void setRTS(boolean) throws IOException</code>
	 * 
	 * <pre>setRTS(boolean pRTS)</pre>
	 * 
	 * @param pRTS boolean: 
	 * 		<li>true=requesting to send,
	 * 		<li>false=not requesting to send
	 */
	public void setRTS(boolean pRTS) throws IOException
	{
		if (mPort != null)
		{
			mPort.setRTS(pRTS);
		}
	}
	
	/**<code>public boolean getCD() throws IOException</code>
	 * 
	 * <p><b>getCD()</b> - 
	 * Data Carrier Detect</p>
	 * 
	 * <pre>boolean getCD()</pre>
	 * 
	 * @return boolean: 
	 * 		<li>true=carrier detected,
	 * 		<li>false=carrier not detected, or port not open
	 */
	public boolean getCD() throws IOException
	{
		if (mPort != null)
		{
			return mPort.sigCD();
		}
		return false;
	}
	
	/**<code>public boolean getCTS() throws IOException</code>
	 * 
	 * <p><b>getCTS()</b> - 
	 * Clear To Send</p>
	 * 
	 * <pre>boolean getCTS()</pre>
	 * 
	 * @return boolean: 
	 * 		<li>true=clear to send,
	 * 		<li>false=not clear to send, or port not open
	 */
	public boolean getCTS() throws IOException
	{
		if(mPort != null)
		{
			return mPort.sigCTS();
		}
		return false;
	}
	
	/**<code>public boolean getDSR() throws IOException</code>
	 * 
	 * <p><b>getDSR()</b> - 
	 * Data Set Ready status</p>
	 * <pre>getDSR()</pre>
	 * 
	 * @return boolean: 
	 * 		<li>true=data set ready,
	 * 		<li>false=data set not ready, or port not open
	 */
	public boolean getDSR() throws IOException
	{
		if (mPort != null)
		{
			return mPort.sigDSR();
		}
		return false;
	}
	
	/**<code>public void setBaudRate(int) throws IOException</code>
	 * 
	 * <pre>setBaudRate(int pBaudRate)</pre>
	 * 
	 * @param pBaudRate int: baud rate value as given by {@link EBaudRates#getValue()}
	 */
	public void setBaudRate(int pBaudRate) throws IOException
	{
		// mConfig is always updated, and the live port is reconfigured only when it exists.
		// doCreatePort() builds the port from mConfig, so earlier values are applied then.
		mConfig.setBitRate(pBaudRate);
		if (mPort != null)
		{
			mPort.configure(mConfig);
		}
	}
	
	public void clearReadSinceRxBufCheck()
	{
		if (mPort != null)
		{
			mPort.clearReadSinceRxBufCheck();
		}
	}
	
	public void clearSendSinceTxBufEmpty()
	{
		if (mPort != null)
		{
			mPort.clearSendSinceTxBufEmpty();
		}
	}
	
	public boolean readSinceRxBufCheck()
	{
		if (mPort != null)
		{
			return mPort.readSinceRxBufCheck();
		}
		return false;
	}
	
	public boolean sendSinceTxBufEmpty()
	{
		if (mPort != null)
		{
			return mPort.sendSinceTxBufEmpty();
		}
		return false;
	}
	
	/**<code>public int getBaudRate()</code>
	 * 
	 * 
	 * @return int: baud rate value as given by {@link EBaudRates#getValue()}
	 */
	public int getBaudRate()
	{
		return mConfig.getBitRate();
	}
	
	/**<code>public void setDataBits(int) throws IOException</code>
	 * 
	 * <pre>setDataBits(int pDataBits)</pre>
	 * 
	 * @param pDataBits int: data bits value as given by {@link EDataBits#getValue()}
	 */
	public void setDataBits(int pDataBits) throws IOException
	{
		mConfig.setDataBits(pDataBits);
		if (mPort != null)
		{
			mPort.configure(mConfig);
		}
	}
	
	/**<code>public int getDataBits()</code>
	 * 
	 * 
	 * @return int: data bits value as given by {@link EDataBits#getValue()}
	 */
	public int getDataBits()
	{
		return mConfig.getDataBits();
	}
	
	/**<code>public void setStopBits(int) throws IOException</code>
	 * 
	 * <pre>setStopBits(int pStopBits)</pre>
	 * 
	 * @param pStopBits int: stop bits value as given by {@link EStopBits#getValue()}
	 */
	public void setStopBits(int pStopBits) throws IOException
	{
		mConfig.setStopBits(pStopBits);
		if (mPort != null)
		{
			mPort.configure(mConfig);
		}
	}
	
	/**<p><code>public int getStopBits()</code></p>
	 * 
	 * <pre>getStopBits()</pre>
	 * 
	 * @return int: stop bits value as given by {@link EStopBits#getValue()}
	 */
	public int getStopBits()
	{
		return mConfig.getStopBits();
	}
	
	/**<code>public void setParity(int) throws IOException</code>
	 * 
	 * <p>setParity(int pParity)
	 * 
	 * @param pParity int: parity value as given by {@link EParity#getValue()}
	 */
	public void setParity(int pParity) throws IOException
	{
		mConfig.setParity(pParity);
		if (mPort != null)
		{
			mPort.configure(mConfig);
		}
	}
	
	/**<code>public int getParity()</code>
	 * 
	 * 
	 * @return int: parity value as given by {@link EParity#getValue()}
	 */
	public int getParity()
	{
		return mConfig.getParity();
	}
	
	/**<code>public void setFlowControl(int) throws IOException</code>
	 * 
	 * <p>setFlowControl(int pFlowControl)</p>
	 * 
	 * @param pFlowControl int: flow control value as given by {@link EFlowControl#getValue()}
	 */
	public void setFlowControl(int pFlowControl) throws IOException
	{
		mConfig.setHandshake(pFlowControl);
		if (mPort != null)
		{
			mPort.configure(mConfig);
		}
	}
	
	/**<code>public int getFlowControl()</code>
	 * 
	 * 
	 * @return int: flow control value as given by {@link EFlowControl#getValue()}
	 */
	public int getFlowControl()
	{
		return mConfig.getHandshake();
	}
	
	public static int[] getBaudRates()
	{
		return sBaudRates;
	}
	
	/**<code>private static String[] getLinuxPorts()</code>
	 * 
	 * 
	 * @return String[] containing the readable serial device nodes
	 */
	private static String[] getLinuxPorts()
	{
		List<String> tPorts = new ArrayList<String>();
		// Adds every readable entry under /dev/jallefen/ first.
		File tFolder = new File("/dev/jallefen/");
		if(tFolder.exists())
		{
			for(File tFile : tFolder.listFiles())
			{
				if(tFile.canRead())
				{
					tPorts.add(tFile.getAbsolutePath());
				}
			}
		}
		
		// Probes suffixes 0 to 254 for each prefix, e.g. /dev/ttyUSB0 to /dev/ttyUSB254, which is
		// up to 1020 file checks.
		String[] tPossiblePorts = new String[]{ "/dev/ttyACM", "/dev/ttyS", "/dev/ttyUSB", "/dev/rfcomm" };
		for(String tCheckPort : tPossiblePorts)
		{
			for(int i = 0; i < 255; i++)
			{
				File tNode = new File(tCheckPort + i);
				if(tNode.exists() && tNode.canRead())
				{
					tPorts.add(tCheckPort + i);
				}
			}
		}
		return tPorts.toArray(new String[tPorts.size()]);
	}
	
	/**<code>public static String[] getPortNames()</code>
	 * 
	 * 
	 * @return String[] containing all COM-Ports
	 */
	public static String[] getPortNames()
	{
		// Linux uses the file probe and other platforms ask the library. A library failure gives
		// an empty array, never null.
		if(FApp.getPlatform() == EAppPlatform.LINUX)
		{
			return getLinuxPorts();
		}
		
		try
		{
			return SerialPortLocal.getPortList();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return new String[0];
	}
	
	/**<code>public EPortTypes getPortType()</code>
	 * 
	 * <p>public EPortTypes getPortType()</p>
	 * 
	 * @return EPortTypes
	 */
	@Override
	public EPortTypes getPortType()
	{
		return EPortTypes.SERIAL;
	}

	@Override
	protected void doConnectPort() throws Exception
	{
		//UPLINK
		doCreateStreams();
		
		//DOWNLINK
		synchronized (this)
		{
			// Cleared and started under the monitor that doCloseStreams() waits on, so its loop
			// sees a consistent mThread.
			mStopThread = false;
			mThread = new Thread(this, "READ_THREAD");
			mThread.start();
		}
	}
	
	@Override
	protected void doDisconnectPort() throws Exception
	{
		doCloseStreams();
	}
	
	@Override
	public void consume(IoBuffer pBytes) throws IOException
	{
		if(mDeviceOutputStream != null)
		{
			int tPos = pBytes.position(); //start
			int tLim = pBytes.limit(); //end
			int tCnt = tLim - tPos; //size to write
			// Array-backed buffers are written straight from the backing array and keep their
			// position. Others are copied out, which moves the position to the limit. E.g.
			// position 4 and limit 10 write 6 bytes.
			if (pBytes.hasArray())
			{
				mDeviceOutputStream.write(pBytes.array(), pBytes.arrayOffset() + tPos, tCnt);
				mSentDataCount += tCnt;
			}
			else
			{
				byte[] tBytes = new byte[tLim - tPos];
				pBytes.get(tBytes);
				mDeviceOutputStream.write(tBytes);
				mSentDataCount += tCnt;
			}
			// Listeners get the cumulative total, e.g. two writes of 6 bytes report 6 and then 12.
			for(IPortListener tListener : mListeners)
			{
				tListener.dataSent(mSentDataCount);
			}
		}
	}
	
	/**<code>public void run()</code>
	 * 
	 * <p>Reads data from the device and forwards it to the uplink
	 * 		through a separate send thread.</p>
	 */
	@Override
	public void run()
	{
		// Uplink delivery runs on its own thread, so a slow consumer does not stall device
		// polling. Its queue has no size limit.
		class SendThread
			extends Thread
		{
			private boolean mDone = false;
			private final Object mLock = new Object();
			private final LinkedList<byte[]> mBytes = new LinkedList<byte[]>();
			
			public SendThread(String pName)
			{
				super(pName);
			}
			
			@Override
			public void run()
			{
				while(true)
				{
					byte[] tBytes = null;
					synchronized(mLock)
					{
						// The loop guards against spurious wakeups. Interrupts are ignored, so
						// only quit() ends this thread.
						while(!mDone && mBytes.isEmpty())
						{
							try
							{
								mLock.wait();
							}
							catch(InterruptedException e)
							{
								//ignore
							}
						}
						
						// quit() ends the thread at once, and any chunks still queued are not
						// delivered.
						if(mDone)
						{
							return;
						}
						
						tBytes = mBytes.remove();
					}
					
					try
					{
						// Sent outside the lock, so the reader's send() is not blocked while a
						// chunk is delivered.
						getUpLink().send(tBytes);
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			public void send(byte[] pBytes)
			{
				synchronized(mLock)
				{
					mBytes.add(pBytes);
					mLock.notifyAll();
				}
			}
			
			public void quit()
			{
				synchronized(mLock)
				{
					mDone = true;
					mLock.notifyAll();			
				}
			}
		}
		SendThread tSendThread = new SendThread("FPort-SendThread");
		tSendThread.start();
		
		int tByteCount = 0;
		byte[] tBuffer = new byte[1024];
		int tAvail = 0;

		
		while (!mStopThread)
		{
			try
			{
				// Polls available() and sleeps 10 ms when it is zero, so incoming data waits up to
				// about 10 ms.
				tAvail = mDeviceInputStream.available();
				if (tAvail > 0)
				{
					// The buffer is sized to the reported count, so one read takes what was
					// available. E.g. 37 available gives a 37-byte buffer.
					tBuffer = new byte[tAvail];
					System.out.println("available : " + tAvail);
					tByteCount = mDeviceInputStream.read(tBuffer);
					System.out.println("read : " + tByteCount);
					// A negative count means end of stream and takes the error path below.
					if(tByteCount < 0)
					{
						throw new EOFException();
					}
					
					mReceivedDataCount += tByteCount;
					
					for(IPortListener tListener : mListeners)
					{
						tListener.dataReceived(mReceivedDataCount);
					}
					
					// Trimmed to the bytes actually read, e.g. 37 available and 30 read give a
					// 30-byte chunk.
					byte[] tBytes = new byte[tByteCount];
					System.arraycopy(tBuffer, 0, tBytes, 0, tByteCount);
					
					// Data read after a stop request is not queued.
					if (!mStopThread)
					{
						tSendThread.send(tBytes);
					}
				}
				else
				{
					Thread.sleep(10);
				}
			}
			catch(IOException | RuntimeException e1)
			{
				try
				{
					if (!mStopThread)
					{
						mLogger.error("Exception occured: {e1}", e1);
						
						// Cleared before doCloseStreams() so its wait loop, which runs on this
						// same thread, ends at once instead of waiting for itself.
						mThread = null;
						tSendThread.quit();
						doCloseStreams();
					}
				}
				catch (Exception e2)
				{
					mLogger.error("Exception occured: {e2}", e2);
					e2.printStackTrace();
				}
				// Wakes a doCloseStreams() that another thread may be running.
				synchronized(this)
				{
					mThread = null;
					tSendThread.quit();
					this.notifyAll();
				}
				return;
			}
			catch (InterruptedException e3)
			{
				// During a stop the interrupt from doCloseStreams() is expected; the loop then
				// exits on mStopThread.
				if (!mStopThread) e3.printStackTrace();
			}
		}
		
		// Normal exit: clears mThread, stops the send thread and wakes doCloseStreams().
		synchronized(this)
		{
			mThread = null;
			tSendThread.quit();
			this.notifyAll();
		}
	}	
}
