package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * Binary command: ask the CRC-16 of the first bytes of a sector; the device answers the CRC as hex in its first answer line.
 */
public class FBinaryCheckCrcCommand extends FBinaryUploadCommand {

    private final byte mSector;

    /**
     * @param pSession the device session
     * @param pSector the sector
     * @param pLength the sector length
     * @param pReceiver the receiver of the answer
     */
    public FBinaryCheckCrcCommand(final FAbstractSession pSession, final byte pSector, final int pLength, final ICommandReceiver pReceiver) {

        super(pSession, CHECK_CRC, new byte[] {pSector, (byte) (pLength >> 8), (byte) pLength}, pReceiver);
        mSector = pSector;
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.SECTOR_CHECK, mSector);
    }

    @Override
    public String getClassName() {

        return "FBinaryCheckCrcCommand";
    }
}
