package de.jallefen.module.deviceserver.server.proxy.deprecated;

import de.jallefen.app.server.FApplicationServer;
import de.jallefen.app.server.IApplicationModule;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.host.FTcpServer;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Session handler for proxy sessions.
 */
public class FProxySessionHandler extends IoHandlerAdapter {

    FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /**
     * Seconds of write inactivity before a ping is sent. Zero, the default, leaves MINA's
     * writer-idle event off.
     */
    private int mIdleTime = 0;
    /**
     * Reconnect interval in seconds; reconnect() multiplies it by 1000.
     */
    private long mReconnectInterval = 0L;


    public FProxySessionHandler() throws Exception {
        mLogger.debug("Proxy handler created.");
    }




    /**
     * Read only in sessionCreated, so a new value applies to sessions created afterwards.
     */
    public void setIdleTime(final int pTime) throws IllegalArgumentException {

        if (pTime < 0) {
            throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
        }

        mIdleTime = pTime;
    }


    public int getIdleTime() {
        return mIdleTime;
    }

    public long getReconnectInterval() {
        return mReconnectInterval;
    }


    public void setReconnectInterval(final long pReconnectInterval) throws IllegalArgumentException {

        if (pReconnectInterval < 0) {
            throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
        }

        mReconnectInterval = pReconnectInterval;
    }




    /**
     * Called when a connection is closed.
     *
     * @param pSession session witch has been closed.
     * @throws Exception
     */
    @Override
    public void sessionClosed(final IoSession pSession) throws Exception {

        mLogger.debug("Proxy handler: session closed.");

        // Every close schedules reconnect attempts, including one forced by exceptionCaught.
        reconnect();
    }




    /**
     * Called on startup of the proxy connection.
     *
     * @param pSession session witch has been started.
     * @throws Exception
     */
    @Override
    public void sessionCreated(final IoSession pSession) throws Exception {

        // Only writer idleness is watched, so a session that keeps receiving but sends nothing
        // still gets pings.
        pSession.getConfig().setIdleTime( IdleStatus.WRITER_IDLE, mIdleTime);

        mLogger.debug("Proxy handler: session created. ");
    }




    @Override
    public void sessionOpened(final IoSession pSession) throws Exception {

        mLogger.debug("Proxy handler: session opened. ");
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

        if (mLogger.isErrorEnabled()) {
            mLogger.error("Proxy handler: Exception caught: {}", pCause.getMessage());
            mLogger.error("Proxy handler:  Exception cause: {}", pCause);
        }

        // Closing immediately leads to sessionClosed and thus to a reconnect.
        pSession.close(true);
    }




    /**
     * Called when a session is idle.
     * Will send a "ping" to keep the proxy connection alive.
     *
     * @param pSession session witch is idle.
     * @param pStatus idle status.
     * @throws Exception
     */
    @Override
    public void sessionIdle(final IoSession pSession, final IdleStatus pStatus) throws Exception {

        // No ping is written to a session that is disconnected or already closing.
        if((pStatus == IdleStatus.WRITER_IDLE) && (pSession.isConnected() && !pSession.isClosing())) {
            mLogger.debug("Proxy handler: session idle. send ping.");
            pSession.write("ping");
        }
    }




    /**
     * Called when a message has been sent out.
     *
     * @param pSession session witch sent the message.
     * @param pMsg sent message.
     * @throws Exception
     */
    @Override
    public void messageSent(final IoSession pSession, final Object pMsg) throws Exception {

        mLogger.debug("Proxy handler: message sent. ");
    }




    @Override
    public void messageReceived(final IoSession pSession, final Object pMsg) throws Exception {

        mLogger.debug("Proxy handler: message received. ");
    }




    /**
     * Reconnect the proxy connection of the server connector.
     */
    private void reconnect() {

        // Daemon thread, so pending attempts never keep the JVM alive. Each close creates its own
        // timer.
        final Timer tTimer = new Timer("ProxyReconnect", true);

        tTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                mLogger.debug("Proxy handler: trying reconnect ...");

                FApplicationServer tMain = FApplicationServer.getInstance();
                IApplicationModule tModule =  tMain.getModule("TCP");

                // If the TCP module is missing or of another type, this attempt is skipped and the
                // task tries again at the next period.
                if ((tModule == null) ||  !(tModule instanceof FTcpServer)) {
                    return;
                }

                FTcpServer tTCPServer = (FTcpServer)tModule;

                IoConnector tConnector =  tTCPServer.getConnector("PROXY");
                if (tConnector != null) {
                    try {
                        // Only a successful bind stops further attempts. A false result or an
                        // interruption leaves the task running.
                        if (tTCPServer.bindConnector(tConnector)) {
                            mLogger.debug("Proxy handler: Reconnected ...");
                            cancel();
                        }
                    } catch (InterruptedException tException) {
                        tException.printStackTrace();
                    }
                }
            }

        }, mReconnectInterval * 1000L,  Math.max(1000L, mReconnectInterval * 1000L));
    }
}
