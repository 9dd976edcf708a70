/*
 * Creates a device through the injected device service and saves it. Service failures are logged,
 * and null is returned in their place.
 */
package de.jallefen.module.sla.device;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.service.device.IDeviceService;
import de.jallefen.service.FServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SlaDeviceCreatorImpl implements SlaDeviceCreator {

    @Autowired
    @Qualifier("deviceService")
    private IDeviceService mDeviceService;
    private FLogger mLogger;

    public SlaDeviceCreatorImpl() {
	mLogger = FLoggerFactory.getLogger(getClass());
    }

    @Override
    public IDevice createDevice(long pImei) {
	IDevice tDevice;

	try {
	    // Creation and saving share one try block, so a failure in either step returns null; a
	    // device that was created but not saved is dropped.
	    tDevice = mDeviceService.createDevice(pImei);
	    mDeviceService.saveDevice(tDevice);

	    return tDevice;
	} catch (FServiceException tException) {
	    mLogger.error(tException.getAppError().getMessage(), tException);

	    return null;
	}
    }

}
