/*
 * Process-wide registry that maps a device id to the debug sessions attached to it, and mirrors
 * each message received from that device to those sessions. Sessions are attached and detached per
 * device, or detached from every device at once. Lookups report whether a session debugs a device
 * and which devices it watches. Add, remove and lookup hold the map's monitor, while
 * deviceMessageReceived reads the concurrent map and queues without it.
 */
package de.jallefen.module.deviceserver.server.debug;

import de.jallefen.net.mina.common.SessionConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class DebugSessionManager {
	
	/**
	 * Created eagerly when the class loads; getInstance() always returns this one instance.
	 */
	private static DebugSessionManager sSessionManager = new DebugSessionManager();
	
	public static DebugSessionManager getInstance() {
		return sSessionManager;
	}
	
	///////////////////////////////////////////////////////////////////////////

	// device id -> attached debug sessions
	private Map<Long, Queue<IoSession>> mSessions = new ConcurrentHashMap<Long, Queue<IoSession>>();
	
	///////////////////////////////////////////////////////////////////////////
	
	public final void addDebugSession(Long pImei, IoSession pSession) {
		// A null device id or session is ignored without error.
		if(pImei == null) return;
		if(pSession == null) return;
		synchronized (mSessions) {
			Queue<IoSession> tSessions = mSessions.get(pImei);
			if(tSessions != null) {
				// Attaching a session that is already attached does nothing, so each queue holds a
				// given session at most once.
				if( !tSessions.contains(pSession) ) {
					tSessions.add(pSession);	
				}
			}
			else {
				// The first session for a device creates its queue. A ConcurrentLinkedQueue lets
				// deviceMessageReceived iterate while sessions are added or removed.
				ConcurrentLinkedQueue<IoSession> tQueue = new ConcurrentLinkedQueue<IoSession>();
				tQueue.add(pSession);
				mSessions.put(pImei, tQueue);
			}
		}
	}
	
	public final void removeDebugSession(Long pImei, IoSession pSession) {
		if(pImei == null) return;
		if(pSession == null) return;
		synchronized (mSessions) {
			Queue<IoSession> tSessions = mSessions.get(pImei);
			// Removing the last session leaves an empty queue under the device id rather than
			// deleting the entry.
			if(tSessions != null && tSessions.contains(pSession) ) {
				tSessions.remove(pSession);	
			}
		}
	}

	/**
	 * Detaches the session from every device it was attached to, for example when the debug
	 * connection ends.
	 */
	public final void removeDebugSession(IoSession pSession) {
		if(pSession == null) return;
		synchronized (mSessions) {
			Collection<Queue<IoSession>> tSessions = mSessions.values();
			for (Queue<IoSession> tSession : tSessions) {
				if(tSession != null && tSession.contains(pSession)) {
					tSession.remove(pSession);
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	public final boolean isDebugSession(Long pImei, IoSession pSession) {
		if(pImei == null) return false;
		if(pSession == null) return false;
		synchronized (mSessions) {
			Queue<IoSession> tSessions = mSessions.get(pImei);
			return tSessions != null && tSessions.contains(pSession);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	public final List<Long> getDeviceSessions(IoSession pDebugSession) {
		List<Long> tDeviceIds = new ArrayList<Long>();

		// A null session yields null instead of an empty list. Otherwise the result lists every
		// device id whose queue contains the session, and may be empty.
		if(pDebugSession == null) return null;
		synchronized (mSessions) {
			var tEntries = mSessions.entrySet();
			for (var tEntrySet : tEntries) {
				var tDebugSessions = tEntrySet.getValue();
				if(tDebugSessions != null && tDebugSessions.contains(pDebugSession)) {
					tDeviceIds.add( tEntrySet.getKey() );
				} // if
			} // for
		} // sync
		return tDeviceIds;
	}
	
	///////////////////////////////////////////////////////////////////////////

	public void deviceSessionAdded(IoSession pSession) {
	}

	public void deviceSessionRemoved(IoSession pSession) {
	}
	
	public void deviceMessageReceived(IoSession pSession, Object pMessage) {
		// The device id comes from the session's "CONFIG" attribute, which must be a
		// SessionConfig. Sessions without it, or without an id, are skipped.
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		if(tConfig != null && tConfig.getSessionId() != null) {
			Queue<IoSession> tSessions = mSessions.get( tConfig.getSessionId() );
			if(tSessions != null) {
				for (IoSession tDebugSession : tSessions) {
					if(pMessage instanceof IoBuffer) {
						// Each debug session gets its own duplicate() of the buffer. It shares the
						// content but has independent position and limit, so writing it does not
						// move the device's buffer. Non-buffer messages are sent as their
						// toString() text.
						tDebugSession.write( ((IoBuffer) pMessage).duplicate() );
					}
					else {
						tDebugSession.write( pMessage.toString() );
					}
				}
			}
			else if(mSessions.containsKey(tConfig.getSessionId())) {
				mSessions.remove( tConfig.getSessionId() );
			}
		}
	}
	
	public void deviceMessageSent(IoSession pSession, Object pMessage) {
	}
}
