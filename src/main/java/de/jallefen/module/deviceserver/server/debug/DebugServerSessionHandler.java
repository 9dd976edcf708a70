/*
 * Runs the text debug console. Each received message is lowercased and matched by prefix against
 * the debug.help, debug.list, debug.attach and debug.detach commands; any other input is forwarded
 * unchanged to the device sessions attached to this console. Attachments live in the
 * DebugSessionManager singleton, pairing a device session key with a console session, while the
 * device sessions themselves come from FServerSessionManager. Replies end with a > prompt, and the
 * idle timeout, adjustable over JMX, is applied when a console opens.
 */
package de.jallefen.module.deviceserver.server.debug;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Spring exports the handler as a JMX MBean under this object name, which makes idleTime readable
 * and writable at runtime.
 */
@ManagedResource(objectName = "FDebugServer:name=Debug sessionhandler",
                description = "Acme Debug SessionHandler")
public class DebugServerSessionHandler extends IoHandlerAdapter {

    FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /**
     * Line ending appended to every line of the command replies; showHelpScreen uses the platform
     * separator instead.
     */
    private static String CRLF = "\r\n"; // "\r\n"

    /**
     * Reader idle timeout in seconds, 3600 being one hour; zero disables closing on idle.
     */
    private int mIdleTime = 3600;  // idle time in seconds


    @ManagedAttribute(description = "Maximum idle time of a session before it will be closed")
    public void setIdleTime(int time) {

        // Negative values are rejected before logging or storing, so mIdleTime never goes below
        // zero.
        if (time < 0) {

            throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
        }

        mLogger.debug("Debug session idle time changed to {} seconds.", time);
        mIdleTime = time;
    }

    @ManagedAttribute(description = "Maximum idle time of a session")
    public int getIdleTime() {

        return mIdleTime;
    }

    //
    // Public methods (IoHandlerAdapter)

    @Override
    public void sessionClosed(final IoSession pSession) throws Exception {

        //
        // remove debug session from debug list

        DebugSessionManager.getInstance().removeDebugSession(pSession);
        if (pSession.getAttachment() != null) {

            ((IoSession)pSession.getAttachment()).setAttachment(null);
            ((IoSession)pSession.getAttachment()).close(true);
            pSession.setAttachment(null);
        }

        super.sessionClosed(pSession);
        mLogger.debug("Debug session closed");
    }

    @Override
    public void sessionCreated(final IoSession pSession) throws Exception {

        super.sessionCreated(pSession);
        // Each new session gets its own SessionConfig under the CONFIG attribute, set before the
        // session is opened.
        pSession.setAttribute("CONFIG", new SessionConfig());
        mLogger.debug("Debug session created");
    }

    @Override
    public void sessionOpened(final IoSession pSession) throws Exception {

        // The idle time is copied into the session config only here, so a later JMX change affects
        // the timer of sessions opened afterwards; already open sessions keep theirs.
        pSession.getConfig().setIdleTime(IdleStatus.READER_IDLE, mIdleTime);
        super.sessionOpened(pSession);

        mLogger.debug("Debug session opened");

        //
        // send welcome message

        pSession.write(IoBuffer.wrap("Welcome on the Acme Tracking system.\r\n".getBytes()));
        pSession.write(IoBuffer.wrap("Debug console successfully established.\r\n\r\n".getBytes()));
        // The prompt has no line ending, so the typed command follows it on the same line.
        pSession.write(IoBuffer.wrap(">".getBytes()));
    }

    @Override
    public void exceptionCaught(final IoSession pSession, final Throwable pCause) throws Exception {

        pCause.printStackTrace();
        // close(true) closes at once without waiting for pending writes.
        pSession.close(true);
        mLogger.debug("Debug session raised exception: {}", pCause);
    }

    @Override
    public void sessionIdle(final IoSession pSession, final IdleStatus pStatus) throws Exception {

        // Writer or both-idle events never close the console; mIdleTime is read at event time, so
        // setting it to zero also stops closing for consoles already open.
        if ((pStatus == IdleStatus.READER_IDLE) && (mIdleTime != 0)) {

            pSession.close(true);
            mLogger.debug("Debug session closed through session timeout");
        }

        super.sessionIdle(pSession, pStatus);
    }

    @Override
    public void messageSent(final IoSession pSession, final Object pMsg) throws Exception {

        super.messageSent(pSession, pMsg);
        mLogger.debug("Message sent to debug session");
    }

    @Override
    public void messageReceived(final IoSession pSession, final Object pMsg) throws Exception {

        // Expects a byte[] such as DebugDecoder writes; any other message type throws
        // ClassCastException, which exceptionCaught answers by closing the session.
        byte[] tData = (byte[]) pMsg;

        //
        // convert byte content to ascii string

        String tMsg = new String(tData, "US-ASCII").toLowerCase();

        mLogger.debug("Incoming debug message: {}", tMsg);

        //
        // check for input

        if (tMsg.startsWith("debug.help list")) {

            // The specific help topics are tested before plain debug.help, which as a prefix would
            // otherwise catch them all.
            StringBuilder tBuffer = new StringBuilder();
            tBuffer.append("List all entries of for requested ressource." + CRLF);
            tBuffer.append("Usage: debug.list [OPTIONS]" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append("Options" + CRLF);
            tBuffer.append("  imei            lists all connected devices" + CRLF);
            tBuffer.append("  attached        lists all attached devices" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append(">");

            // Replies are written as Strings and rely on an encoder such as DebugEncoder to turn
            // them into bytes.
            pSession.write(tBuffer.toString());

        } else if (tMsg.startsWith("debug.help attach")) {

            StringBuilder tBuffer = new StringBuilder();
            tBuffer.append("Attach the current view to a given device session." + CRLF);
            tBuffer.append("Usage: debug.attach [OPTIONS]" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append("Options" + CRLF);
            tBuffer.append("  [imei]" + CRLF);
            tBuffer.append("  all" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append(">");

            pSession.write(tBuffer.toString());

        } else if (tMsg.startsWith("debug.help detach")) {

            StringBuilder tBuffer = new StringBuilder();
            tBuffer.append("Detach the current view from a given device session." + CRLF);
            tBuffer.append("Usage: debug.detach [OPTIONS]" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append("Options" + CRLF);
            tBuffer.append("  [imei]" + CRLF);
            tBuffer.append("  all" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append(">");

            pSession.write(tBuffer.toString());

        } else if (tMsg.startsWith("debug.help")) {

            StringBuilder tBuffer = new StringBuilder();
            tBuffer.append("Show all available help commands." + CRLF);
            tBuffer.append("Usage: debug.help [COMMAND]" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append("Commands" + CRLF);
            tBuffer.append("  list" + CRLF);
            tBuffer.append("  attach" + CRLF);
            tBuffer.append("  detach" + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append(">");

            pSession.write(tBuffer.toString());

        } else if (tMsg.startsWith("debug.list")) {

            StringBuilder tBuffer = new StringBuilder();
            FServerSessionManager tManager = FServerSessionManager.getInstance();
            // Sessions are only listed when there are any; the summary count below is written in
            // both cases.
            if (tManager.getSessionCount() != 0) {

                int tCnt = 1;
                for (FAbstractServerSession tSession : tManager.getServerSessions()) {

                    Long tSessionKey = tSession.getSessionKey();
                    // A session without a key still takes a number, so with keys 7, none and 9 the
                    // lines read 1: 7, 2: unknown session found, 3: 9.
                    if (tSessionKey == null) {

                        tBuffer.append("    " + (tCnt++) + ": ");
                        tBuffer.append("unknown session found" + CRLF);
                        continue;
                    }

                    //
                    // check if device session is also attached except this

                    tBuffer.append(DebugSessionManager.getInstance().isDebugSession(tSessionKey, pSession) ? " *  " : "    ");
                    tBuffer.append((tCnt++) + ": ");
                    tBuffer.append(tSessionKey);
                    tBuffer.append(CRLF);
                }
            }

            //
            // append summary

            tBuffer.append(tManager.getSessionCount() + " connected device(s) found." + CRLF);
            tBuffer.append(CRLF);
            tBuffer.append(">");

            pSession.write(tBuffer.toString());

        } else if (tMsg.startsWith("debug.attach ")) {

            FServerSessionManager tManager = FServerSessionManager.getInstance();
            StringBuilder tBuffer = new StringBuilder();
            // With no connected devices the argument is not parsed at all.
            if (tManager.getSessionCount() == 0) {

                tBuffer.append("0 connected device(s) found." + CRLF);
                tBuffer.append(CRLF);
                tBuffer.append(">");

                pSession.write(tBuffer.toString());

            } else {

                // The argument lies between the prefix and the first CRLF: debug.attach 42
                // followed by CRLF gives tStart 13 and the argument 42. Without a CRLF indexOf
                // returns -1 and substring throws.
                int tStart = "debug.attach ".length();
                int tStop = tMsg.indexOf("\r\n", tStart);
                tMsg = tMsg.substring(tStart, tStop);

                // Any argument beginning with all, such as alls, attaches every device session.
                if (tMsg.startsWith("all")) {

                    for (FAbstractServerSession tSession : tManager.getServerSessions()) {

                        tBuffer.append(" *  ");
                        Long tSessionKey = tSession.getSessionKey();
                        if (tSessionKey == null) {

                            tBuffer.append("unknown session");
                            continue;
                        }

                        tBuffer.append(tSessionKey);
                        // Only sessions with a key are registered; keyless ones are skipped after
                        // their unknown session note.
                        DebugSessionManager.getInstance().addDebugSession(tSessionKey, pSession);
                        tBuffer.append(" attached" + CRLF);
                    }

                    tBuffer.append(CRLF);
                    tBuffer.append(">");

                    pSession.write(tBuffer.toString());

                } else {

                    // Drops an asterisk with everything after it and any newline, so 42* becomes
                    // 42, while a trailing space survives and then matches no key.
                    String tNumber = tMsg.replaceAll("\\*.*|\\n", "");

                    boolean tMatch = false;
                    for (FAbstractServerSession tSession : tManager.getServerSessions()) {

                        Long tSessionKey = tSession.getSessionKey();
                        // Keys are compared as decimal text, and every session with an equal key
                        // is attached, not just the first.
                        if ((tSessionKey != null) && (tSessionKey.toString().equals(tNumber))) {

                            DebugSessionManager.getInstance().addDebugSession(tSessionKey, pSession);
                            tBuffer.append(" *  ");
                            tBuffer.append(tSessionKey);
                            tBuffer.append(" attached" + CRLF);

                            tMatch = true;
                        }
                    }

                    // Without any match nothing is registered and only this notice is returned.
                    if (!tMatch) tBuffer.append("No matching device session(s) found." + CRLF);
                    tBuffer.append(CRLF);
                    tBuffer.append(">");

                    pSession.write(tBuffer.toString());
                }
            }

        } else if (tMsg.startsWith("debug.detach ")) {

            // Parsed like the attach argument, with the same 13-character prefix length and the
            // same CRLF requirement.
            int tStart = "debug.detach ".length();
            int tStop = tMsg.indexOf("\r\n", tStart);
            tMsg = tMsg.substring(tStart, tStop);

            if (tMsg.startsWith("all")) {

                // Drops every attachment of this console, the same call that sessionClosed makes.
                DebugSessionManager.getInstance().removeDebugSession(pSession);

                StringBuilder tBuffer = new StringBuilder();
                tBuffer.append("All connected device(s) detached from current debug session." + CRLF);
                tBuffer.append(CRLF);
                tBuffer.append(">");

                pSession.write(tBuffer.toString());

            } else {

                String tNumber = tMsg.replaceAll("\\*.*|\\n", "");

                boolean tMatch = false;
                // Only devices attached to this console are searched, so detaching a key that
                // another console watches leaves that attachment in place.
                for (Long tId : DebugSessionManager.getInstance().getDeviceSessions(pSession)) {

                    if (tId.toString().equals(tNumber)) {

                        DebugSessionManager.getInstance().removeDebugSession(tId, pSession);
                        tMatch = true;
                    }
                }

                StringBuilder tBuffer = new StringBuilder();
                if (tMatch) {

                    tBuffer.append(" *  " + tNumber + " detached" + CRLF);
                } else {

                    tBuffer.append("No matching device session(s) found." + CRLF);
                }

                tBuffer.append(CRLF);
                tBuffer.append(">");

                pSession.write(tBuffer.toString());
            }

        } else if (tMsg.startsWith("debug")) {

            // Reached by any other input starting with debug, including debug.attach or
            // debug.detach without the trailing space.
            showHelpScreen(pSession);
        } else {

            //
            // forward raw input to all attached device sessions

            FServerSessionManager tManager = FServerSessionManager.getInstance();
            // Non-command input goes to each device attached to this console as the original
            // bytes, not the lowercased text; devices whose server session can no longer be found
            // are skipped.
            for (Long tId : DebugSessionManager.getInstance().getDeviceSessions(pSession)) {

                FAbstractServerSession tServerSession = tManager.getServerSession(tId);
                if (tServerSession != null) {

                    tServerSession.send(tData);
                    mLogger.debug("Forward data to device session ...");
                }
            }
        }
    }

    public void showHelpScreen(final IoSession pSession) {

        // Lines end with the platform line separator, unlike the CRLF of the other replies, so on
        // Unix hosts this screen ends its lines with LF only.
        String tLF = System.getProperty("line.separator");
        StringBuilder tBuffer = new StringBuilder();
        tBuffer.append("Unknown debug command." + tLF);
        tBuffer.append("Use the help for a list of supported commands." + tLF);
        tBuffer.append("Usage: debug.help [COMMAND]" + tLF);
        tBuffer.append(tLF);
        tBuffer.append("Commands" + tLF);
        tBuffer.append("  list" + tLF);
        tBuffer.append("  attach" + tLF);
        tBuffer.append("  detach" + tLF);
        tBuffer.append(tLF);
        tBuffer.append(">");

        pSession.write(tBuffer.toString());
    }
}
