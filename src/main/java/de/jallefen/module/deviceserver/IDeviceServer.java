/*
 * Holds the shared name of the device server database.
 */
package de.jallefen.module.deviceserver;

public interface IDeviceServer {


	public static final String DATABASE = "DeviceServerDB";
	
	
}
