package de.jallefen.module.deviceserver.history.types;

/**
 * Enum with device history state values
 */
public enum EHistorySyncState
{
	/** State is not yet known or not specified because of errors in earlier operations */
	UNKNOWN,
	
	
	/** All data of device is synced to management server */
	SYNCED,
	
	
	/** Not all (or no) history data of device is synced to management server */
	NOT_SYNCED,
	
	
	/** All data of device is handle manually and is NOT stored to datebase */
	MANUAL;
}
