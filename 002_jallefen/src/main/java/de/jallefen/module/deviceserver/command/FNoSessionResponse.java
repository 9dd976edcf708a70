/*
 * Fixed failure response for a device without a server session. It never reports timeout or
 * success, its data is a one-line message, its transmission is always null, and both setters
 * discard their input.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.ArrayList;
import java.util.List;

public class FNoSessionResponse implements IResponse {

    private List<String> mResponseData;

    public FNoSessionResponse() {
        this.mResponseData = new ArrayList<String>();
        this.mResponseData.add("no server session found for device");
    }

    @Override
    public boolean isTimeout() {
        return false;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public List<String> getResponseData() {
        return this.mResponseData;
    }

    /**
     * Ignores the given list, so the fixed message always remains.
     */
    @Override
    public void setResponseData(final List<String> pData) {

    }

    @Override
    public FCommandTransmission getResponseTransmission() {
        return null;
    }

    @Override
    public void setResponseTransmission(final FCommandTransmission pMsg) {

    }

}
