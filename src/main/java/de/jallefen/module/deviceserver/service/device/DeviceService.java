package de.jallefen.module.deviceserver.service.device;

import de.jallefen.module.deviceserver.domain.Device;
import de.jallefen.module.deviceserver.domain.DeviceEntry;

import java.util.Optional;

public interface DeviceService {

    Device createDevice(String deviceId);

    /**
     * Lookup by device id returns an Optional, so callers must handle an unknown device.
     */
    Optional<Device> getDevice(String deviceId);

    /**
     * A numeric argument selects this IMEI overload; a String argument selects the Optional lookup
     * above.
     */
    Device getDevice(long imei);

    boolean isDeviceRegistered(String pDeviceId);

    void registerDevice(Device device) throws Exception;


    Device updateDevice(Device device) throws Exception;

    /**
     * Get the entry of a  device.
     */

    DeviceEntry getDeviceEntry(String pImei);

    /**
     * Save device data to database.
     *
     * @param pDevice Device data to be saved
     */
    void saveDevice(Device pDevice) throws Exception;

    /**
     * Check if a certain device is online.
     *
     * @param pDeviceId ID of the device
     * @return True if device is online, false if it is offline
     */
    boolean isDeviceOnline(final String pDeviceId);

    /**
     * Disconnect device.
     *
     * @param pDeviceId ID of the device
     */
    void disconnectDevice(final String pDeviceId) throws Exception;

    void deregisterDevice(String pDeviceId);
}
