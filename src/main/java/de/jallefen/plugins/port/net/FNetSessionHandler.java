/*
 * MINA handler that links the sessions of one FNetPort to that port's uplink. Received buffers are
 * counted and forwarded as buffers, strings are forwarded as bytes, and other types are only
 * logged. Sent buffers are counted through countData. Each session gets a SessionConfig attribute
 * when created and a reader idle timeout when opened, and it is closed on an exception or when
 * reader idle time runs out. A paired session stored under "ATTACHMENT" is unlinked and closed
 * when its partner closes.
 */
package de.jallefen.plugins.port.net;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class FNetSessionHandler extends IoHandlerAdapter {
	
	FLogger mLogger = FLoggerFactory.getLogger( getClass() );
	
	protected FNetPort mNetPort; 
	/**
	 * Seconds of reader inactivity before a session is closed; 0 turns the timeout close off in
	 * sessionIdle.
	 */
	private int mIdleTime = 3600;
	
	public FNetSessionHandler(FNetPort pPort)  {
		mNetPort = pPort;
	}
	
	public void setIdleTime(int time) {
		// Negative times are rejected; 0 is allowed.
		if (time < 0) {
			throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
		}
		mLogger.debug( "Session idle time changed to {} seconds.", time );
		mIdleTime = time;
	}
	
	public int getIdleTime() {
		return mIdleTime;
	}
	
	public void sessionClosed(IoSession pSession) throws Exception {
		// The partner's back-reference is cleared before it is closed, so its own sessionClosed
		// finds no attachment and doesn't try to close this session again.
		if( pSession.getAttribute( "ATTACHMENT" ) != null ) {
			( (IoSession)pSession.getAttribute( "ATTACHMENT" ) ).setAttribute( "ATTACHMENT", null );
			( (IoSession)pSession.getAttribute( "ATTACHMENT" ) ).closeNow();
			pSession.setAttribute( "ATTACHMENT", null );
		}
		super.sessionClosed(pSession);
		mLogger.debug( "Session closed" );
	}

	public void sessionCreated(IoSession pSession) throws Exception {
		super.sessionCreated(pSession);
		pSession.setAttribute( "CONFIG", new SessionConfig() );
		mLogger.debug( "Session created" );
	}

	public void sessionOpened(IoSession pSession) throws Exception {
		// The idle time is read when each session opens, so setIdleTime affects only sessions
		// opened afterwards.
		pSession.getConfig().setIdleTime(IdleStatus.READER_IDLE, mIdleTime);
		super.sessionOpened(pSession);
		mLogger.debug( "Session opened" );
	}

	public void exceptionCaught(IoSession pSession, Throwable pCause) throws Exception {
		pCause.printStackTrace();
		pSession.closeNow();
		mLogger.debug( "Session raised exception: {}", pCause );
	}

	public void sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception {
		// closeOnFlush lets pending writes go out before the session closes.
		if (pStatus == IdleStatus.READER_IDLE && mIdleTime != 0) {
			pSession.closeOnFlush();
			mLogger.debug( "Session closed through session timeout" );
		}
		super.sessionIdle(pSession, pStatus);
	}

	public void messageSent(IoSession pSession, Object pMsg) throws Exception {
		super.messageSent(pSession, pMsg);
		// Messages that are not buffers add 0 to the sent total.
		mNetPort.countData( 0, pMsg instanceof IoBuffer ? ( (IoBuffer)pMsg ).remaining() : 0 );
		mLogger.debug( "Outgoing message" );
	}

	public void messageReceived(IoSession pSession, Object pMsg) throws Exception {
		if( pMsg instanceof IoBuffer ) {
			mLogger.debug( "Incoming message as bytebuffer: {}", pMsg.toString() );
			// Only buffer messages are counted; string messages below are forwarded without adding
			// to the received total.
			mNetPort.countData( ( (IoBuffer)pMsg ).remaining(), 0 );
			mNetPort.getUpLink().send( (IoBuffer)pMsg );
		}else if( pMsg instanceof String ) {
			mLogger.debug( "Incoming message as string: {}", pMsg.toString() );
			// getBytes() encodes with the platform default charset.
			mNetPort.getUpLink().send(((String)pMsg).getBytes());
		} else {
			mLogger.debug( "Unknown incoming message object type: {}", pMsg.toString() );
		}
		
	}


}
