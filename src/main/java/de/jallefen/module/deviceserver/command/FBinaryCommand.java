/*
 * Wraps a caller-supplied binary frame and writes the command id, reduced to one byte, into its
 * answer field; the frame array itself is stored, not copied.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.session.FAbstractSession;

public class FBinaryCommand extends FAbstractCommand {

    public FBinaryCommand(final FAbstractSession pSession, final ICommandReceiver pReceiver) {
        super(pSession, pReceiver);
    }

    public FBinaryCommand(final FAbstractSession pSession, final byte[] pCommand, final ICommandReceiver pReceiver) {
        this(pSession, pReceiver);
        this.encode(pCommand);
    }

    protected void encode(final byte[] pCommand) {
        // A set high bit in byte 1 widens the field before the command byte by one, and a set high
        // bit at tCmdPos does the same for the answer position. For example, pCommand[1]=0x85 and
        // pCommand[3]=0x10 give tCmdPos 3 and tAnsPos 4, and the array must reach that index.
        int tCmdPos = (pCommand[1] & 0x80) == 0x80 ? 3 : 2;
        final int tAnsPos = (pCommand[tCmdPos] & 0x80) == 0x80 ? tCmdPos + 2 : tCmdPos + 1;
        pCommand[tAnsPos] = (byte) (((long) (this.getId() + 256)) & 0xffL);
        this.mCommandData = pCommand;
    }

    @Override
    protected void setId(final Long pId) {
        // Masking keeps only the low byte, so 300 becomes 44 and -1 becomes 255.
        super.setId(((long) (pId + 256)) & 0xffL);
    }

    @Override
    public String getCommandString() {
        return null;
    }

    @Override
    public String getClassName() {
        return "FBinaryCommand";
    }

    @Override
    public String toString() {
        final StringBuilder tB = new StringBuilder(this.getClassName().length() + 7);
        tB.append(this.getClassName());
        tB.append(" ID:");
        tB.append(this.getId());
        tB.append(" ");
        return tB.toString();
    }
}
