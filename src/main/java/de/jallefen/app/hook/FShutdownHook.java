package de.jallefen.app.hook;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shutdown hook of the application: a thread to be registered with
 * {@link Runtime#addShutdownHook(Thread)}, which calls all registered
 * {@link IShutdown} callbacks, in the order they were added.
 */
public class FShutdownHook extends Thread
{
	// -----------------------------------------------------------
	// private static attributes
	// -----------------------------------------------------------
	private static final FShutdownHook sHook = new FShutdownHook();

	// -----------------------------------------------------------
	// private non static attributes
	// -----------------------------------------------------------
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final List<IShutdown> mCallbacks = new CopyOnWriteArrayList<IShutdown>();

	// -----------------------------------------------------------
	/**
	 * Gets the shutdown hook of the application.
	 *
	 * @return the one shutdown hook
	 */
	public static FShutdownHook getHook()
	{
		return sHook;
	}

	// -----------------------------------------------------------
	private FShutdownHook()
	{
		super("ShutdownHook");
	}

	// -----------------------------------------------------------
	/**
	 * Adds a callback to be called on shutdown. A callback already added is
	 * not added again.
	 *
	 * @param pCallback the callback
	 */
	public void addCallback(IShutdown pCallback)
	{
		if (pCallback != null && !mCallbacks.contains(pCallback))
		{
			mCallbacks.add(pCallback);
		}
	}

	// -----------------------------------------------------------
	/**
	 * Calls all registered callbacks; a failing callback doesn't stop the others.
	 */
	@Override
	public void run()
	{
		mLogger.info("Shutdown hook called, notifying {} callback(s)", mCallbacks.size());
		for (IShutdown tCallback : mCallbacks)
		{
			try
			{
				tCallback.shutdown();
			}
			catch (Exception tException)
			{
				mLogger.error("Shutdown callback [{}] failed", tCallback.getClass().getName(), tException);
			}
		}
	}
}
