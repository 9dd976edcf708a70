package de.jallefen.module.deviceserver.agps.types;

/**
 * VALID is also returned while a recent bad upload blocks retries.
 */
public enum EAgpsState {
	/** AGPS unknown error */
	UNKNOWN,
	/** Device doesn't support AGPS */ 
	NOAPGS,
	/** device is ok */
	VALID,
	/** AGPS data is expired */
	EXPIRED
}
