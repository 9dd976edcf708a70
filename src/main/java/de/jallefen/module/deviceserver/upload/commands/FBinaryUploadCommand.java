package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.FBinaryCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

/**
 * Base of the binary data mode commands of the upload. A frame is
 * <code>0xBA, length (1 byte, or 2 bytes with the high bit set), command, id, payload, 0xEA</code>
 * (start/stop bytes as in {@code SessionConfig}); length counts command, id and payload.
 * The device answers each frame with a <code>$&lt;...&gt; ... $SUCCESS|$ERROR $&lt;end:id&gt;</code> text block.
 */
public abstract class FBinaryUploadCommand extends FBinaryCommand implements IUploadCommand {

    /** Frame start byte. */
    public static final byte START = (byte) 0xBA;

    /** Frame stop byte. */
    public static final byte STOP = (byte) 0xEA;

    /** Command code: select sector. */
    public static final int SELECT_SECTOR = 0x01;

    /** Command code: erase sector. */
    public static final int ERASE_SECTOR = 0x02;

    /** Command code: write data into the selected sector. */
    public static final int WRITE_DATA = 0x03;

    /** Command code: check the CRC of a sector. */
    public static final int CHECK_CRC = 0x04;

    /** Command code: flush and leave the data mode. */
    public static final int EXIT_DATAMODE = 0x05;

    protected FBinaryUploadCommand(final FAbstractSession pSession,
                                   final int pCommand,
                                   final byte[] pPayload,
                                   final ICommandReceiver pReceiver) {

        super(pSession, frame(pCommand, pPayload), pReceiver);
    }

    private static byte[] frame(final int pCommand, final byte[] pPayload) {

        final int tLength = 2 + pPayload.length;
        final int tHead = tLength > 0x7F ? 3 : 2;
        final byte[] tFrame = new byte[tHead + tLength + 1];
        tFrame[0] = START;
        if (tHead == 3) {
            tFrame[1] = (byte) (0x80 | (tLength >> 8));
            tFrame[2] = (byte) tLength;
        } else {
            tFrame[1] = (byte) tLength;
        }
        tFrame[tHead] = (byte) pCommand;
        System.arraycopy(pPayload, 0, tFrame, tHead + 2, pPayload.length);
        tFrame[tFrame.length - 1] = STOP;
        return tFrame;
    }
}
