/*
 * Contract for querying, creating, saving and removing devices keyed by IMEI; create, save and
 * remove report failures as FServiceException.
 */
package de.jallefen.module.deviceserver.service.device;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.service.FServiceException;

import java.util.List;

public interface IDeviceService
{
    boolean existsDevice(long pImei);
    /**
     * The shown implementation returns a new, unsaved device and throws if the IMEI is already
     * stored.
     */
    IDevice createDevice(long pImei)
        throws
            FServiceException;
    IDevice getDevice(long pImei);
    List<IDevice> getDevices();
    List<IDevice> getOnlineDevices();
    void saveDevice(IDevice pDevice)
        throws
            FServiceException;
    void removeDevice(long pImei)
        throws
            FServiceException;
}
