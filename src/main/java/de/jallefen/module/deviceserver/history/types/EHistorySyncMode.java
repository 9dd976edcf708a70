package de.jallefen.module.deviceserver.history.types;

/**
 * History synchronization mode define how the management server handles incoming
 * history data.
 */
public enum EHistorySyncMode
{
	/**
	 * Automatic mode means history data is stored according device settings for
	 * device state when receiving history.
	 * If device is offline, the data is stored only, if the device history state is NOT_SYNCED.
	 * In all other cases the data is send to client, too.
	 */
	AUTO,
	
	/**
	 * The data is only stored and not pushed to client.
	 */
	READ,
	
	/**
	 * The data is stored and pushed to client.
	 */
	PUSH
}
