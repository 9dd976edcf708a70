/*
 * Command transmission that also holds a target IMEI and a pfal string as plain fields with no
 * checks, defaulting to 0 and null until set.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class DevicePfalTransmission extends FCommandTransmission {

    private long targetImei;
    private String pfal;

    public long getTargetImei() {
        return targetImei;
    }

    public void setTargetImei(long targetImei) {
        this.targetImei = targetImei;
    }

    public String getPfal() {
        return pfal;
    }

    public void setPfal(String pfal) {
        this.pfal = pfal;
    }
}
