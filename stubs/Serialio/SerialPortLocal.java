/*
 * Stand-in for Serialio.SerialPortLocal of the commercial Serialio library (not available): only the members
 * the Workbench calls (FSerialPort, FSerialPortStateChangeCheck). The work is handed on to jSerialComm
 * (com.fazecast.jSerialComm.SerialPort): the port is opened by its name (e.g. COM3, /dev/ttyUSB0, /dev/pts/4 or a
 * link to one) with the settings of a SerialConfig; the status lines are read from the device. Lines and error
 * flags a device or jSerialComm doesn't offer (a pty has no modem lines) read as false and are set silently.
 */
package Serialio;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * A local serial port, open from its construction until {@link #close()}.
 */
public class SerialPortLocal
{
	/** bit rates by the index SerialConfig keeps (0 = 110 ... 11 = 115200 ... 13 = 460800) */
	private static final int[] sBitRates = { 110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800 };

	/** the jSerialComm port doing the work */
	final SerialPort mPort;
	/** bytes were read since the last {@link #clearReadSinceRxBufCheck()} */
	volatile boolean mReadSinceCheck;
	/** bytes were sent since the last {@link #clearSendSinceTxBufEmpty()} */
	volatile boolean mSentSinceCheck;

	/**
	 * Opens the port named in the settings.
	 * 
	 * @param pConfig the settings
	 * @throws IOException if there is no such port or it can't be opened (missing, busy, no permission)
	 */
	public SerialPortLocal(SerialConfig pConfig) throws IOException
	{
		try
		{
			mPort = SerialPort.getCommPort(pConfig.getPortName());
		}
		catch (RuntimeException e)
		{
			throw new IOException("Serial port " + pConfig.getPortName() + " not found", e);
		}
		// reads wait at most 100 ms for the first byte; writes wait at most 2 s for the device to take bytes
		mPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 2000);
		configure(pConfig);
		if (!mPort.openPort())
		{
			throw new IOException("Serial port " + pConfig.getPortName() + " can't be opened (error " + mPort.getLastErrorCode() + ")");
		}
	}

	/**
	 * @return the names of the serial ports of this computer
	 * @throws IOException never; kept for the callers
	 */
	public static String[] getPortList() throws IOException
	{
		SerialPort[] tPorts = SerialPort.getCommPorts();
		String[] tNames = new String[tPorts.length];
		for (int i = 0; i < tPorts.length; i++)
		{
			// device path where there is one (/dev/...), else the system name (COM3)
			tNames[i] = tPorts[i].getSystemPortPath().startsWith("/") ? tPorts[i].getSystemPortPath() : tPorts[i].getSystemPortName();
		}
		return tNames;
	}

	/**
	 * Applies bit rate, data bits, parity, stop bits and flow control; on an open port at once.
	 * 
	 * @param pConfig new settings, numbered as {@link SerialConfig} keeps them
	 * @throws IOException if the port refuses the settings
	 */
	public void configure(SerialConfig pConfig) throws IOException
	{
		int tBitRate = sBitRates[Math.max(0, Math.min(sBitRates.length - 1, pConfig.getBitRate()))];
		int tDataBits = 5 + Math.max(0, Math.min(3, pConfig.getDataBits()));
		int tStopBits = pConfig.getStopBits() == 0 ? SerialPort.ONE_STOP_BIT : SerialPort.TWO_STOP_BITS;
		int tParity;
		switch (pConfig.getParity())
		{
			case 1: tParity = SerialPort.ODD_PARITY; break;
			case 2: tParity = SerialPort.EVEN_PARITY; break;
			case 3: tParity = SerialPort.MARK_PARITY; break;
			case 4: tParity = SerialPort.SPACE_PARITY; break;
			default: tParity = SerialPort.NO_PARITY;
		}
		int tFlow;
		switch (pConfig.getHandshake())
		{
			case 1: tFlow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED; break;
			case 2: tFlow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED; break;
			default: tFlow = SerialPort.FLOW_CONTROL_DISABLED;
		}
		if (!mPort.setComPortParameters(tBitRate, tDataBits, tStopBits, tParity) || !mPort.setFlowControl(tFlow))
		{
			throw new IOException("Serial port " + mPort.getSystemPortPath() + " refuses the settings (error " + mPort.getLastErrorCode() + ")");
		}
	}

	/** Closes the port. */
	public void close() throws IOException
	{
		mPort.closePort();
	}

	/** @return whether the port is open */
	public boolean isOpen()
	{
		return mPort.isOpen();
	}

	/** @param pOn DTR line */
	public void setDTR(boolean pOn) throws IOException
	{
		if (pOn) mPort.setDTR(); else mPort.clearDTR();
	}

	/** @param pOn RTS line */
	public void setRTS(boolean pOn) throws IOException
	{
		if (pOn) mPort.setRTS(); else mPort.clearRTS();
	}

	/** @return carrier detect */
	public boolean sigCD() throws IOException { return mPort.getDCD(); }
	/** @return clear to send */
	public boolean sigCTS() throws IOException { return mPort.getCTS(); }
	/** @return data set ready */
	public boolean sigDSR() throws IOException { return mPort.getDSR(); }
	/** @return ring */
	public boolean sigRing() throws IOException { return mPort.getRI(); }
	/** @return break seen: not reported by jSerialComm as a state, so false */
	public boolean sigBreak() throws IOException { return false; }
	/** @return frame error seen: not reported by jSerialComm as a state, so false */
	public boolean sigFrameErr() throws IOException { return false; }
	/** @return overrun seen: not reported by jSerialComm as a state, so false */
	public boolean sigOverrun() throws IOException { return false; }
	/** @return parity error seen: not reported by jSerialComm as a state, so false */
	public boolean sigParityErr() throws IOException { return false; }
	/** @return receive buffer overflow seen: not reported by jSerialComm as a state, so false */
	public boolean rxOverflow() throws IOException { return false; }
	/** @return bytes read since the last check */
	public boolean readSinceRxBufCheck() { return mReadSinceCheck; }
	/** @return bytes sent since the last check */
	public boolean sendSinceTxBufEmpty() { return mSentSinceCheck; }
	/** Resets {@link #readSinceRxBufCheck()}. */
	public void clearReadSinceRxBufCheck() { mReadSinceCheck = false; }
	/** Resets {@link #sendSinceTxBufEmpty()}. */
	public void clearSendSinceTxBufEmpty() { mSentSinceCheck = false; }
}
