package de.jallefen.plugins.logger;

/**
 * The thread that replays a log file ({@link FPlayer#play(int)} gives its <code>run()</code>). A pause marks it
 * waiting; the player ends a paused replay by its mode and starts a new one from the slider position on play.
 */
public class FPlayerThread extends Thread
{
	private volatile boolean mWait;

	/**
	 * Creates the replay thread as a daemon, so that a running replay does not keep the application alive.
	 */
	public FPlayerThread()
	{
		super("logger player");
		setDaemon(true);
	}

	/**
	 * @param pWait true while the replay is paused
	 */
	public void setWait( boolean pWait )
	{
		mWait = pWait;
	}
}
