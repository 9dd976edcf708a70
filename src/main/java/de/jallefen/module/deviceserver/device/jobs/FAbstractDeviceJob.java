/*
 * Base for delayed device jobs that run on their own thread. IDelayedJob supplies the IMEI through
 * setImei, and getDevice resolves it through the Spring-injected FDeviceManager on every call, so
 * setImei must come before it.
 */
package de.jallefen.module.deviceserver.device.jobs;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.job.delayed.IDelayedJob;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FAbstractDeviceJob extends Thread implements
        IDelayedJob
{
    protected FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    private long mImei;

    @Autowired
    private FDeviceManager mDeviceManager;

    protected long getImei()
    {
        return mImei;
    }

    @Override
    public void setImei(long pImei)
    {
        mImei = pImei;
    }

    /**
     * Goes through FDeviceManager.getDevice, which may load and cache the device, and yields null
     * when no device has this IMEI.
     */
    protected IDevice getDevice()
    {
        return mDeviceManager.getDevice(mImei);
    }
}
