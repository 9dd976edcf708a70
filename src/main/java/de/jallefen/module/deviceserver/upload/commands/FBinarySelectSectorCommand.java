package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * Binary command: select the sector that the following writes go to.
 */
public class FBinarySelectSectorCommand extends FBinaryUploadCommand {

    private final byte mSector;

    /**
     * @param pSession the device session
     * @param pSector the sector
     * @param pReceiver the receiver of the answer
     */
    public FBinarySelectSectorCommand(final FAbstractSession pSession, final byte pSector, final ICommandReceiver pReceiver) {

        super(pSession, SELECT_SECTOR, new byte[] {pSector}, pReceiver);
        mSector = pSector;
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.SECTOR_SELECT, mSector);
    }

    @Override
    public String getClassName() {

        return "FBinarySelectSectorCommand";
    }
}
