package de.jallefen.module.deviceserver.history.command;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

/**
 * Sets all GPS history entries on the modem to 'read'.
 */
public class FStringGpsHistorySetReadAllCommand extends FPfalCommand {

    /**
     * Constructor
     *
     * @param pSession the session.
     * @param pReceiver the receiver.
     */
    public FStringGpsHistorySetReadAllCommand(FAbstractSession pSession, ICommandReceiver pReceiver) {
        
        // The ",all" argument is part of the fixed string, so every entry is targeted. There is no
        // per-entry variant here.
        super(pSession, "gps.history.setread,all", pReceiver);
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.command.FPfalCommand#getClassName()
     */
    @Override
    public String getClassName() {
        // A literal rather than getClass(), so subclasses report this name unless they override
        // it.
        return "FStringGpsHistorySetReadAllCommand";
    }
}
