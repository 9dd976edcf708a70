package de.jallefen.module.deviceserver.command;

/**
 * Command sent to a device. In FAbstractCommand, getTimeExpire equals getTimeSent plus getTimeout.
 * FCompoundCommand returns null or 0 for most values, so callers must cope with a null id, null
 * data and a null response.
 */
public interface ICommand {

    /**
     * @return the mId
     */
    public Long getId();

    /**
     * @param pIsInteruptable
     */
    public void setInteruptable(final boolean pIsInteruptable);

    /**
     * @return the mIsInteruptable
     */
    public boolean isInteruptable();

    /**
     * Increments the retry counter
     */
    public void incrementRetry();

    /**
     * @param pRetries
     *            the retries
     */
    public void setRetries(long pRetries);

    /**
     * @return the retries
     */
    public long getRetries();

    /**
     * @param pTimestamp
     *            the time the command was sent
     */
    public void setTimeSent(long pTimestamp);

    /**
     * @return the mTimeSent
     */
    public long getTimeSent();

    /**
     * @param pMillis
     *            the timeout
     */
    public void setTimeout(long pMillis);

    /**
     * @return the timeout
     */
    public long getTimeout();

    /**
     * @return the timestamp when the command will timeout
     */
    public long getTimeExpire();

    /**
     * @return the command
     */
    public byte[] getCommandData();

    /**
     * @return the receiver
     */
    public ICommandReceiver getCommandReceiver();

    /**
     * @param pResponse
     *            the response
     */
    public void setResponse(IResponse pResponse);

    /**
     * @return the response
     */
    public IResponse getResponse();

    /**
     * @return the mTimeoutTask
     */
    public FTaskTimeout getTimeoutTask();

    /**
     * @param pTimeoutTask
     *            to set
     */
    public void setTimeoutTask(FTaskTimeout pTimeoutTask);

    /**
     * @return the command as string
     */
    public String getCommandString();
}
