/*
 * Reports a device state as free text together with an enabled flag.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FDeviceStateTransmission extends FCommandTransmission {

    private String  mState   = null;
    /**
     * False by default, so an instance reads as disabled until setEnabled(true) is called.
     */
    private boolean mEnabled = false;

    protected FDeviceStateTransmission() {
    }

    public final String getState() {
        return mState;
    }

    public final void setState(String pState) {
        mState = pState;
    }

    public final boolean isEnabled() {
        return mEnabled;
    }

    public final void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;
    }

}
