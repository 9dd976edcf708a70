/*
 * Lists the flow-control choices, each with an integer value and a caption. FSerialPort.openPort
 * passes the value to the port configuration as its handshake setting.
 */
package de.jallefen.plugins.port.serial;

public enum EFlowControl
{
	NONE(0, "None"),
	XON(1, "XONXOFF"),
	XOFF(2, "CTSRTS");
		
	private int mValue = 0;
	private String mCaption = "";
		
	private EFlowControl(int pValue, String pCaption)
	{
		mValue = pValue;
		mCaption = pCaption;
	}
		
	public int getValue()
	{
		return mValue;
	}
		
	public String getCaption()
	{
		return mCaption;
	}
	
	/**
	 * Returns the captions in declaration order: "None", "XONXOFF", "CTSRTS".
	 */
	public static String[] valuesAsString()
	{
		String[] tValues = new String[EFlowControl.values().length];
		for (int i = 0; i < EFlowControl.values().length; i++)
		{
			tValues[i] = EFlowControl.values()[i].getCaption();
		}
		return tValues;
	}
}
