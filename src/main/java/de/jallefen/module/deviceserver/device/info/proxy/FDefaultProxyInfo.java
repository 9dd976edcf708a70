/*
 * A proxy info for one device that sets only the IMEI, leaving the proxy disabled with null type
 * and URL.
 */
package de.jallefen.module.deviceserver.device.info.proxy;

public class FDefaultProxyInfo extends FDeviceProxyInfo
{

    /* ========================================================================================================================== */

    public FDefaultProxyInfo(long pImei)
    {
        setImei(pImei);
    }

    /* ========================================================================================================================== */

}
