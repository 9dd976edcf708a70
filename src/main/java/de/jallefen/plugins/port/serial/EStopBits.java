/*
 * Lists the stop-bit choices, each with an integer value and a caption. FSerialPort.openPort
 * passes the value on as the stop-bits code.
 */
package de.jallefen.plugins.port.serial;

public enum EStopBits
{
	ONE(0, "1"),
	TWO(1, "2");
	
	private int mValue = 0;
	private String mCaption = "";
	
	private EStopBits(int pValue, String pCaption)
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
	 * Returns the captions in declaration order: "1", then "2".
	 */
	public static String[] valuesAsString()
	{
		String[] tValues = new String[EStopBits.values().length];
		for (int i = 0; i < EStopBits.values().length; i++)
		{
			tValues[i] = EStopBits.values()[i].getCaption();
		}
		return tValues;
	}
}
