/*
 * Builds the text command that makes the device discard its uploaded data, and reports it to
 * upload observers as the abort step.
 */
package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * SYS.RUpdate.Abort: the device discards the uploaded data.
 */
public class FStringAbortUploadCommand extends FPfalCommand implements IUploadCommand {

    /**
     * @param pSession the device session
     * @param pReceiver the receiver of the answer
     */
    public FStringAbortUploadCommand(final FAbstractSession pSession, final ICommandReceiver pReceiver) {

        // The command text has no parameters, unlike the data mode command, which appends the
        // channel tag.
        super(pSession, "SYS.RUpdate.Abort", pReceiver);
    }

    @Override
    public FUploadMessage getUploadMessage() {

        // Unlike the sector commands, this message carries no sector number.
        return new FUploadMessage(EUploadMessage.ABORT_UPDATE);
    }

    @Override
    public String getClassName() {

        // A fixed literal, so renaming the class does not change the reported name.
        return "FStringAbortUploadCommand";
    }
}
