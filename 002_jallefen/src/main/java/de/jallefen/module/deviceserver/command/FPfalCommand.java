/*
 * Builds a text command of the form $PFAL:ID<id>,<body> ending in CR LF and stores it as UTF-8
 * bytes. A leading $PFAL, or PFAL, on the input is dropped, matched without regard to case. For
 * example, id 5 and PFAL,Req.Status give $PFAL:ID5,Req.Status followed by CR LF.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.io.UnsupportedEncodingException;

public class FPfalCommand extends FAbstractCommand {

    String mCommandString;

    public FPfalCommand(final FAbstractSession pSession, final String pCommand, final ICommandReceiver pReceiver) {
        super(pSession, pReceiver);
        // Runs after the super constructor, so getId already returns the session-assigned id that
        // is written into the prefix.
        this.encode(pCommand);
    }

    private void encode(final String pCommand) {
        final StringBuilder tB = new StringBuilder(pCommand.length());
        tB.append("$PFAL:ID");
        tB.append(this.getId());
        tB.append(",");

        if (pCommand.toUpperCase().startsWith("$PFAL,")) {
            tB.append(pCommand.substring(6));
        } else if (pCommand.toUpperCase().startsWith("PFAL,")) {
            tB.append(pCommand.substring(5));
        } else {
            tB.append(pCommand);
        }

        // An input that already ends in CR LF keeps it, and none is added a second time.
        if (!pCommand.toUpperCase().endsWith("\r\n")) {
            tB.append("\r\n");
        }

        this.setCommandString(tB.toString());
    }

    protected void setCommandString(final String pCommand) {
        this.mCommandString = pCommand;
        try {
            this.mCommandData = pCommand.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException tException) {
            this.mLogger.error("failed to convert command to UTF-8", tException);
            // Only reached if the platform lacks UTF-8, which every Java platform must support; in
            // that case the default charset is used.
            this.mCommandData = pCommand.getBytes();
        }
    }

    @Override
    public String getCommandString() {
        return this.mCommandString;
    }

    @Override
    public String getClassName() {
        return "FPfalCommand";
    }

    @Override
    public String toString() {
        final StringBuilder tB = new StringBuilder(this.getClassName().length() + this.getCommandString().length() + 2);
        tB.append(this.getClassName());
        tB.append(": ");
        tB.append(this.getCommandString());
        return tB.toString();
    }
}
