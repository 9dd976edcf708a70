/*
 * A command transmission holding one trip data object, which is transient and so is skipped by
 * Java serialization and, by default, by Gson.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;

public class FTripTransmission extends FCommandTransmission {

    private transient FTripData mTripData = null;

    protected FTripTransmission() {
    }

    /**
     * Each call replaces any earlier trip data with a new FTripData and returns it.
     */
    public final FTripData createTripData() {
        this.setTripData(new FTripData());
        return this.getTripData();
    }

    public final FTripData getTripData() {
        return mTripData;
    }

    public final void setTripData(FTripData pTripData) {
        mTripData = pTripData;
    }

}
