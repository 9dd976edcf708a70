/*
 * Assembles framed answers from a stream of lines. A "$<...>" line opens a new transmission and
 * later lines become its content. A "$<end:N>" line sets id N and hands the transmission to the
 * session.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.project.workbench.util.transmissions.FWorkbenchCommandTransmission;

public class FCommandReceiver {

    private final FLinkSession mSession;
    private final FLogger mLogger;
    private FCommandTransmission mTransmission;
    private boolean mMessageInProgress;

    public FCommandReceiver(final FLinkSession pSession) {
        mLogger = FLoggerFactory.getLogger(getClass());
        mSession = pSession;
        mMessageInProgress = false;
    }

    public void receive(final String pString) {
        String tLine = pString;
        if (tLine.endsWith("\r\n")) {
            tLine = tLine.substring(0, tLine.length() - 2);
        }
        // The prefix check ignores case, so "$<END:42>\r\n" loses its CRLF and substring(6,
        // length-1) yields "42". An end frame with no message in progress falls to the next branch
        // and opens a transmission.
        if (tLine.toLowerCase().startsWith("$<end:") && tLine.endsWith(">") && mMessageInProgress) {
            try {
                mTransmission.setCommandId(Long.parseLong(tLine.substring(6, tLine.length() - 1)));
                mSession.commandAnswerReceived(mTransmission);
            } catch (NumberFormatException tExc) {
                mLogger.error("The end frame [" + tLine + "] seems to have a wrong id!", tExc);
            } finally {
                mMessageInProgress = false;
            }
        } else if (tLine.startsWith("$<") && tLine.endsWith(">")) {
            mTransmission = new FWorkbenchCommandTransmission();
            mMessageInProgress = true;
        } else {
            // Lines outside a frame are ignored.
            if (mMessageInProgress) {
                mTransmission.addContentData(tLine);
            }
        }
    }
}
