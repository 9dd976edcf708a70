package de.jallefen.app.hook;

/**
 * Callback to be notified when the application shuts down.
 *
 * @see FShutdownHook
 */
public interface IShutdown
{
	/**
	 * Called once when the application (the JVM) shuts down.
	 */
	void shutdown();
}
