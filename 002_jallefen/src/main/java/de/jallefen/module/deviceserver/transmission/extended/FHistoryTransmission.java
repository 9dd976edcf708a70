/*
 * Groups any number of history parts under one command transmission. createTransmissionPart gets
 * each part from the injected factory, appends it in creation order and returns it so the caller
 * can fill it in. The factory setter has to run first.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;

public class FHistoryTransmission extends FCommandTransmission {

    private ObjectFactory<FHistoryTransmissionPart> mHistoryTransmissionPartFactory;

    private List<FHistoryTransmissionPart>          mTransmissionParts = new ArrayList<FHistoryTransmissionPart>();

    protected FHistoryTransmission() {
    }

    public FHistoryTransmissionPart createTransmissionPart() {
        FHistoryTransmissionPart tHistoryTransmissionPart = mHistoryTransmissionPartFactory.getObject();
        mTransmissionParts.add(tHistoryTransmissionPart);
        return tHistoryTransmissionPart;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in this object.
     */
    public List<FHistoryTransmissionPart> getTransmissionParts() {
        return mTransmissionParts;
    }

    @Override
    public String toString() {
        StringBuilder tStringBuilder = new StringBuilder();
        tStringBuilder.append(super.toString());
        tStringBuilder.append("Transmission parts: ");
        tStringBuilder.append(mTransmissionParts.size());
        tStringBuilder.append("\n");
        return tStringBuilder.toString();
    }

    public final void setHistoryTransmissionPartFactory(ObjectFactory<FHistoryTransmissionPart> pHistoryTransmissionPartFactory) {
        mHistoryTransmissionPartFactory = pHistoryTransmissionPartFactory;
    }

}
