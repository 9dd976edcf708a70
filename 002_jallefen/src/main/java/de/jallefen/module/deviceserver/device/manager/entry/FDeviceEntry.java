package de.jallefen.module.deviceserver.device.manager.entry;

import de.jallefen.module.deviceserver.dao.IDeviceProxyInfoDao;
import de.jallefen.module.deviceserver.dao.IGpsDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.info.proxy.FDefaultProxyInfo;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

/**
 * Implementation of a device entry wich transports device states.
 */
public class FDeviceEntry implements IDeviceEntry {

    /**
     * The dao is needed to get the internal transportable device instance.
     */
    private IDeviceProxyInfoDao mDeviceProxyInfoDao;

    /**
     * The dao is needed to return the current last position of device.
     */
    private IGpsDao mGpsDao;

    /**
     * The internal device instance.
     */
    private IDevice mDevice;

    /**
     * Last reported hardware version.
     */
    private String mHardware;

    /**
     * Last reported software version.
     */
    private String mSoftware;

    /**
     * Last reported position of tracking.
     */
    private IGps mLastPosition;

    /**
     * The internal transportable device instance.
     */
    private IDeviceProxyInfo mDeviceProxyInfo;

    /**
     * The point of time the device state was last accessed.
     */
    private long mLastAccessed;

    /**
     * Prevent instances without initialization.
     */
    private FDeviceEntry() {
        // Private, so other classes cannot call new on it. The device and DAOs are supplied
        // through the setters afterwards.
        super();
    }

    /*
     * #-----------------------------------------------------------------------------------------#
     * # OVERRIDDEN METHODS
     * #-----------------------------------------------------------------------------------------#
     */

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#getDevice()
     */
    @Override
    public final IDevice getDevice() {
        return mDevice;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#setDevice(de.jallefen.module.deviceserver.device.IDevice)
     */
    @Override
    public final void setDevice(IDevice pDevice) {
        mDevice = pDevice;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#getDeviceProxyInfo()
     */
    @Override
    public final IDeviceProxyInfo getDeviceProxyInfo() {
        // check if device proxy info is available
        if (mDeviceProxyInfo == null) {
            // get device proxy info
            mDeviceProxyInfo = (IDeviceProxyInfo) mDeviceProxyInfoDao.findByKey(mDevice.getImei());
            // check if device proxy info was found
            if (mDeviceProxyInfo == null) {
                // create device proxy info with device defaults
                mDeviceProxyInfo = new FDefaultProxyInfo(mDevice.getImei());
            }
        }
        // Loaded on first call and then kept. When the DAO finds nothing, a default built from the
        // imei is stored, so the DAO is asked only once until setDeviceProxyInfo(null). Needs the
        // device and the DAO set.
        return mDeviceProxyInfo;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#setDeviceProxyInfo(de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo)
     */
    @Override
    public final void setDeviceProxyInfo(IDeviceProxyInfo pDeviceProxyInfo) {
        // Setting null makes the next getDeviceProxyInfo load from the DAO again.
        mDeviceProxyInfo = pDeviceProxyInfo;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#getHardware()
     */
    @Override
    public final String getHardware() {
        return mHardware;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#setHardware(java.lang.String)
     */
    @Override
    public final void setHardware(String pHardware) {
        mHardware = pHardware;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#getSoftware()
     */
    @Override
    public final String getSoftware() {
        return mSoftware;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#setSoftware(java.lang.String)
     */
    @Override
    public final void setSoftware(String pSoftware) {
        mSoftware = pSoftware;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#getLastPosition()
     */
    @Override
    public final IGps getLastPosition() {
        // check if last position is available yet
        if (mLastPosition == null) {
            // get genuine last valid position of device
            mLastPosition = mGpsDao.findLastValid(mDevice.getImei());
        }
        // While no position is held, every call asks the DAO for the last valid fix, including
        // repeat calls after the DAO returned null. Once any position is stored, the DAO is no
        // longer consulted.
        return mLastPosition;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#setLastPosition(de.jallefen.module.deviceserver.transmission.data.gps.IGps)
     */
    @Override
    public final void setLastPosition(IGps pLastPosition) {
        // check if gps position is given and has a fix
        if ((pLastPosition != null) && pLastPosition.isFix()) {
            // update last position if time of gps is after current last position gps timestamp
            if ((mLastPosition == null) || (mLastPosition.getGpsTimestamp() < pLastPosition.getGpsTimestamp())) {
                // Only a position with a fix and a strictly newer gps timestamp replaces the
                // stored one. Null, no fix, and equal or older timestamps are ignored without
                // notice.
                mLastPosition = pLastPosition;
            }
        }
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#getLastAccessed()
     */
    @Override
    public final long getLastAccessed() {
        return mLastAccessed;
    }

    /**
     * @see de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry#setLastAccessed(long)
     */
    @Override
    public final void setLastAccessed(long pLastAccessed) {
        mLastAccessed = pLastAccessed;
    }

    /*
     * #-----------------------------------------------------------------------------------------#
     * # OTHER METHODS
     * #-----------------------------------------------------------------------------------------#
     */

    /**
     * Method can be called to inject dao transparently.
     *
     * @param pDeviceProxyInfoDao Dao instance to use.
     */
    public final void setDeviceProxyInfoDao(IDeviceProxyInfoDao pDeviceProxyInfoDao) {
        // copy dao to instance attribute
        mDeviceProxyInfoDao = pDeviceProxyInfoDao;
    }

    /**
     * Method can be called to inject dao transparently.
     *
     * @param pGpsDao Dao instance.
     */
    public void setGpsDao(IGpsDao pGpsDao) {
        // copy dao to instance attribute
        mGpsDao = pGpsDao;
    }

}
