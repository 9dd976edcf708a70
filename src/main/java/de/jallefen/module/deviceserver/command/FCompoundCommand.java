/*
 * Collects commands in a first-in first-out queue through addCommand and empties it with reset.
 * Its own ICommand methods are stubs that return null, zero or false and ignore every value set on
 * them.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.util.LinkedList;
import java.util.Queue;

public class FCompoundCommand implements ICommand {
    protected FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /**
     * LinkedList keeps insertion order and has no capacity bound.
     */
    private final Queue<ICommand> mCmdQueue;

    public FCompoundCommand(final FAbstractSession pSession) {
        this.mCmdQueue = new LinkedList<ICommand>();
    }

    // ----- Methoden -----
    public void reset() {
        this.mCmdQueue.clear();
    }

    /**
     * offer on an unbounded LinkedList always succeeds and appends to the tail; null entries are
     * accepted too.
     */
    public void addCommand(final ICommand pCmd) {
        this.mCmdQueue.offer(pCmd);
    }

    @Override
    public String getCommandString() {
        return null;
    }

    @Override
    public Long getId() {
        // Has no id of its own, unlike FAbstractCommand, which takes one from the session.
        return null;
    }

    @Override
    public void setInteruptable(final boolean pIsInteruptable) {

    }

    @Override
    public boolean isInteruptable() {
        // Always false, whatever setInteruptable was given.
        return false;
    }

    @Override
    public void incrementRetry() {

    }

    @Override
    public void setRetries(final long pRetries) {

    }

    @Override
    public long getRetries() {
        return 0;
    }

    @Override
    public void setTimeout(final long pMillis) {

    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void setTimeSent(final long pTimestamp) {

    }

    @Override
    public long getTimeSent() {
        return 0;
    }

    @Override
    public long getTimeExpire() {
        // Zero expiry and zero timeout, since no send time or timeout is kept.
        return 0;
    }

    @Override
    public byte[] getCommandData() {
        return null;
    }

    @Override
    public ICommandReceiver getCommandReceiver() {
        return null;
    }

    @Override
    public void setResponse(final IResponse pResponse) {

    }

    @Override
    public IResponse getResponse() {
        return null;
    }

    @Override
    public FTaskTimeout getTimeoutTask() {
        return null;
    }

    @Override
    public void setTimeoutTask(final FTaskTimeout pTimeoutTask) {

    }

}
