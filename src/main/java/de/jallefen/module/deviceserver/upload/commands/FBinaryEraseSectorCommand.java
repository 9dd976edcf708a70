package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * Binary command: erase a sector.
 */
public class FBinaryEraseSectorCommand extends FBinaryUploadCommand {

    private final byte mSector;

    /**
     * @param pSession the device session
     * @param pSector the sector
     * @param pReceiver the receiver of the answer
     */
    public FBinaryEraseSectorCommand(final FAbstractSession pSession, final byte pSector, final ICommandReceiver pReceiver) {

        super(pSession, ERASE_SECTOR, new byte[] {pSector}, pReceiver);
        mSector = pSector;
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.SECTOR_ERASE, mSector);
    }

    @Override
    public String getClassName() {

        return "FBinaryEraseSectorCommand";
    }
}
