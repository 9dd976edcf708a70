package de.jallefen.app.server;

/**
 * A module of the application server, started and stopped by
 * {@link FApplicationServer}.
 */
public interface IApplicationModule
{
	/**
	 * Starts the module.
	 *
	 * @throws Exception if the module can't be started
	 */
	void start() throws Exception;

	/**
	 * Stops the module.
	 *
	 * @throws Exception if the module can't be stopped cleanly
	 */
	void stop() throws Exception;
}
