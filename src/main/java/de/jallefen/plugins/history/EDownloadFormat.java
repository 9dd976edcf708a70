package de.jallefen.plugins.history;

/**
 * The formats the history view downloads the device's history in.
 */
public enum EDownloadFormat {
	/** Binary records (<code>fmt=bin</code>), saved as they come. */
	BINARY,
	/** Binary records (<code>fmt=bin</code>), converted to NMEA <code>$GPRMC</code> lines. */
	BIN_CONVERT,
	/** Binary records (<code>fmt=bin</code>), converted to a KML track. */
	KML,
	/** One RMC sentence per entry (<code>fmt=rmc</code>). */
	RMC,
	/** The device's textual format (<code>fmt=txt</code>). */
	TEXT,
	/** Only the user defined texts (<code>fmt=user</code>). */
	USER
}
