/*
 * Single-method factory that builds a device for a given IMEI.
 */
package de.jallefen.module.deviceserver.device.creator;

import de.jallefen.module.deviceserver.device.IDevice;

public interface DeviceCreator
{
    IDevice createDevice(long imei);
}
