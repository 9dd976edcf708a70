/*
 * Reassembles a framed answer from a line-oriented stream and hands each finished transmission to
 * the link session. A line of the form "$<...>" opens a new transmission, and the following lines
 * are appended as content. A "$<end:ID>" line closes the transmission, and its ID is stored as the
 * command id. The in-progress flag and the current transmission are state shared across calls, so
 * the calls must come in stream order.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.project.workbench.util.transmissions.FWorkbenchCommandTransmission;

public class FCommandReceiver {

	private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	private FCommandTransmission mTransmission;

	private final FLinkSession mSession;

	private boolean mMessageInProgress;

	public FCommandReceiver(FLinkSession pSession) {
		this.mSession = pSession;
		this.mMessageInProgress = false;
	}

	public void receive(final String pString) {

		// frames are compared in lower case
		String tLine = pString.toLowerCase();

		final String END_FRAME_START = "$<end:";
		// Trailing CRLF is removed before the frame checks, because an end frame such as
		// "$<end:42>\r\n" would otherwise fail endsWith(">").
		if (tLine.endsWith("\r\n")) {
			tLine = tLine.substring(0, tLine.length() - 2);
		}
		// The end frame counts only while a message is open. Without one, "$<end:42>" falls
		// through to the next branch and opens a new transmission.
		if (tLine.startsWith(END_FRAME_START) && tLine.endsWith(">") && this.mMessageInProgress) {

			try {
				this.mTransmission.setCommandId(Long.parseLong(tLine.substring(END_FRAME_START.length(),
						tLine.length() - 1)));

				this.mSession.commandAnswerReceived(this.mTransmission);
			} catch (final NumberFormatException e) {
				this.mLogger.error("The end frame [" + tLine + "] seems to have a wrong id!", e);
			} finally {
				// The flag is reset even when the id fails to parse, so a broken end frame
				// discards the message instead of merging it with the next one.
				this.mMessageInProgress = false;
			}
		} else if (tLine.startsWith("$<") && tLine.endsWith(">")) {
			// Any opening frame replaces the current transmission, so content collected without an
			// end frame is dropped.
			this.mTransmission = new FWorkbenchCommandTransmission();
			this.mMessageInProgress = true;
		} else if (this.mMessageInProgress) {
			// Content lines keep their original case, because the lowered copy is used only for
			// frame matching.
			this.mTransmission.addContentData(pString.endsWith("\r\n") ? pString.substring(0, pString.length() - 2) : pString);
		}
	}
}
