package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.util.TimerTask;

/**
 * Timer task that reports its command's id to the session when it fires. With a null session it
 * does nothing.
 */
public class FTaskTimeout extends TimerTask {

    private final FAbstractSession mSession;
    private final ICommand mCommand;

    /**
     * Creates a new check task for the given session.
     *
     * @param pSession
     *            Device session
     */
    public FTaskTimeout(final FAbstractSession pSession, final ICommand pCmd) {
        this.mSession = pSession;
        this.mCommand = pCmd;
    }

    @Override
    public void run() {
        // Forward to running sessions
        if (this.mSession != null) {
            // Only the id is passed on, so the session has to look up the command itself.
            this.mSession.commandTimeoutReceived(this.mCommand.getId());
        }
    }
}
