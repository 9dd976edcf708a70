package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * SYS.RUpdate.Datamode: switches the device into the binary data mode.
 */
public class FStringEnterDataModeCommand extends FPfalCommand implements IUploadCommand {

    /**
     * @param pSession the device session
     * @param pMode the transmission mode (its tag names the channel)
     * @param pReceiver the receiver of the answer
     */
    public FStringEnterDataModeCommand(final FAbstractSession pSession, final ETransmissionMode pMode, final ICommandReceiver pReceiver) {

        super(pSession, "SYS.RUpdate.Datamode," + pMode.getTag(), pReceiver);
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.DATAMODE_ENTER);
    }

    @Override
    public String getClassName() {

        return "FStringEnterDataModeCommand";
    }
}
