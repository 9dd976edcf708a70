/*
 * Contract for a device's proxy settings keyed by IMEI: reading and setting each value, merging
 * another info through update, and setting the type either directly or from its constant name.
 */
package de.jallefen.module.deviceserver.device.info.proxy;

import de.jallefen.entity.persistence.IPersistableEntity;

public interface IDeviceProxyInfo extends IPersistableEntity
{

    /* ========================================================================================================================== */

    void update(IDeviceProxyInfo pDeviceProxyInfo);

    long getImei();
    void setImei(long pImei);

    boolean isProxyEnabled();
    void setProxyEnabled(boolean pProxyEnabled);

    EDeviceProxyType getProxyType();
    void setProxyType(
            EDeviceProxyType pProxyType);
    /**
     * Sets the proxy type from its constant name rather than the enum value.
     */
    void setProxyTypeValue(String pProxyTypeValue);

    String getProxyUrl();
    void setProxyUrl(String pProxyUrl);

    /* ========================================================================================================================== */

}
