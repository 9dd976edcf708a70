/*
 * Defines the string values the network parser stores in its state fields, with UNKNOWN as the
 * shared initial and reset value.
 */
package de.jallefen.object.net;

public interface FGPNETSTATE {
	public static final String UNREGISTERED = "UNREGISTERED";
	public static final String REGISTERED = "REGISTERED";
	public static final String SEARCHING = "SEARCHING";
	public static final String DENIED = "DENIED";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String ROAMING = "ROAMING";
	
	public static final String NET_OFFLINE = "OFFLINE";
	public static final String NET_ONLINE = "ONLINE";

	public static final String CELL_DISABLED = "DISABLED";
	public static final String CELL_ENABLED = "ENABLED";
	public static final String CELL_CONNECTED = "CONNECTED";
	
	/**
	 * Disabled, enabled and connected have the same text for cell, Wi-Fi and BLE, and both SCAN
	 * constants are equal, so a stored value does not show which group it came from.
	 */
	public static final String WIFI_DISABLED = "DISABLED";
	public static final String WIFI_ENABLED = "ENABLED";
	public static final String WIFI_CONNECTED = "CONNECTED";
	public static final String WIFI_SCAN = "SCAN";

	public static final String BLE_DISABLED = "DISABLED";
	public static final String BLE_ENABLED = "ENABLED";
	public static final String BLE_CONNECTED = "CONNECTED";
	public static final String BLE_SCAN = "SCAN";

}
