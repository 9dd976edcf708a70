package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * SYS.RUpdate.State: asks for a pending update (the device answers $SUCCESS if one is pending, $ERROR if not).
 */
public class FStringRequestUpdateStateCommand extends FPfalCommand implements IUploadCommand {

    /**
     * @param pSession the device session
     * @param pReceiver the receiver of the answer
     */
    public FStringRequestUpdateStateCommand(final FAbstractSession pSession, final ICommandReceiver pReceiver) {

        super(pSession, "SYS.RUpdate.State", pReceiver);
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.PREPARATION);
    }

    @Override
    public String getClassName() {

        return "FStringRequestUpdateStateCommand";
    }
}
