/*
 * Handles a raw proxy session by sending a "ping" after 15 seconds of no writes by default and
 * closing the session at once on any exception. When it closes, it also gently closes a device
 * session linked through the "devicesession" attribute. The reconnect interval is only validated,
 * stored and returned here.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class FRawProxySessionHandler extends IoHandlerAdapter {

	/**
	 * The same instance is written by sessionIdle, which lets messageSent recognise pings by
	 * identity and keep them out of the debug log.
	 */
	private static final 	String		PING		= "ping";
	private FLogger						mLogger;
	private int							mIdleTime;
	private long 						mReconnectInterval;
	
	public FRawProxySessionHandler() {
		mLogger = FLoggerFactory.getLogger(this.getClass());
		// Seconds without writes before a ping is sent; it is read in sessionCreated, so changes
		// apply to later sessions.
		mIdleTime = 15;
		mReconnectInterval = 10;
		mLogger.debug("RawProxy handler: Handler created.");
	}

	@Override
	public void sessionCreated(IoSession pSession) throws Exception {
		pSession.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, this.getIdleTime());
		mLogger.debug("RawProxy handler: Session created. ");
	}

    @Override
    public void sessionOpened(IoSession pSession) throws Exception {
    	mLogger.debug("RawProxy handler: Session opened. ");
    }

    @Override
    public void sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception {
        // Skips sessions that are disconnected or closing, so no ping is queued on a session that
        // is being torn down.
        if ((pStatus == IdleStatus.WRITER_IDLE)	&& pSession.isConnected() && !pSession.isClosing() ) {
        	mLogger.trace("RawProxy handler: Session idle. send ping.");
        	pSession.write(PING);
        }
    }

    @Override
    public void exceptionCaught(IoSession pSession, Throwable pCause) throws Exception {
    	mLogger.error("RawProxy handler: Exception caught!", pCause);
        // Closes immediately and drops pending writes; sessionClosed then runs and closes the
        // linked device session.
        pSession.close(true);
    }
    
	@Override
	public void sessionClosed(IoSession pSession) throws Exception {
        mLogger.debug("RawProxy handler: Session closed.");
        IoSession tDeviceSession = (IoSession) pSession.getAttribute("devicesession");
        // close(false) lets the device session flush queued writes first; if no device session is
        // attached, or it is already closing, nothing happens.
        if (tDeviceSession != null && !tDeviceSession.isClosing()) tDeviceSession.close(false);
	}

	@Override
	public void messageReceived(IoSession pSession, Object pMessage) throws Exception { 
	    mLogger.debug("RawProxy handler: Message received.");
	}

	@Override
    public void messageSent(IoSession pSession, Object pMessage) throws Exception {
        // Reference comparison: only the PING constant is suppressed, so an equal string from
        // elsewhere would still be logged.
        if (pMessage != PING )  mLogger.debug("RawProxy handler: Message sent.");
    }

	public final int getIdleTime() {
		return mIdleTime;
	}

	public final void setIdleTime(int pIdleTime) {
		if (pIdleTime < 0) {
			throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
		}
		this.mIdleTime = pIdleTime;
	}

	public final long getReconnectInterval() {
		return mReconnectInterval;
	}

	public final void setReconnectInterval(long pReconnectInterval) {
		if (pReconnectInterval < 0) {
			throw new IllegalArgumentException("Reconnect interval must be greater or equal to zero.");
		}
		this.mReconnectInterval = pReconnectInterval;
	}
}
