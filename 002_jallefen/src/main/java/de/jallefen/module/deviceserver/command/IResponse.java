package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.List;

/**
 * Result of a command as handed to its receiver. It holds the timeout and success flags, the
 * response lines and the raw transmission.
 */
public interface IResponse {

    /**
     * Returns whether the command timed out before any repsonse was received from the remote device
     *
     * @return True if the command timed out.
     */
    public boolean isTimeout();

    /**
     * Returns whether the command was delivered successfully to the remote device.
     *
     * @return Status of the transfer
     */
    public boolean isSuccess();

    /**
     * Can be null when the data was set to null.
     */
    public List<String> getResponseData();

    public void setResponseData(final List<String> pData);

    /**
     * Returns the response that was received from the device
     *
     * @return
     */
    public FCommandTransmission getResponseTransmission();

    /**
     * Sets the whole response
     *
     * @param pMsg
     */
    public void setResponseTransmission(final FCommandTransmission pMsg);

}
