/*
 * Handles the lifecycle events of raw proxy sessions. On creation it sets a writer idle timeout,
 * and whenever nothing has been written for that long it sends a "ping" line to keep the
 * connection open. Failures close the proxy session at once, and when a proxy session closes, the
 * device session stored on it under DEVICESESSION by FAbstractProxyConnector.createSession is
 * closed as well. Idle time and reconnect interval are plain settings, and both setters reject
 * negative values.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.proxy.FAbstractProxyConnector;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * The session handler managing the proxy connections.
 */
public class FRawProxySessionHandler extends IoHandlerAdapter {

    /**
     * Keep-alive payload; messageSent compares against this exact instance to keep pings out of
     * the debug log.
     */
    private static final String PING = "ping";

    private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /**
     * Writer idle time, in MINA idle-time units (seconds), applied to each new session; zero
     * disables the writer idle event.
     */
    private int mIdleTime = 15;
    private long mReconnectInterval = 10L;


    /**
     * Create a new handler managing proxy connections.
     */
    public FRawProxySessionHandler() {
        mLogger.debug("RawProxy handler: Handler created.");
    }



    @Override
    public void sessionCreated(IoSession pSession) throws Exception {

        // Read when the session is created, so a later setIdleTime call only affects sessions
        // created afterwards.
        pSession.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, this.getIdleTime());

        mLogger.debug("RawProxy handler: Session created. ");
    }


    @Override
    public void sessionOpened(final IoSession pSession) throws Exception {

        mLogger.debug("RawProxy handler: Session opened. ");

    }


    @Override
    public void sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception {

        if(pStatus == IdleStatus.WRITER_IDLE) {

            // Writes only while the session is connected and not already closing, so no ping is
            // queued on a session that is shutting down.
            if (pSession.isConnected() && !pSession.isClosing()) {

                mLogger.trace("RawProxy handler: Session idle. send ping.");
                pSession.write(PING);
            }
        }
    }



    /**
     * Called when a exception occurs.
     *
     * @param pSession session witch received the exception.
     * @param pCause caused exception.
     * @throws Exception
     */
    @Override
    public void exceptionCaught(final IoSession pSession, final Throwable pCause) throws Exception {

        mLogger.error("RawProxy handler: Exception caught!", pCause);

        // Closing with true drops pending writes and closes immediately, which in turn triggers
        // sessionClosed.
        pSession.close(true);
    }



    @Override
    public void sessionClosed(final IoSession pSession) throws Exception {

        mLogger.debug("RawProxy handler: Session closed.");

        // The device session was stored on this proxy session by
        // FAbstractProxyConnector.createSession; it is null for sessions not created that way.
        IoSession tDeviceSession = (IoSession)pSession.getAttribute(FAbstractProxyConnector.DEVICESESSION);

        if ((tDeviceSession != null) && !tDeviceSession.isClosing()) {
            // Closing with false lets the device session flush pending writes first; the isClosing
            // check avoids a second close request.
            tDeviceSession.close(false);
        }
    }



    @Override
    public void messageReceived(IoSession pSession, Object pMessage) throws Exception {

        mLogger.debug("RawProxy handler: Message received.");
    }



    @Override
    public void messageSent(IoSession pSession, Object pMessage) throws Exception {

        // Reference comparison: it is true for every object except the PING instance written by
        // sessionIdle, so only those pings skip the debug log.
        if (pMessage != PING) {
            mLogger.debug("RawProxy handler: Message sent.");
        }
    }



    public final int getIdleTime() {
        return mIdleTime;
    }



    public final void setIdleTime(final int pIdleTime) {

        if (pIdleTime < 0) {
            throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
        }

        mIdleTime = pIdleTime;
    }



    public final long getReconnectInterval() {
        return mReconnectInterval;
    }



    public final void setReconnectInterval(final long pReconnectInterval) {

        if (pReconnectInterval < 0) {
            throw new IllegalArgumentException("Reconnect interval must be greater or equal to zero.");
        }

        mReconnectInterval = pReconnectInterval;
    }

}
