package de.jallefen.module.deviceserver.history.command;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

/**
 * Read GPS history entry.
 *
 */
public class FStringGpsHistoryReadCommand extends FPfalCommand {

    /**
     * Constructor
     *
     * @param pSession the session.
     * @param pReceiver the receiver.
     */
    public FStringGpsHistoryReadCommand(FAbstractSession pSession, ICommandReceiver pReceiver) {
        // The command string is fixed, so callers only choose the session and the receiver.
        super(pSession, "gps.history.read", pReceiver);
    }
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.command.FPfalCommand#getClassName()
     */
    @Override
    public String getClassName() {
        // A literal rather than getClass(), so subclasses report this name unless they override
        // it.
        return "FStringGpsHistoryReadCommand";
    }
}
