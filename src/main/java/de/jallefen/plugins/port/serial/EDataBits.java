/*
 * Lists the data-bit choices, five to eight, each with an integer value and a display caption.
 * FSerialPort.openPort passes the value on as the data-bits code.
 */
package de.jallefen.plugins.port.serial;

public enum EDataBits
{
	FIVE(0, "5"),
	SIX(1, "6"),
	SEVEN(2, "7"),
	EIGHTS(3, "8");
		
	private int mValue = 0;
	private String mCaption = "";
		
	private EDataBits(int pValue, String pCaption)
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
	 * Returns the captions in declaration order, "5" through "8".
	 */
	public static String[] valuesAsString()
	{
		String[] tValues = new String[EDataBits.values().length];
		for (int i = 0; i < EDataBits.values().length; i++)
		{
			tValues[i] = EDataBits.values()[i].getCaption();
		}
		return tValues;
	}
}
