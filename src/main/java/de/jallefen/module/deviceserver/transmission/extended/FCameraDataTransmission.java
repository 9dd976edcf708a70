/*
 * Carries a raw byte payload and a ready flag for a camera data command.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FCameraDataTransmission extends FCommandTransmission {

    /**
     * The getter and setter pass this array reference through without copying it.
     */
    private byte[] mData;
    /**
     * True by default, so a new instance reads as ready.
     */
    private boolean mReady = true;

    protected FCameraDataTransmission() {
    }

    public final byte[] getData() {
        return mData;
    }

    public final void setData(byte[] pData) {
        mData = pData;
    }

    public final boolean isReady() {
        return mReady;
    }

    public final void setReady(boolean pReady) {
        mReady = pReady;
    }

}
