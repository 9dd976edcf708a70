package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * SYS.RUpdate.Finish: the device checks and installs the uploaded resource.
 */
public class FStringFinishUploadCommand extends FPfalCommand implements IUploadCommand {

    /**
     * @param pSession the device session
     * @param pReceiver the receiver of the answer
     */
    public FStringFinishUploadCommand(final FAbstractSession pSession, final ICommandReceiver pReceiver) {

        super(pSession, "SYS.RUpdate.Finish", pReceiver);
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.FINISH_UPDATE);
    }

    @Override
    public String getClassName() {

        return "FStringFinishUploadCommand";
    }
}
