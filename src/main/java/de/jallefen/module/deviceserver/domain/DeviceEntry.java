/*
 * Read-only view of a device with its hardware and software strings.
 */
package de.jallefen.module.deviceserver.domain;

public interface DeviceEntry {
	
	public Device getDevice();
	
	public String getHardware();
	
	public String getSoftware();
}
