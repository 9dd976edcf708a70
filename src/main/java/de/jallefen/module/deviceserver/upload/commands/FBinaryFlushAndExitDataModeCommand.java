package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * Binary command: flush the device's receive buffer with filler bytes (0xFF) and leave the data mode.
 */
public class FBinaryFlushAndExitDataModeCommand extends FBinaryUploadCommand {

    /**
     * @param pSession the device session
     * @param pFlushLength the number of filler bytes sent before the command frame
     * @param pReceiver the receiver of the answer
     */
    public FBinaryFlushAndExitDataModeCommand(final FAbstractSession pSession,
                                              final int pFlushLength,
                                              final ICommandReceiver pReceiver) {

        super(pSession, EXIT_DATAMODE, new byte[0], pReceiver);
        final byte[] tData = new byte[pFlushLength + mCommandData.length];
        java.util.Arrays.fill(tData, 0, pFlushLength, (byte) 0xFF);
        System.arraycopy(mCommandData, 0, tData, pFlushLength, mCommandData.length);
        mCommandData = tData;
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.DATAMODE_LEAVE);
    }

    @Override
    public String getClassName() {

        return "FBinaryFlushAndExitDataModeCommand";
    }
}
