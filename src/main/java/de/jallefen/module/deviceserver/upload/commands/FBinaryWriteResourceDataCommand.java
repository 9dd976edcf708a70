package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * Binary command: write one packet of resource data at a position of the selected sector
 * (payload: position high, position low, data).
 */
public class FBinaryWriteResourceDataCommand extends FBinaryUploadCommand {

    private final int mPartLen;

    private final int mAbsPart;

    /**
     * @param pSession the device session
     * @param pPacket the packet data
     * @param pRelPos the position of the packet in the sector
     * @param pPartLen the packet length
     * @param pSecPart the number of the packet in the sector
     * @param pAbsPart the number of the packet in the resource
     * @param pReceiver the receiver of the answer
     */
    public FBinaryWriteResourceDataCommand(final FAbstractSession pSession,
                                           final byte[] pPacket,
                                           final int pRelPos,
                                           final int pPartLen,
                                           final int pSecPart,
                                           final int pAbsPart,
                                           final ICommandReceiver pReceiver) {

        super(pSession, WRITE_DATA, payload(pPacket, pRelPos, pPartLen), pReceiver);
        mPartLen = pPartLen;
        mAbsPart = pAbsPart;
    }

    private static byte[] payload(final byte[] pPacket, final int pRelPos, final int pPartLen) {

        final byte[] tPayload = new byte[pPartLen + 2];
        tPayload[0] = (byte) (pRelPos >> 8);
        tPayload[1] = (byte) pRelPos;
        System.arraycopy(pPacket, 0, tPayload, 2, pPartLen);
        return tPayload;
    }

    /**
     * @return the number of the packet in the resource
     */
    public int getAbsPart() {

        return mAbsPart;
    }

    /**
     * @return the packet length
     */
    public int getPartLen() {

        return mPartLen;
    }

    @Override
    public FUploadMessage getUploadMessage() {

        return new FUploadMessage(EUploadMessage.WRITE_DATA);
    }

    @Override
    public String getClassName() {

        return "FBinaryWriteResourceDataCommand";
    }
}
