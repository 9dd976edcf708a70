/*
 * Manages devices by combining a DAO that stores device records with a device manager that holds
 * live device state and sessions. Lookups of single and online devices go to the manager, while
 * existence checks and the full list go to the DAO. Each successful save is followed by a reload
 * in the manager, so the two views stay in step. Changes made on a connected device go through the
 * command service, and name changes queue an upload job when a direct command fails or the device
 * is offline. Every collaborator is injected through setters, and deregistration runs on its own
 * thread.
 */
package de.jallefen.module.deviceserver.service.device;

import com.google.common.base.Strings;

import de.jallefen.app.FAppError;
import de.jallefen.module.deviceserver.FDeviceServerError;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.domain.Device;
import de.jallefen.module.deviceserver.resources.resource.CommandResource;
import de.jallefen.module.deviceserver.service.FDeviceServerServiceException;
import de.jallefen.module.deviceserver.service.command.Command;
import de.jallefen.module.deviceserver.service.command.CommandResponse;
import de.jallefen.module.deviceserver.service.command.CommandService;
import de.jallefen.module.deviceserver.service.device.upload.UploadService;
import de.jallefen.service.FServiceException;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class FDeviceService implements IDeviceService, DeviceService {
  static final String MSG_IMEI_INVALID = "Invalid Imei.";
  private static final Logger LOGGER = LoggerFactory.getLogger(FDeviceService.class);
  /**
   * Matches exactly fifteen digits with no sign or spaces, so "123456789012345" passes and "12345"
   * or "-12345678901234" fail.
   */
  private static final Pattern IMEI_REGEX = Pattern.compile("^[0-9]{15}$");
  private IDeviceDao mDeviceDao;
  private ObjectFactory<IDevice> mDeviceFactory;
  private FDeviceManager mDeviceManager;

  private CommandService commandService;

  @Autowired
  private UploadService uploadService;

  public FDeviceService() {
    super();
  }

  @Override
  public boolean existsDevice(long pImei) {
    return (this.mDeviceDao.exists(pImei));
  }

  /**
   * Parses the id and delegates to the long overload, turning a non-numeric id or an already
   * existing device into IllegalArgumentException for callers that take string ids.
   */
  @Override
  public Device createDevice(String deviceId) {
    try {
      return createDevice(Long.parseLong(deviceId));
    } catch (NumberFormatException e) {
      LOGGER.error("Failed to convert device id {} to imei", deviceId, e);
      throw new IllegalArgumentException("Failed to convert device id to imei", e);
    } catch (FServiceException e) {
      LOGGER.error("Device with device id {} already exists", deviceId, e);
      throw new IllegalArgumentException("Device already exists", e);
    }
  }

  /**
   * Checks the DAO before building, so a duplicate IMEI fails here. The new instance comes from
   * the factory with only its IMEI set, and nothing here stores it; saveDevice persists it.
   */
  @Override
  public IDevice createDevice(long pImei) throws FServiceException {
    if (this.existsDevice(pImei)) {
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_ALREADY_EXISTS.getError());
    }

    IDevice tDevice = this.mDeviceFactory.getObject();
    tDevice.setImei(pImei);

    return tDevice;
  }

  /**
   * A non-numeric id or a device unknown to the manager both give an empty Optional instead of an
   * exception.
   */
  @Override
  public Optional<Device> getDevice(String deviceId) {
    try {
      return Optional.ofNullable(mDeviceManager.getDevice(Long.parseLong(deviceId)));
    } catch (NumberFormatException e) {
      LOGGER.error("Failed to convert device id {} to imei", deviceId, e);
      return Optional.empty();
    }
  }

  @Override
  public IDevice getDevice(long pImei) {
    return this.mDeviceManager.getDevice(pImei);
  }

  /**
   * Uses Long.valueOf, so unlike getDevice(String) a non-numeric id throws NumberFormatException
   * here.
   */
  @Override
  public boolean isDeviceRegistered(String deviceId) {
    return existsDevice(Long.valueOf(deviceId));
  }

  @Override
  public List<IDevice> getDevices() {
    return this.mDeviceDao.findAll();
  }

  @Override
  public List<IDevice> getOnlineDevices() {
    return this.mDeviceManager.getOnlineDevices();
  }

  /**
   * Rejects null with a parameter error and a failed DAO save with a save error. The manager
   * reloads only after the write succeeds, so it reads the new data.
   */
  @Override
  public void saveDevice(IDevice pDevice) throws FServiceException {
    if (pDevice == null) {
      LOGGER.debug("No device to be saved.");

      throw new FDeviceServerServiceException(
          FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getError());
    }

    if (!this.mDeviceDao.save(pDevice)) {
      LOGGER.warn("[{}] Saving device failed.", pDevice.getImei());
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_SAVE_FAILED.getError());
    }

    LOGGER.debug("[{}] Saving device successful. Reloading...", pDevice.getImei());

    this.mDeviceManager.reloadDevice(pDevice.getImei());
  }

  /**
   * The DAO delete runs first. If it fails, the exception leaves the manager's entry in place.
   */
  @Override
  public void removeDevice(long pImei) throws FServiceException {
    if (!this.mDeviceDao.deleteByKey(pImei))
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_DELETE_FAILED.getError());

    this.mDeviceManager.removeDevice(pImei);
  }

  /**
   * Refuses an IMEI already stored, then saveDevice persists the device and reloads it in the
   * manager.
   */
  @Override
  public void registerDevice(Device device) throws Exception {
    if (existsDevice(device.getImei())) {
      LOGGER.debug("[{}] Device cannot be registered because it already exists.", device.getImei());
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_ALREADY_EXISTS.getError());
    }
    saveDevice(device);
    if (!Strings.isNullOrEmpty(device.getName())) {
    }
  }

  /**
   * Starts from the manager's copy and applies only the non-null name and description. The enabled
   * flag is always copied, and any exception while doing so is logged and skipped. A service mode
   * change needs the device online; if it fails, the exception is thrown before saveDevice and
   * nothing is persisted.
   */
  @Override
  public Device updateDevice(Device device) throws Exception {
    Assert.notNull(device, FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getMessage());
    Assert.notNull(device.getImei(), FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getMessage());

    IDevice devicePO = getDevice(device.getImei());
    if (devicePO == null) {
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_NOT_FOUND.getError());
    }
    if (device.getName() != null) {
      devicePO.setName(device.getName());
    }
    if (device.getDescription() != null) {
      devicePO.setDescription(device.getDescription());
    }
    try {
      devicePO.setEnabled(device.isEnabled());
    } catch (Exception e) {
      LOGGER.debug("[{}] No enabled status available for persistence.", device.getImei());
    }
    if (device.isSvcModeEnabled() != null) {
      setServiceMode(devicePO, device.isSvcModeEnabled());
    }

    saveDevice(devicePO);
    return devicePO;
  }

  @Override
  public IDeviceEntry getDeviceEntry(String imei) {
    // Long.valueOf throws NumberFormatException for a non-numeric IMEI.
    return mDeviceManager.getDeviceEntry(Long.valueOf(imei));
  }

  /**
   * The cast throws ClassCastException for a Device that is not an IDevice.
   */
  @Override
  public void saveDevice(Device device) throws Exception {
    saveDevice((IDevice) device);
  }

  @Override
  public boolean isDeviceOnline(String deviceId) {
    return (this.mDeviceManager.isDeviceOnline(deviceId));
  }

  /**
   * Checks in order: stored, then online, then closes the session. This gives distinct not-found
   * and not-connected errors.
   */
  @Override
  public void disconnectDevice(String deviceId) throws FDeviceServerServiceException {
    if (!existsDevice(Long.valueOf(deviceId))) {
      LOGGER.debug("[{}] Device cannot be found.", deviceId);
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_NOT_FOUND.getError());
    }
    if (!isDeviceOnline(deviceId)) {
      LOGGER.debug("[{}] Device is not online and cannot be disconnected.", deviceId);
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_NOT_CONNECTED.getError());
    }
    this.mDeviceManager.closeSession(deviceId);
  }

  /**
   * A null or non-fifteen-digit id fails the Spring Assert with IllegalArgumentException. An
   * unregistered IMEI returns quietly.
   */
  @Override
  public void deregisterDevice(String deviceId) {
    Assert.notNull(deviceId, MSG_IMEI_INVALID);
    Assert.isTrue(IMEI_REGEX.matcher(deviceId).matches(), MSG_IMEI_INVALID);

    // The regex guarantees fifteen digits, which fits in a long, so this parse cannot overflow.
    long imei = Long.valueOf(deviceId);

    if (!existsDevice(imei)) {
      LOGGER.debug("[{}] Device is not registered and does not need to be deregistered.", imei);
      return;
    }
    // Deletion runs asynchronously, so this returns before any data is removed, and later failures
    // are only logged.
    new DeregisterThread(imei).start();
  }

  /**
   * Setters wire the collaborators; each must be set before any method that uses it is called.
   */
  public final void setDeviceFactory(ObjectFactory<IDevice> pDeviceFactory) {
    this.mDeviceFactory = pDeviceFactory;
  }

  public final void setDeviceManager(FDeviceManager pDeviceManager) {
    this.mDeviceManager = pDeviceManager;
  }

  public final void setCommandService(CommandService commandService) {
    this.commandService = commandService;
  }

  public final void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }

  protected IDeviceDao getDeviceDao() {
    return this.mDeviceDao;
  }

  public final void setDeviceDao(IDeviceDao pDeviceDao) {
    this.mDeviceDao = pDeviceDao;
  }

  /**
   * Builds a PFAL config command, for example name "Truck1" gives
   * "$PFAL,Cnf.Set,DEVICE.NAME=Truck1". The local name is set first. If the device is online and
   * the command succeeds, the method returns; otherwise an upload job carrying the same command is
   * created for the IMEI.
   */
  private void setName(Device devicePO, String name) {
    LOGGER.debug("[{}] Update name of device with [{}].", devicePO.getImei(), name);
    String pfalCommand = "$PFAL,Cnf.Set,DEVICE.NAME=" + name;
    devicePO.setName(name);
    if (isDeviceOnline(String.valueOf(devicePO.getImei()))) {
      Command command = Command.builder().toImei(devicePO.getImei())
          .ofType(Command.CommandType.PFAL).withCommand(pfalCommand).build();
      CommandResponse response = this.commandService.sendCommand(command);
      if (response.isSuccess()) {
        LOGGER.debug("[{}] Sending command to set name [{}] successful.", devicePO.getImei(), name);
        return;
      }
      LOGGER.debug("[{}] Sending command to set name [{}] failed.", devicePO.getImei(), name);
    }
    LOGGER.debug("[{}] Create job to set name [{}].", devicePO.getImei(), name);
    this.uploadService.createUpload(new CommandResource(pfalCommand), devicePO.getImei());
  }

  /**
   * Requires a connected device and sends the secure on or off command. The flag on devicePO
   * changes only after a successful response. Nothing is saved here; updateDevice saves
   * afterwards.
   */
  private void setServiceMode(IDevice devicePO, boolean svcModeEnabled)
      throws FDeviceServerServiceException {
    if (!isDeviceOnline(String.valueOf(devicePO.getImei()))) {
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_NOT_CONNECTED.getError());
    }

    CommandResponse response;
    if (svcModeEnabled) {
      response = this.commandService.sendSecureServiceModeOnCommand(devicePO.getImei());
    } else {
      response = this.commandService.sendSecureServiceModeOffCommand(devicePO.getImei());
    }
    if (!response.isSuccess()) {
      throw new FDeviceServerServiceException(
          FDeviceServerError.DS_ERROR.DEVICE_UPDATE_FAILED.getError());
    }
    devicePO.setSvcModeEnabled(svcModeEnabled);
  }

  /**
   * Runs the deregistration steps for one IMEI using the outer service's DAO and removeDevice.
   */
  private class DeregisterThread extends Thread {
    private final long imei;

    DeregisterThread(long imei) {
      super("Deregist Device");
      this.imei = imei;
    }

    @Override
    public void run() {
      LOGGER.debug("[{}] Started device deregistration thread.", this.imei);

      // Device data is deleted first. A failure only logs a warning, and removal of the device
      // record still proceeds.
      if (!FDeviceService.this.mDeviceDao.deleteDeviceData(this.imei)) {
        LOGGER.warn("[{}] Couldn't delete device data.", this.imei);
      }
      try {
        // Removes the stored record and the manager's entry; its service exception is logged, not
        // rethrown, since no caller waits on this thread.
        removeDevice(this.imei);
      } catch (FServiceException e) {
        LOGGER.warn(String.format("[%s] Couldn't delete device.", this.imei), e);
      }
    }
  }

}
