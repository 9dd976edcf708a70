/*
 * Builds PFAL text commands from a command line and the command id. encode writes "$PFAL:ID", the
 * id and a comma. It removes a leading "$PFAL," or "PFAL," (matched case-insensitively), appends
 * CRLF if the command lacks it, and stores both the text and its UTF-8 bytes as the command data.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.io.UnsupportedEncodingException;

/**
 * This class represents all PFAL commands.
 */
public class FPfalCommand extends FAbstractCommand {

	private String						mCommandString;

	/**
	 * Leaves the command string unset; callers must supply it through setCommandString.
	 */
	public FPfalCommand (FAbstractSession pSession, ICommandReceiver pReceiver) {
		super( pSession, pReceiver );
	}

	public FPfalCommand (FAbstractSession pSession, String pCommand, ICommandReceiver pReceiver) {
		this( pSession, pReceiver );
		this.encode( pCommand );
	}

	private void encode (String pCommand) {
		StringBuilder tB = new StringBuilder(pCommand.length());
		tB.append("$PFAL:ID");
		tB.append(getId());
		tB.append(",");
		// Example with id 7: "$pfal,Sys.Version" becomes "$PFAL:ID7,Sys.Version\r\n", and plain
		// "Sys.Version" gives the same result.
		if (pCommand.toUpperCase().startsWith("$PFAL,")) {
			tB.append(pCommand.substring(6));
		} else {
			if (pCommand.toUpperCase().startsWith("PFAL,")) {
				tB.append(pCommand.substring(5));
			} else {
				tB.append(pCommand);
			}
		}
		if (!pCommand.toUpperCase().endsWith("\r\n")) {
			tB.append("\r\n");
		}
		this.setCommandString(tB.toString());
	}

	protected void setCommandString (String pCommand) {
		this.mCommandString = pCommand;
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback to the platform
			// default encoding is not expected to run.
			mCommandData = pCommand.getBytes("UTF-8");
		} catch (UnsupportedEncodingException tX) {
			mLogger.error("failed to convert command to UTF-8", tX);
			mCommandData = pCommand.getBytes();

		}
	}

	@Override
	public String getCommandString () {
		return this.mCommandString;
	}

	@Override
	public String getClassName () {
		return "FPfalCommand";
	}

	@Override
	public String toString () {
		StringBuilder tB = new StringBuilder(getClassName().length() + this.getCommandString().length() + 2);
		tB.append(this.getClassName());
		tB.append(": ");
		// CR and LF are removed so the command logs on one line.
		tB.append(this.getCommandString().replaceAll("(\\r|\\n)", ""));
		return tB.toString();
	}
}
