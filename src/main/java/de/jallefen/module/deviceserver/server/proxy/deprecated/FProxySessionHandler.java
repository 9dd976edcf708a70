/*
 * Handles a MINA proxy session by sending a "ping" whenever the session has written nothing for
 * the configured idle time, and by closing the session on any exception. When the session closes,
 * it starts a daemon timer. The timer repeatedly looks up the application server's "TCP" module
 * and asks it to bind its "PROXY" connector, and it stops once a bind succeeds. The idle time is
 * read when a session is created and the interval when a reconnect starts, so the setters only
 * affect later sessions and reconnects.
 */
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

public class FProxySessionHandler extends IoHandlerAdapter {

	FLogger 								mLogger;
	/**
	 * Writer idle time in seconds, passed to MINA at session creation; the default of zero turns
	 * idle events off.
	 */
	private int 							mIdleTime;
	/**
	 * Reconnect interval in seconds; reconnect multiplies it by 1000 for the timer's delay and
	 * period.
	 */
	private long 							mReconnectInterval;
	
	public FProxySessionHandler() throws Exception {
		super();
		mLogger = FLoggerFactory.getLogger(this.getClass());
		mIdleTime = 0;
		mReconnectInterval = 0;
		mLogger.debug("Proxy handler created.");
	}
	
	
	public void setIdleTime(int pTime) throws IllegalArgumentException {
		// Zero is accepted and disables idle detection for sessions created afterwards.
		if  (pTime < 0) {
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
	
	public void setReconnectInterval(long pReconnectInterval) throws IllegalArgumentException {
		// Zero is accepted; reconnect then tries at once and repeats every second.
		if  (pReconnectInterval < 0) {
			throw new IllegalArgumentException("Reconnect interval must be greater or equal to zero.");
		}
		mReconnectInterval = pReconnectInterval;
	}
	
	@Override
	public void sessionClosed(IoSession pSession) throws Exception {
		mLogger.debug("Proxy handler: session closed.");
		// Every close, including one forced by exceptionCaught, starts a new reconnect loop.
		this.reconnect();
	}

	@Override
	public void sessionCreated(IoSession pSession) throws Exception {
		// Only write inactivity is watched, so incoming data alone does not prevent a ping.
		pSession.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, mIdleTime);
		mLogger.debug("Proxy handler: session created. ");
	}
	
	@Override
	public void sessionOpened(IoSession pSession) throws Exception {
		mLogger.debug("Proxy handler: session opened. ");
	}

	@Override
	public void exceptionCaught(IoSession pSession, Throwable pCause) throws Exception {	if (mLogger.isErrorEnabled()) {

		mLogger.error("Proxy handler: Exception caught: {}", pCause.getMessage());
		mLogger.error("Proxy handler:  Exception cause: {}", pCause);
	}
	// Closes immediately without flushing queued writes; sessionClosed then triggers the
	// reconnect.
	pSession.close(true);
}

	@Override
	public void sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception {
		// Skips sessions that are already disconnected or closing, so no ping is queued on a
		// session that is going away.
		if ( (pStatus == IdleStatus.WRITER_IDLE)
			 &&	pSession.isConnected()
			 && !pSession.isClosing() ) {
				 mLogger.debug("Proxy handler: session idle. send ping.");
				 pSession.write("ping");
		}
	}

	@Override
	public void messageSent(IoSession pSession, Object pMsg) throws Exception {
		mLogger.debug("Proxy handler: message sent. ");
	}

	@Override
	public void messageReceived(IoSession pSession, Object pMsg) throws Exception {
		mLogger.debug("Proxy handler: message received. ");
	}
	
	// Periodically tries to rebind the proxy connector until it succeeds
	private void reconnect() {
		// The daemon timer thread does not keep the JVM alive. Example: an interval of 5 gives a
		// 5000 ms first delay and 5000 ms period, while 0 gives an immediate first try and then a
		// 1000 ms period because of Math.max.
		new Timer("ProxyReconnect", true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mLogger.debug("Proxy handler: trying reconnect ...");
				// The module and connector are looked up on every run, so if either is missing or
				// of another type, that attempt is skipped and retried on the next tick.
				IApplicationModule tModule = FApplicationServer.getInstance().getModule("TCP");
				if (tModule != null) {
					if (tModule instanceof FTcpServer) {
						FTcpServer tTCPServer = (FTcpServer)tModule;
						IoConnector tConnector = tTCPServer.getConnector("PROXY");
						if (tConnector != null) { 
							try {
								if (tTCPServer.bindConnector(tConnector)) {
									mLogger.debug("Proxy handler: Reconnected ...");
									// Cancels only this task, so no further attempts are made.
									this.cancel();
								}
							}
							catch (InterruptedException tException) {
								// The interruption is printed and the task keeps running, so the
								// bind is tried again on the next period.
								tException.printStackTrace();
							}
						}
					}
				}
			}}, mReconnectInterval * 1000, Math.max(1000L, mReconnectInterval * 1000));			
	}
}
