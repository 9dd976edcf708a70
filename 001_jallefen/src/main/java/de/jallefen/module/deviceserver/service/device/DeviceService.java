package de.jallefen.module.deviceserver.service.device;

import de.jallefen.module.deviceserver.domain.Device;
import de.jallefen.module.deviceserver.domain.DeviceEntry;

/**
 * {@link Device} handling service interface.
 */
public interface DeviceService {

  /**
   * Return an existing device by Imei.
   *
   * @param imei
   *          The Imei
   * @return The {@link Device}
   */
  Device getDevice(long imei);

  /**
   * Checks if a {@link Device} is registered.
   *
   * @param deviceId
   *          The IMEI as device id
   * @return <code>true</code>, if the {@link Device} exists.
   */
  boolean isDeviceRegistered(String deviceId);

  /**
   * Registers a {@link Device}.
   *
   * @param device
   *          {@link Device} to be registered.
   */
  void registerDevice(Device device) throws Exception;

  /**
   * Updates a {@link Device}.
   *
   * @param device
   *          {@link Device} to be updated.
   */
  Device updateDevice(Device device) throws Exception;

  /**
   * Returns a {@link DeviceEntry} for the given device id.
   *
   * @param deviceId
   *          The device id.
   * @return The {@link DeviceEntry}.
   */
  DeviceEntry getDeviceEntry(String deviceId);

  /**
   * Saves a {@link Device}.
   *
   * @param device
   *          {@link Device} to be saved.
   */
  void saveDevice(Device device) throws Exception;

  /**
   * Checks if a device is online.
   *
   * @param deviceId
   *          The device id of the device.
   * @return <code>true</code>, if the {@link Device} is online.
   */
  boolean isDeviceOnline(String deviceId);

  /**
   * Disconnects a device from the update service.
   *
   * @param imei
   *          the imei of the device that should be disconnected.
   */
  void disconnectDevice(String imei) throws Exception;

  /**
   * Deregisters a device.
   *
   * @param deviceId
   *          The device id of the device.
   */
  void deregisterDevice(String deviceId);
}
