/*
 * Extends the read-only device entry with setters and with the proxy info, last position and last
 * access time that a device manager needs to cache per device.
 */
package de.jallefen.module.deviceserver.device.manager.entry;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.domain.DeviceEntry;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

public interface IDeviceEntry extends DeviceEntry {
	
	@Override
	public IDevice getDevice();
	
	public void setDevice(IDevice pDevice);
	
	public IDeviceProxyInfo getDeviceProxyInfo();
	
	public void setDeviceProxyInfo(IDeviceProxyInfo pDeviceProxyInfo);
	
	@Override
	public String getHardware();
	
	public void setHardware(String pHardware);
	
	@Override
	public String getSoftware();
	
	public void setSoftware(String pSoftware);
	
	/**
	 * May trigger a lookup in the implementation, so it is not a plain field read.
	 */
	public IGps getLastPosition();
	
	public void setLastPosition(IGps pLastPosition);
	
	public long getLastAccessed();
	
	public void setLastAccessed(long pLastAccessed);
}
