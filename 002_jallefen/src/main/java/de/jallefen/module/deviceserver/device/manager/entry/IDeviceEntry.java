package de.jallefen.module.deviceserver.device.manager.entry;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

/**
 * Interface for devices to be handled by {@link de.jallefen.module.deviceserver.device.manager.FDeviceManager}.
 */
public interface IDeviceEntry {

    /**
     * Can be called to get internal device object of this entry.
     *
     * @return Internal {@link IDevice} instance.
     */
    public IDevice getDevice();

    /**
     * Should be called to set internal device.
     *
     * @param pDevice {@link IDevice} instance to set to this entry.
     */
    public void setDevice(IDevice pDevice);

    /**
     * Can be called to get internal device proxy info of this entry.<br/>
     *
     * If this method yields a null instance reference it must be initialized.
     *
     * @return Internal {@link IDeviceProxyInfo} instance.
     */
    public IDeviceProxyInfo getDeviceProxyInfo();

    /**
     * Should be called to set internal device proxy info.
     *
     * @param pDeviceProxyInfo {@link IDeviceProxyInfo} instance to set to this entry.
     */
    public void setDeviceProxyInfo(IDeviceProxyInfo pDeviceProxyInfo);

    /**
     * Method can be called to get last reported hardware version.
     *
     * @return Current hardware version.
     */
    public String getHardware();

    /**
     * Method can be called to set current hardware version.
     *
     * @param pHardware Hardware version to set.
     */
    public void setHardware(String pHardware);

    /**
     * Method can be called to get last reported software version.
     *
     * @return Current software version.
     */
    public String getSoftware();

    /**
     * Method can be called to set current software version.
     *
     * @param pSoftware Software version to set.
     */
    public void setSoftware(String pSoftware);

    /**
     * Method can be called to get device's last gps position.
     *
     * @return Last reported {@link IGps} instance.
     */
    public IGps getLastPosition();

    /**
     * Method can be called to set device's last gps position.
     *
     * @param pLastPosition Last position to set.
     */
    public void setLastPosition(IGps pLastPosition);

    /**
     * Method can be called to get the point of time device was last accessed in milliseconds.
     *
     * @return Time of last access to this device.
     */
    public long getLastAccessed();

    /**
     * Method can be called to set the point of time device was last accessed in milliseconds.
     *
     * @param pLastAccessed Time to set.
     */
    public void setLastAccessed(long pLastAccessed);

}
