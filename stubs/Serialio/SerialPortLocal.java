/*
 * Stand-in for Serialio.SerialPortLocal of the commercial Serialio library (not available): only the members
 * the Workbench calls. No serial library is wired in yet (jSerialComm is meant to do the work), so opening a
 * port fails with an IOException that the port view shows; there are no ports to list.
 */
package Serialio;

import java.io.IOException;

/**
 * A local serial port.
 */
public class SerialPortLocal
{
	/**
	 * Opens the port named in the settings.
	 * 
	 * @param pConfig the settings
	 * @throws IOException always: no serial library is available yet
	 */
	public SerialPortLocal(SerialConfig pConfig) throws IOException
	{
		throw new IOException("Serial port " + pConfig.getPortName() + " can't be opened: no serial library is available");
	}

	/** @return the names of the serial ports: none */
	public static String[] getPortList() throws IOException { return new String[0]; }
	/** @param pConfig new settings */
	public void configure(SerialConfig pConfig) throws IOException {}
	/** Closes the port. */
	public void close() throws IOException {}
	/** @return whether the port is open */
	public boolean isOpen() { return false; }
	/** @param pOn DTR line */
	public void setDTR(boolean pOn) throws IOException {}
	/** @param pOn RTS line */
	public void setRTS(boolean pOn) throws IOException {}
	/** @return carrier detect */
	public boolean sigCD() throws IOException { return false; }
	/** @return clear to send */
	public boolean sigCTS() throws IOException { return false; }
	/** @return data set ready */
	public boolean sigDSR() throws IOException { return false; }
	/** @return ring */
	public boolean sigRing() throws IOException { return false; }
	/** @return break seen */
	public boolean sigBreak() throws IOException { return false; }
	/** @return frame error seen */
	public boolean sigFrameErr() throws IOException { return false; }
	/** @return overrun seen */
	public boolean sigOverrun() throws IOException { return false; }
	/** @return parity error seen */
	public boolean sigParityErr() throws IOException { return false; }
	/** @return receive buffer overflow seen */
	public boolean rxOverflow() throws IOException { return false; }
	/** @return bytes read since the last check */
	public boolean readSinceRxBufCheck() { return false; }
	/** @return bytes sent since the transmit buffer was last empty */
	public boolean sendSinceTxBufEmpty() { return false; }
	/** Resets {@link #readSinceRxBufCheck()}. */
	public void clearReadSinceRxBufCheck() {}
	/** Resets {@link #sendSinceTxBufEmpty()}. */
	public void clearSendSinceTxBufEmpty() {}
}
