/*
 * Stand-in for Serialio.SerialConfig of the commercial Serialio library (not available): only the members
 * the Workbench calls. It holds the settings as the callers number them (FSerialPort, EBaudRates, EDataBits, ...):
 * bit rate index 0..13 = 110 ... 460800, data bits index 0..3 = 5..8, parity 0..4 = none/odd/even/mark/space,
 * stop bits 0/1 = 1/2, handshake 0/1/2 = none/XON-XOFF/RTS-CTS. The stand-in SerialPortLocal turns them into
 * jSerialComm's values; the transmit buffer length is kept only.
 */
package Serialio;

/**
 * Settings of a serial port.
 */
public class SerialConfig
{
	private String mPortName = "";
	private int mBitRate;
	private int mDataBits;
	private int mParity;
	private int mStopBits;
	private int mHandshake;
	private int mTxLen;

	/** @param pName device name of the port */
	public void setPortName(String pName) { mPortName = pName; }
	/** @return device name of the port */
	public String getPortName() { return mPortName; }
	/** @param pBitRate bit rate index */
	public void setBitRate(int pBitRate) { mBitRate = pBitRate; }
	/** @return bit rate index */
	public int getBitRate() { return mBitRate; }
	/** @param pDataBits data bits index */
	public void setDataBits(int pDataBits) { mDataBits = pDataBits; }
	/** @return data bits index */
	public int getDataBits() { return mDataBits; }
	/** @param pParity parity */
	public void setParity(int pParity) { mParity = pParity; }
	/** @return parity */
	public int getParity() { return mParity; }
	/** @param pStopBits stop bits index */
	public void setStopBits(int pStopBits) { mStopBits = pStopBits; }
	/** @return stop bits index */
	public int getStopBits() { return mStopBits; }
	/** @param pHandshake flow control */
	public void setHandshake(int pHandshake) { mHandshake = pHandshake; }
	/** @return flow control */
	public int getHandshake() { return mHandshake; }
	/** @param pTxLen transmit buffer length */
	public void setTxLen(int pTxLen) { mTxLen = pTxLen; }
}
