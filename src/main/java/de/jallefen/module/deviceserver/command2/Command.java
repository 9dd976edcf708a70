/*
 * Describes one command: an id with a has-id check, an interruptible flag, a retry count, the send
 * time, timeout and expiry time, the raw bytes and a string form, the receiver to notify, and the
 * response and timeout task attached to it.
 */
package de.jallefen.module.deviceserver.command2;

import de.jallefen.module.deviceserver.command.FTaskTimeout;
import de.jallefen.module.deviceserver.command.IResponse;

public interface Command {

    long getId();

    void setId(long pId);

    boolean hasId();

    void setInteruptable(boolean pFlag);

    boolean isInteruptable();

    void incrementRetry();

    long getRetries();

    void setRetries(long pRetries);

    void setTimeSent(long pTimeSent);

    long getTimeSent();

    void setTimeout(long pTimeout);

    long getTimeout();

    long getTimeExpire();

    byte[] getCommandData();

    CommandReceiver getCommandReceiver();

    void setResponse(IResponse pResponse);

    IResponse getResponse();

    FTaskTimeout getTimeoutTask();

    void setTimeoutTask(FTaskTimeout pTaskTimeout);

    String getCommandString();

}
