/*
 * Holds the line settings of a serial port, reading them from the node's properties on
 * construction. Every setter writes its value back to the same property, so the fields and the
 * stored node stay in step. All accessors are synchronized on the instance. FSerialPort.openPort
 * reads these settings and feeds the enum values into the port configuration before connecting.
 */
package de.jallefen.plugins.port.serial;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FAbstractPortSettings;

public class FSerialPortSettings
	extends FAbstractPortSettings
{
	private String mPortName;
	private EBaudRates mBaudRate;
	private EDataBits mDataBits;
	private EParity mParity;
	private EStopBits mStopBits;
	private EFlowControl mFlowControl;
	private boolean mRts;
	private boolean mDtr;
	
	public FSerialPortSettings(FNode pConfig)
	{
		super(pConfig);
		// An empty portname falls back to the first name from FSerialPort.getPortNames, or to ""
		// when no port is found.
		setPortName(mConfig.property("portname").length() > 0 ? mConfig.property("portname") : FSerialPort.getPortNames().length > 0 ? FSerialPort.getPortNames()[0] : "");
		// valueOf needs the constant's name, such as BR_9600, not its caption "9600". Any other
		// nonempty text throws IllegalArgumentException and aborts construction. The same rule
		// holds for the enum properties below.
		setBaudRate(mConfig.property("baudrate").length() > 0 ? EBaudRates.valueOf(mConfig.property("baudrate")) : EBaudRates.BR_115200);
		setDataBits(mConfig.property("databits").length() > 0 ? EDataBits.valueOf(mConfig.property("databits")) : EDataBits.EIGHTS);
		setParity(mConfig.property("parity").length() > 0 ? EParity.valueOf(mConfig.property("parity")) : EParity.NONE);
		setStopBits(mConfig.property("stopbits").length() > 0 ? EStopBits.valueOf(mConfig.property("stopbits")) : EStopBits.ONE);
		setFlowControl(mConfig.property("flowcontrol").length() > 0 ? EFlowControl.valueOf(mConfig.property("flowcontrol")) : EFlowControl.NONE);
		// Only the whole, case-sensitive string "1" or "true" turns the signal on. Any other
		// nonempty value, e.g. "yes", turns it off, and a missing value defaults to on.
		setRts(mConfig.property("portrts").length() > 0 ? mConfig.property("portrts").matches("1|true") : true);
		setDtr(mConfig.property("portdtr").length() > 0 ? mConfig.property("portdtr").matches("1|true") : true);
	}
	
	public final synchronized String getPortName()
	{
		return mPortName;
	}
	
	/**
	 * Because each setter also stores its property, the calls in the constructor write the
	 * defaults back for any missing keys.
	 */
	public final synchronized void setPortName(String pPortName)
	{
		mPortName = pPortName;
		mConfig.putProperty("portname", pPortName);
	}
	
	public final synchronized EBaudRates getBaudRate()
	{
		return mBaudRate;
	}
	
	public final synchronized void setBaudRate(EBaudRates pBaudRate)
	{
		mBaudRate = pBaudRate;
		mConfig.putProperty("baudrate", pBaudRate);
	}
	
	public final synchronized EDataBits getDataBits()
	{
		return mDataBits;
	}
	
	public final synchronized void setDataBits(EDataBits pDataBits)
	{
		mDataBits = pDataBits;
		mConfig.putProperty("databits", pDataBits);
	}
	
	public final synchronized EParity getParity()
	{
		return mParity;
	}
	
	public final synchronized void setParity(EParity pParity)
	{
		mParity = pParity;
		mConfig.putProperty("parity", pParity);
	}
	
	public final synchronized EStopBits getStopBits()
	{
		return mStopBits;
	}
	
	public final synchronized void setStopBits(EStopBits pStopBits)
	{
		mStopBits = pStopBits;
		mConfig.putProperty("stopbits", pStopBits);
	}
	
	public final synchronized EFlowControl getFlowControl()
	{
		return mFlowControl;
	}
	
	public final synchronized void setFlowControl(EFlowControl pFlowControl)
	{
		mFlowControl = pFlowControl;
		mConfig.putProperty("flowcontrol", pFlowControl);
	}
	
	public final synchronized boolean isRts()
	{
		return mRts;
	}
	
	public final synchronized void setRts(boolean pRts)
	{
		mRts = pRts;
		mConfig.putProperty("portrts", pRts);
	}
	
	public final synchronized boolean isDtr()
	{
		return mDtr;
	}
	
	public final synchronized void setDtr(boolean pDtr)
	{
		mDtr = pDtr;
		mConfig.putProperty("portdtr", pDtr);
	}
	
	@Override
	public String toString()
	{
		String tLF = System.getProperty("line.separator");
		// Starts from the base class text and adds one line per setting; RTS and DTR are not
		// included. Enums appear by constant name, e.g. BR_115200.
		StringBuilder tS = new StringBuilder(super.toString());
		tS.append(getPortName()); tS.append(tLF);
		tS.append(getBaudRate()); tS.append(tLF);
		tS.append(getDataBits()); tS.append(tLF);
		tS.append(getParity()); tS.append(tLF);
		tS.append(getStopBits()); tS.append(tLF);
		tS.append(getFlowControl());
		
		return tS.toString();
	}
}
