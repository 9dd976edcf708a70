/*
 * Creates a device through the injected device service, marks it enabled and saves it before
 * returning it.
 */
package de.jallefen.module.deviceserver.device.creator;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.service.device.IDeviceService;
import de.jallefen.service.FServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class DeviceCreatorImpl implements DeviceCreator
{

    /**
     * Spring injects this field with the bean named deviceService. Like any object field, it stays
     * null until injection runs.
     */
    @Autowired
    @Qualifier("deviceService")
    private IDeviceService deviceService;

    private FLogger logger = FLoggerFactory.getLogger(getClass());

    @Override
    public IDevice createDevice(final long imei)
    {
        try
        {
            IDevice device = deviceService.createDevice(imei);
            // Set before the save so the stored record is already enabled.
            device.setEnabled(true);
            deviceService.saveDevice(device);
            return device;
        }
        catch (FServiceException exception)
        {
            // An FServiceException from either create or save is logged with its application error
            // message and becomes a null return, so callers must check for null. A device created
            // but not saved is dropped.
            logger.error(exception.getAppError().getMessage(), exception);
            return null;
        }
    }

}
