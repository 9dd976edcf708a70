/*
 * Carries the outcome of a command sent by FTransmitter. The result code is fixed at construction.
 * Alongside it may come the text lines of the answer, plus the answering FCommandTransmission and
 * its raw byte content, which are set afterwards.
 */
package de.jallefen.module.deviceserver.command.transmitter;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.List;

public class FTransmissionResponse
{
    private final ETransmissionResult   mResult;
    /**
     * This stays null when the object is built with the one-argument constructor, as FTransmitter
     * does for TIMEOUT, ABORT, BROKEN and failed sends.
     */
    private List<String>                mResponse;
    private FCommandTransmission        mResponseTransmission;
    private List<byte[]>                mRawResponse;

    public FTransmissionResponse(ETransmissionResult pResult)
    {
        mResult = pResult;
        mResponse = null;
    }

    public FTransmissionResponse(ETransmissionResult pResult, List<String> pResponse)
    {
        this(pResult);
        mResponse = pResponse;
    }

    public final synchronized ETransmissionResult getResult()
    {
        return mResult;
    }

    public final synchronized List<String> getResponse()
    {
        return mResponse;
    }

    /**
     * In the shown code, only sendAndWait sets this and the raw response, and only for a SUCCESS
     * result.
     */
    public FCommandTransmission getResponseTransmission()
    {
        return mResponseTransmission;
    }

    public void setResponseTransmission(FCommandTransmission pResponseTransmission)
    {
        mResponseTransmission = pResponseTransmission;
    }

    public List<byte[]> getRawResponse()
    {
        return mRawResponse;
    }

    public void setRawResponse(List<byte[]> pRawResponse)
    {
        mRawResponse = pRawResponse;
    }
}
