/*
 * Wraps a device type name in upper case, or UNKNOWN when none is given.
 */
package de.jallefen.module.deviceserver.device.types;

public class FDeviceType {

    private String mDeviceType = CDeviceType.UNKNOWN;

    public FDeviceType(String pDeviceType) {
        if (pDeviceType == null) return;
        if (pDeviceType.isEmpty()) return;
        // For example, "fox-in" is stored as "FOX-IN".
        mDeviceType = pDeviceType.toUpperCase();
    }

    public String getDeviceType() {
        return mDeviceType;
    }
}
