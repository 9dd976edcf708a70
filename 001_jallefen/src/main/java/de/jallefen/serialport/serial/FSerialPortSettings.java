/*
 * Holds serial parameters as typed enums and mirrors every change into an FNode under fixed keys,
 * so the node stays in step with the fields. One constructor fills fixed defaults into a fresh
 * node. The other reads a stored node, using defaults for keys whose value is empty.
 * FSerialPort.openPort reads these values through the getters.
 */
package de.jallefen.serialport.serial;

import de.jallefen.object.tree.FNode;
import de.jallefen.serialport.FAbstractPortSettings;

public class FSerialPortSettings extends FAbstractPortSettings {

	// Instance Variables
	
	private String mPortName;
	private EBaudRates mBaudRate;
	private EDataBits mDataBits;
	private EParity mParity;
	private EStopBits mStopBits;
	private EFlowControl mFlowControl;
	private boolean mRts;
	private boolean mDtr;

	/**
	 * Defaults here use 115200 baud, while the node constructor falls back to 57600 when its key
	 * is empty.
	 */
	public FSerialPortSettings() {
		super(new FNode());
		this.setPortName("");
		this.setBaudRate(EBaudRates.BR_115200);
		this.setDataBits(EDataBits.EIGHTS);
		this.setParity(EParity.NONE);
		this.setStopBits(EStopBits.ONE);
		this.setFlowControl(EFlowControl.NONE);
		this.setRts(true);
		this.setDtr(true);
	}
	
	public FSerialPortSettings(final FNode pConfig) {
		super(pConfig);
		// An empty name falls back to the first port that FSerialPort.getPortNames finds, or to an
		// empty name if none is found.
		this.setPortName((mConfig.property("portname").length() > 0) ? mConfig.property("portname") : ((FSerialPort.getPortNames().length > 0) ? FSerialPort.getPortNames()[0]:""));
		// Non-empty values must match an enum constant name exactly, otherwise valueOf throws
		// IllegalArgumentException and construction fails.
		this.setBaudRate((mConfig.property("baudrate").length() > 0) ? (EBaudRates.valueOf(mConfig.property("baudrate"))) : (EBaudRates.BR_57600));
		this.setDataBits((mConfig.property("databits").length() > 0) ? (EDataBits.valueOf(mConfig.property("databits"))) : (EDataBits.EIGHTS));
		this.setParity((mConfig.property("parity").length() > 0) ? (EParity.valueOf(mConfig.property("parity"))) : (EParity.NONE));
		this.setStopBits((mConfig.property("stopbits").length() > 0) ? (EStopBits.valueOf(mConfig.property("stopbits"))) : (EStopBits.ONE));
		this.setFlowControl((mConfig.property("flowcontrol").length() > 0) ? (EFlowControl.valueOf(mConfig.property("flowcontrol"))) : (EFlowControl.NONE));
		// Only the string "1" yields true; any other non-empty value yields false, and an empty
		// value yields true.
		this.setRts((mConfig.property("portrts").length() > 0) ? mConfig.property("portrts").equals("1"):true);
		this.setDtr((mConfig.property("portdtr").length() > 0) ? mConfig.property("portdtr").equals("1"):true);
	}
	
	/**
	 * All accessors synchronize on this object, so each field is read or written together with its
	 * node property.
	 */
	public final synchronized String getPortName() {
		return mPortName;
	}

	public final synchronized void setPortName(final String pPortName) {
		mPortName = pPortName;
		mConfig.putProperty("portname", pPortName);
	}

	public final synchronized EBaudRates getBaudRate() {
		return mBaudRate;
	}

	public final synchronized void setBaudRate(final EBaudRates pBaudRate) {
		mBaudRate = pBaudRate;
		mConfig.putProperty("baudrate", pBaudRate);
	}

	public final synchronized EDataBits getDataBits() {
		return mDataBits;
	}

	public final synchronized void setDataBits(final EDataBits pDataBits) {
		mDataBits = pDataBits;
		mConfig.putProperty("databits", pDataBits);
	}

	public final synchronized EParity getParity() {
		return mParity;
	}

	public final synchronized void setParity(final EParity pParity) {
		mParity = pParity;
		mConfig.putProperty("parity", pParity);
	}

	public final synchronized EStopBits getStopBits() {
		return mStopBits;
	}

	public final synchronized void setStopBits(final EStopBits pStopBits) {
		mStopBits = pStopBits;
		mConfig.putProperty("stopbits", pStopBits);
	}

	public final synchronized EFlowControl getFlowControl() {
		return mFlowControl;
	}

	public final synchronized void setFlowControl(final EFlowControl pFlowControl) {
		mFlowControl = pFlowControl;
		mConfig.putProperty("flowcontrol", pFlowControl);
	}

	public final synchronized boolean isRts() {
		return mRts;
	}

	public final synchronized void setRts(boolean pRts) {
		mRts = pRts;
		mConfig.putProperty("portrts", pRts);
	}

	public final synchronized boolean isDtr() {
		return mDtr;
	}

	public final synchronized void setDtr(boolean pDtr) {
		mDtr = pDtr;
		mConfig.putProperty("portdtr", pDtr);
	}

	/**
	 * Appends port name, baud rate, data bits, parity, stop bits and flow control after the base
	 * string, separated by the platform line separator; RTS and DTR are not included.
	 */
	@Override
	public String toString() {
		final String tLF = System.getProperty("line.separator");
		StringBuilder tS = new StringBuilder(super.toString());
		tS.append(this.getPortName());
		tS.append(tLF);
		tS.append(this.getBaudRate());
		tS.append(tLF);
		tS.append(this.getDataBits());
		tS.append(tLF);
		tS.append(this.getParity());
		tS.append(tLF);
		tS.append(this.getStopBits());
		tS.append(tLF);
		tS.append(this.getFlowControl());
		return tS.toString();
	}
}
