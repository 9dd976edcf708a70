/*
 * Keeps stored device records, the in-memory device manager and the devices themselves in step.
 * Writes go to the DAO first, and only after a successful write is the manager told to reload or
 * drop that IMEI, so its in-memory copy follows the stored one. A name change is pushed to a
 * connected device as a PFAL configuration command, or queued as an upload when the device is
 * offline or the command fails; a service mode change needs a live connection. Deregistration
 * checks the IMEI string, then deletes on a separate thread. Collaborators are set through the
 * setters before any method is used.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Device service.
 *
 */
public class FDeviceService implements IDeviceService, DeviceService {

    /**
     * Message for both asserts in deregisterDevice, whether the id is null or badly formed.
     */
    static final String MSG_IMEI_INVALID = "Invalid Imei.";

    private static final Logger LOGGER = LoggerFactory.getLogger(FDeviceService.class);

    /**
     * Exactly fifteen decimal digits and nothing else: "123456789012345" matches, while 14 digits,
     * a sign or spaces do not. Fifteen digits always fit in a long, so the later Long.valueOf
     * cannot overflow.
     */
    private static final Pattern IMEI_REGEX = Pattern.compile("^[0-9]{15}$");

    /**
     * {@link IDeviceDao} to handle persisted data.
     */
    private IDeviceDao mDeviceDao;

    /**
     * {@link ObjectFactory} to create device objects.
     */
    private ObjectFactory<IDevice> mDeviceFactory;

    /**
     * {@link FDeviceManager} to handle in memory devices.
     */
    private FDeviceManager mDeviceManager;

    /**
     * Used by setName and setServiceMode to reach devices that are online.
     */
    private CommandService commandService;

    /**
     * Filled by Spring autowiring and replaceable through setUploadService; setName uses it to
     * queue commands for devices it cannot reach.
     */
    @Autowired
    private UploadService uploadService;

    @Override
    public boolean existsDevice(final long pImei) {
        // Checks the persisted store, not whether the device is connected.
        return mDeviceDao.exists(pImei);
    }

    @Override
    public IDevice createDevice(final long pImei) throws FServiceException {
        // The device is only built here with its IMEI set; nothing is stored until saveDevice is
        // called.
        if (existsDevice(pImei)) {
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_ALREADY_EXISTS.getError());
        }
        final IDevice tDevice = mDeviceFactory.getObject();
        tDevice.setImei(pImei);
        return tDevice;
    }

    @Override
    public IDevice getDevice(final long pImei) {
        // Reads from the in-memory manager, while getDevices reads the DAO; updateDevice treats a
        // null result as not found.
        return mDeviceManager.getDevice(pImei);
    }

    @Override
    public boolean isDeviceRegistered(String deviceId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; unlike deregisterDevice,
        // no digit check is made first.
        return existsDevice(Long.valueOf(deviceId));
    }

    @Override
    public List<IDevice> getDevices() {
        return mDeviceDao.findAll();
    }

    @Override
    public List<IDevice> getOnlineDevices() {
        return mDeviceManager.getOnlineDevices();
    }

    @Override
    public void saveDevice(final IDevice pDevice) throws FServiceException {
        if (pDevice == null) {
            LOGGER.debug("No device to be saved.");
            // A null device is reported as a parameter error rather than left to fail inside the
            // DAO.
            throw new FDeviceServerServiceException(FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getError());
        }
        if (!mDeviceDao.save(pDevice)) {
            LOGGER.warn("[{}] Saving device failed.", pDevice.getImei());
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_SAVE_FAILED.getError());
        }
        LOGGER.debug("[{}] Saving device successful. Reloading...", pDevice.getImei());
        // The manager reloads only after the DAO reports success, so a failed save never changes
        // in-memory state.
        mDeviceManager.reloadDevice(pDevice.getImei());
    }

    @Override
    public void removeDevice(final long pImei) throws FServiceException {
        // The stored record is deleted first; the manager entry is dropped only if that delete
        // returns true.
        if (!mDeviceDao.deleteByKey(pImei)) {
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_DELETE_FAILED.getError());
        }
        mDeviceManager.removeDevice(pImei);
    }

    @Override
    public void registerDevice(Device device) throws Exception {
        if (existsDevice(device.getImei())) {
            LOGGER.debug("[{}] Device cannot be registered because it already exists.", device.getImei());
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_ALREADY_EXISTS.getError());
        }
        saveDevice(device);
        // set name after the device has been saved
        if (!Strings.isNullOrEmpty(device.getName())) {
            // The model already holds this name; the call sends it to the device or queues an
            // upload. The object is not saved again afterwards.
            setName(device, device.getName());
        }
    }

    @Override
    public Device updateDevice(Device device) throws Exception {
        Assert.notNull(device, FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getMessage());
        Assert.notNull(device.getImei(), FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getMessage());

        // Partial update: only fields the incoming model leaves non-null are copied onto the
        // managed device before it is saved.
        IDevice devicePO = getDevice(device.getImei());
        if (devicePO == null) {
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_NOT_FOUND.getError());
        }
        if (device.getName() != null) { // send name to device
            setName(devicePO, device.getName());
        }
        if (device.getDescription() != null) {
            devicePO.setDescription(device.getDescription());
        }
        try { // wrap this in a try-catch block, since the Device model does not know how to persist the enabled status
            devicePO.setEnabled(device.isEnabled());
        } catch (Exception e) {
            LOGGER.debug("[{}] No enabled status available for persistence.", device.getImei());
        }
        if (device.isSvcModeEnabled() != null) {
            // If this throws, saveDevice below is skipped, although a name command may already
            // have been sent or queued above.
            setServiceMode(devicePO, device.isSvcModeEnabled());
        }
        // Persists the merged device and reloads it in the manager; the same object is returned.
        saveDevice(devicePO);
        return devicePO;
    }

    @Override
    public IDeviceEntry getDeviceEntry(String imei) {
        // Long.valueOf throws NumberFormatException if the string is not a number.
        return mDeviceManager.getDeviceEntry(Long.valueOf(imei));
    }

    @Override
    public void saveDevice(Device device) throws Exception {
        // Hands off to the IDevice overload so the null check, save and reload logic live in one
        // place.
        saveDevice((IDevice) device);
    }

    @Override
    public boolean isDeviceOnline(String deviceId) {
        return mDeviceManager.isDeviceOnline(deviceId);
    }

    @Override
    public void disconnectDevice(String deviceId) throws FDeviceServerServiceException {
        // Registration is checked before connection, so an unknown id gives DEVICE_NOT_FOUND
        // rather than DEVICE_NOT_CONNECTED.
        if (!existsDevice(Long.valueOf(deviceId))) {
            LOGGER.debug("[{}] Device cannot be found.", deviceId);
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_NOT_FOUND.getError());
        } else if (!isDeviceOnline(deviceId)) {
            LOGGER.debug("[{}] Device is not online and cannot be disconnected.", deviceId);
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_NOT_CONNECTED.getError());
        }
        mDeviceManager.closeSession(deviceId);
    }

    @Override
    public void deregisterDevice(String deviceId) {
        Assert.notNull(deviceId, MSG_IMEI_INVALID);
        // Assert throws IllegalArgumentException with MSG_IMEI_INVALID, so a malformed id never
        // reaches Long.valueOf.
        Assert.isTrue(IMEI_REGEX.matcher(deviceId).matches(), MSG_IMEI_INVALID);

        long imei = Long.valueOf(deviceId);
        // An unknown IMEI is treated as already deregistered and returns quietly.
        if (!existsDevice(imei)) {
            LOGGER.debug("[{}] Device is not registered and does not need to be deregistered.", imei);
            return;
        }

        // Runs on a new thread, so the caller returns before deletion ends and any failure is only
        // logged.
        new DeregisterThread(imei).start();
    }

    /**
     * Sets the {@link ObjectFactory} used to create devices.
     *
     * @param pDeviceFactory
     *          {@link ObjectFactory} to be set.
     */
    public final void setDeviceFactory(final ObjectFactory<IDevice> pDeviceFactory) {
        mDeviceFactory = pDeviceFactory;
    }

    /**
     * Sets the {@link FDeviceManager} to use.
     *
     * @param pDeviceManager
     *          {@link FDeviceManager} to be set.
     */
    public final void setDeviceManager(final FDeviceManager pDeviceManager) {
        mDeviceManager = pDeviceManager;
    }

    public final void setCommandService(CommandService commandService) {
        this.commandService = commandService;
    }

    public final void setUploadService(UploadService uploadService) {
        this.uploadService = uploadService;
    }

    protected IDeviceDao getDeviceDao() {
        return mDeviceDao;
    }

    /**
     * Sets the {@link IDeviceDao}.
     * 
     * @param pDeviceDao
     *          {@link IDeviceDao} to be set.
     */
    public final void setDeviceDao(final IDeviceDao pDeviceDao) {
        mDeviceDao = pDeviceDao;
    }

    /**
     * The name is set on the object first. For an online device the command is sent and success
     * returns at once; if the device is offline or the command fails, the same command text is
     * queued as an upload. Name "Truck7" gives "$PFAL,Cnf.Set,DEVICE.NAME=Truck7".
     */
    private void setName(Device devicePO, String name) {
        LOGGER.debug("[{}] Update name of device with [{}].", devicePO.getImei(), name);
        String pfalCommand = "$PFAL,Cnf.Set,DEVICE.NAME=" + name;
        devicePO.setName(name);
        if (isDeviceOnline(String.valueOf(devicePO.getImei()))) {
            Command command = Command.builder().toImei(devicePO.getImei()).ofType(Command.CommandType.PFAL).withCommand(pfalCommand).build();
            CommandResponse response = commandService.sendCommand(command);
            if (response.isSuccess()) {
                LOGGER.debug("[{}] Sending command to set name [{}] successful.", devicePO.getImei(), name);
                return;
            } else {
                LOGGER.debug("[{}] Sending command to set name [{}] failed.", devicePO.getImei(), name);
            }
        }
        LOGGER.debug("[{}] Create job to set name [{}].", devicePO.getImei(), name);
        uploadService.createUpload(new CommandResource(pfalCommand), devicePO.getImei());
    }

    /**
     * Offline devices are rejected at once. The flag on the device changes only after the matching
     * on or off command reports success, so a failed command leaves it as it was.
     */
    private void setServiceMode(IDevice devicePO, boolean svcModeEnabled) throws FDeviceServerServiceException {
        if (!isDeviceOnline(String.valueOf(devicePO.getImei()))) {
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_NOT_CONNECTED.getError());
        }
        CommandResponse response;
        if (svcModeEnabled) {
            response = commandService.sendSecureServiceModeOnCommand(devicePO.getImei());
        } else {
            response = commandService.sendSecureServiceModeOffCommand(devicePO.getImei());
        }
        if (!response.isSuccess()) {
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_UPDATE_FAILED.getError());
        } else {
            devicePO.setSvcModeEnabled(svcModeEnabled);
        }
    }

    /**
     * Each deregistration starts its own thread, so two calls for the same IMEI can run at the
     * same time.
     */
    private class DeregisterThread extends Thread {

        private final long imei;

        DeregisterThread(long imei) {
            super("Deregist Device");
            this.imei = imei;
        }

        @Override
        public void run() {
            LOGGER.debug("[{}] Started device deregistration thread.", imei);

            // Device data is removed first; a failure here is logged and the record is still
            // deleted.
            if (!mDeviceDao.deleteDeviceData(imei)) {
                LOGGER.warn("[{}] Couldn't delete device data.", imei);
            }

            try {
                // Deletes the stored record and then drops the device from the manager; an
                // exception is logged, not rethrown.
                removeDevice(imei);
            } catch (FServiceException e) {
                LOGGER.warn(String.format("[%s] Couldn't delete device.", imei), e);
            }
        }
    }
}
