package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.Collections;
import java.util.List;

/**
 * Response for one command. Success is derived from the response lines in setResponseData, not
 * passed in by its callers.
 */
public class FResponse implements IResponse {

    private boolean mSuccess;
    private boolean mTimeout;
    private List<String> mResponseData;
    private FCommandTransmission mResponseMessage;

    /**
     * Returns whether the command was delivered successfully to the remote device.
     *
     * @return Status of the transfer
     */
    @Override
    public boolean isSuccess() {
        return this.mSuccess;
    }

    /**
     * Sets the transfer to successfull or not
     *
     * @param pSuccess
     *            Transfer successfull
     */
    public final synchronized void setSuccess(final boolean pSuccess) {
        this.mSuccess = pSuccess;
    }

    /**
     * Returns whether the command timed out before any repsonse was received from the remote device
     *
     * @return True if the command timed out.
     */
    @Override
    public boolean isTimeout() {
        return this.mTimeout;
    }

    /**
     * Sets the command timed out or not
     *
     * @param pTimeout
     *            Transfer timed out
     */
    public final synchronized void setTimeout(final boolean pTimeout) {
        this.mTimeout = pTimeout;
    }

    @Override
    public List<String> getResponseData() {
        return this.mResponseData;
    }

    @Override
    public void setResponseData(final List<String> pData) {
        // The caller's list is kept as a synchronized view. A null list stays null.
        this.mResponseData = pData != null ? Collections.synchronizedList(pData) : null;
        // Success means the last line contains "SUCCESS" in any letter case. A null or empty list
        // gives false. For example, ["$OK", "$SUCCESS"] gives true and ["$SUCCESS", "$ERR"] gives
        // false.
        this.setSuccess(this.mResponseData != null && this.mResponseData.size() != 0
                ? this.mResponseData.get(this.mResponseData.size() - 1).toUpperCase().contains("SUCCESS") : false);
    }

    @Override
    public synchronized FCommandTransmission getResponseTransmission() {
        return this.mResponseMessage;
    }

    /**
     * Sets the raw response that was received from the device
     *
     * @param pMsg
     */
    @Override
    public synchronized void setResponseTransmission(final FCommandTransmission pMsg) {
        this.mResponseMessage = pMsg;
    }
}
