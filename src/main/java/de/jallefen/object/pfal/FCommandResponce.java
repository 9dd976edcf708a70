package de.jallefen.object.pfal;

/**
 * Holds the last answer of the device to a command (e.g. the lines of <code>$PFAL,CNF.Show</code>),
 * shared by the views of the application.
 */
public final class FCommandResponce
{
	private static final FCommandResponce sInstance = new FCommandResponce();

	private String mResponce;

	private FCommandResponce()
	{
	}

	/**
	 * @return the only instance.
	 */
	public static FCommandResponce getInstance()
	{
		return sInstance;
	}

	/**
	 * @param pResponce the last answer.
	 */
	public synchronized void setResponce(String pResponce)
	{
		mResponce = pResponce;
	}
}
