/*
 * Sends a caller's text unchanged apart from a trailing CR LF added when missing, stored as UTF-8
 * bytes. Unlike FPfalCommand it adds no id prefix; for example, AT becomes AT followed by CR LF.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.io.UnsupportedEncodingException;

public class FRawCommand extends FAbstractCommand {

    public FRawCommand(final FAbstractSession pSession, final String pCommand, final ICommandReceiver pReceiver) {
        super(pSession, pReceiver);
        this.setCommand(pCommand);
    }

    protected void setCommand(final String pCommand) {
        final StringBuilder tCommand = new StringBuilder(pCommand);

        if (!pCommand.toUpperCase().endsWith("\r\n")) {
            tCommand.append("\r\n");
        }

        try {
            this.mCommandData = tCommand.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException tException) {
            this.mLogger.error("failed to convert command to UTF-8", tException);
            this.mCommandData = tCommand.toString().getBytes();
        }
    }

    @Override
    public String getCommandString() {
        // Rebuilt from the stored bytes with the platform default charset on each call, so the
        // result includes the trailing CR LF.
        return new String(this.mCommandData);
    }

    @Override
    public String getClassName() {
        return "FRawCommand";
    }

    @Override
    public String toString() {
        // Capacity is only a starting size; the extra 2 covers the colon and space.
        final StringBuilder tB = new StringBuilder(this.getClassName().length() + this.getCommandString().length() + 2);
        tB.append(this.getClassName());
        tB.append(": ");
        tB.append(this.getCommandString());
        return tB.toString();
    }

}
