/*
 * A timer task that, when it fires, reports the timeout to its session by passing only the
 * command's id. With a null session it does nothing.
 */
package de.jallefen.module.deviceserver.command2;

import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.util.TimerTask;

public class CommandTimeoutTask extends TimerTask {

    private final FAbstractSession mSession;
    private final Command mCommand;

    public CommandTimeoutTask(FAbstractSession pSession, Command pCmd) {
        mSession = pSession;
        mCommand = pCmd;
    }

    @Override
    public void run() {
        if (mSession != null) {
            mSession.commandTimeoutReceived(mCommand.getId());
        }
    }

}
