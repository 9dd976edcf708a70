/*
 * Chooses the transmission proxy implementation for a device's proxy settings. Only the JSON proxy
 * type yields an object; null settings or any other type give null, which callers must check
 * before forwarding.
 */
package de.jallefen.module.deviceserver.server.proxy.factory;

import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.server.proxy.FJsonTransmissionProxy;
import de.jallefen.module.deviceserver.server.proxy.ITransmissionProxy;

/**
 * Holds no state, so one instance can serve any number of calls.
 */
public class FTransmissionProxyFactory {

    /**
     * Create the transmission proxy matching the proxy type, or null if none fits.
     */
    public ITransmissionProxy createTransmissionProxy(final IDeviceProxyInfo pDeviceProxyInfo) {

        if (pDeviceProxyInfo == null) {
            return null;
        }

        switch(pDeviceProxyInfo.getProxyType()) {

        // A new FJsonTransmissionProxy is built on every call, holding the given info for its
        // proxy URL.
        case JSON: {
            return new FJsonTransmissionProxy(pDeviceProxyInfo);
        }
        default:
            return null;

        }

    }
}
