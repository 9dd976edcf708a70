/*
 * Creates a device for an IMEI, returning the device-server IDevice type.
 */
package de.jallefen.module.sla.device;

import de.jallefen.module.deviceserver.device.IDevice;

public interface SlaDeviceCreator {
    public IDevice createDevice(long pImei);
}
