/*
 * Stand-in for Serialio.SerialConfig of the commercial Serialio library (not available): only the members
 * the Workbench calls. It holds the settings as Serialio numbers them (bit rate index, data bits index, ...).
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
	/** @return transmit buffer length */
	public int getTxLen() { return mTxLen; }
}
