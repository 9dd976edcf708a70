/*
 * Lists the selectable serial baud rates, each pairing an integer value with a display caption.
 * FSerialPort.openPort passes getValue() to the port configuration as the bit-rate code. For every
 * constant here the value equals its ordinal, e.g. BR_9600 is 7.
 */
package de.jallefen.plugins.port.serial;

public enum EBaudRates
{
	BR_110(0, "110"),
	BR_150(1, "150"),
	BR_300(2, "300"),
	BR_600(3, "600"),
	BR_1200(4, "1200"),
	BR_2400(5, "2400"),
	BR_4800(6, "4800"),
	BR_9600(7, "9600"),
	BR_19200(8, "19200"),
	BR_38400(9, "38400"),
	BR_57600(10, "57600"),
	BR_115200(11, "115200"),
	BR_230400(12, "230400"),
	BR_460800(13, "460800");
	
	private int mValue = 0;
	private String mCaption = "";
	
	private EBaudRates(int pValue, String pCaption)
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
	 * Collects the captions in declaration order, so index 11 holds "115200".
	 */
	public static String[] valuesAsString()
	{
		String[] tValues = new String[EBaudRates.values().length];
		for (int i = 0; i < EBaudRates.values().length; i++)
		{
			tValues[i] = EBaudRates.values()[i].getCaption();
		}
		return tValues;
	}
}
