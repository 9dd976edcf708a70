package de.jallefen.plugins.port.serial;

/**
 * Parity of a serial port; the value is the one the serial library takes.
 */
public enum EParity
{
	NONE(0, "None"),
	ODD(1, "Odd"),
	EVEN(2, "Even"),
	MARK(3, "Mark"),
	SPACE(4, "Space");
	
	private int mValue = 0;
	private String mCaption = "";
	
	private EParity(int pValue, String pCaption)
	{
		mValue = pValue;
		mCaption = pCaption;
	}
	
	/**
	 * @return the value for the serial library
	 */
	public int getValue()
	{
		return mValue;
	}
	
	/**
	 * @return the caption shown in the settings
	 */
	public String getCaption()
	{
		return mCaption;
	}
	
	/**
	 * @return the captions of all values, in order
	 */
	public static String[] valuesAsString()
	{
		String[] tValues = new String[EParity.values().length];
		for (int i = 0; i < EParity.values().length; i++)
		{
			tValues[i] = EParity.values()[i].getCaption();
		}
		return tValues;
	}
}
