package de.jallefen.module.deviceserver.session;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * session manager for device sessions
 */
@ManagedResource(objectName = "de.jallefen.deviceserver:type=server,name=ServerSessionManager", description = "Session manager for device sessions")
public class FServerSessionManager {

  /**
   * The gauge reads the size of the session map each time it is sampled.
   */
  private final Gauge sessionGauge;
  
  /** the singleton instance */
  private static FServerSessionManager sInstance = new FServerSessionManager();

  /** logger */
  private FLogger mLogger = FLoggerFactory.getLogger(getClass());

  /** map of device id and sessions */
  private Map<Long, FAbstractServerSession> mSessions;

  /** registered session listeners */
  private Queue<ISessionListener> mListeners;


  public FServerSessionManager(){
    mSessions = new ConcurrentHashMap<>();
    mListeners = new ConcurrentLinkedQueue<>();
    // The gauge is registered in the global registry under a fixed name whenever an instance is
    // created.
    this.sessionGauge = Gauge.builder("device.sessions", mSessions, Map::size)
            .description("Count of device sessions")
            .register(Metrics.globalRegistry);
  }


  /**
   * @return the singleton session manager instance
   */
  public static FServerSessionManager getInstance() {
    return sInstance;
  }



  /**
   * sets the listeners
   * @param listeners list of listeners
   */
  public void setListeners(List<ISessionListener> listeners) {
    // Adds to any listeners already registered rather than replacing them. A null list throws
    // NullPointerException.
    listeners.forEach(mListeners::add);
  }



  /**
   * adds a session listener to this manager
   * @param pListener session listener to add
   * @return true, if listener was added
   */
  public boolean addSessionListener(ISessionListener pListener){
    return mListeners.add(pListener);
  }


  /**
   * removes a session listener from this manager
   * @param pListener session listener to remove
   * @return true, if listener was removed
   * @throws Exception on error
   */
  public boolean removeSessionListener(ISessionListener pListener) throws Exception{
    return mListeners.remove(pListener);
  }


  /**
   * adds a session with device id to session manager
   * @param pKey key for the session
   * @param pSession session to add
   */
  public void addSession(Long pKey, FAbstractServerSession pSession) {
    // A session already stored under this key is overwritten without close() and without a
    // sessionRemoved call. A null key or session throws NullPointerException.
    mSessions.put(pKey, pSession);
    mLogger.debug("[{}] Session added to pool, new size is [{}]", pKey, mSessions.size());
    for (ISessionListener tListener : mListeners) {
      // Listeners run asynchronously on the common pool, in no guaranteed order. Their exceptions
      // are kept in the discarded future and never reach this caller.
      CompletableFuture.runAsync(() -> tListener.sessionAdded(pSession));
    }
  }

  @ManagedOperation(description = "Close all device sessions")
  @ManagedOperationParameters({
          @ManagedOperationParameter(name = "IMEI", description = "IMEI of the device")
  })
  public void closeSession(Long pKey) {
    // An unknown key does nothing.
    FAbstractServerSession tServerSession = mSessions.get(pKey);
    if (tServerSession != null) {
      tServerSession.close();
    }
  }

  /**
   * removes a session with given device id from session manager
   * @param pKey key for the session
   * @return the removed session or NULL
   */
  public FAbstractServerSession removeSession(Long pKey) {
    FAbstractServerSession tSession = mSessions.remove(pKey);
    mLogger.debug("[{}] Session removed from pool, new size is [{}]", pKey, mSessions.size());
    for (ISessionListener tListener : mListeners) {
      // Listeners are notified even when no session was stored under the key, and then receive
      // null.
      CompletableFuture.runAsync(() -> tListener.sessionRemoved(tSession));
    }
    return tSession;
  }


  /**
   * replaces the session stored under the given key with the new session
   * and notifies the listeners
   * @param pKey key with which the old session is stored
   * @param pNewServerSession new session (to replace the old one)
   * @throws FException on error
   */
  public void replaceSession(Long pKey, FAbstractServerSession pNewServerSession) throws FException {
    // The map entry is not changed here. The old session stays stored under the key, and the
    // handover is left to replaceWithSession.
    FAbstractServerSession tOldServerSession = mSessions.get(pKey);
    if (tOldServerSession == null) {
      throw new FServerSessionException("no old session found for replacement.");
    }
    // If the replacement throws, no listener is notified.
    tOldServerSession.replaceWithSession(pNewServerSession);
    for (ISessionListener tListener : mListeners) {
      // Listeners receive the old session, not the new one.
      CompletableFuture.runAsync(() -> tListener.sessionReplaced(tOldServerSession));
    }
    mLogger.debug("[{}] Session replaced in pool, new size is [{}]", pKey, mSessions.size());
  }


  /**
   * gets a device session with given device id
   * @param pDevice = {@link IDevice}
   * @return the session with given device id or NULL
   */
  public FAbstractServerSession getServerSession(IDevice pDevice) {
    // The device is looked up by its IMEI as the key.
    return pDevice != null ? getServerSession(Long.valueOf(pDevice.getImei())) : null;
  }


  /**
   * gets a device session with given key
   * @param pKey key for the session
   * @return the session with given key or NULL
   */
  public FAbstractServerSession getServerSession(Long pKey) {
    return pKey != null ? mSessions.get(pKey) : null;
  }


  /**
   * @return the count of registered device sessions
   */
  @ManagedAttribute(description = "Count of currently active open sessions.")
  public long getSessionCount() {
    return mSessions.size();
  }


  /**
   * @return a list of all server sessions
   */
  public Collection<FAbstractServerSession> getServerSessions(){
    // This is a read-only live view, so it reflects later additions and removals.
    return Collections.unmodifiableCollection(mSessions.values());
  }

  @ManagedOperation(description = "Close all device sessions")
  public void closeSessions() {
    // Iterating a ConcurrentHashMap stays valid even if sessions are removed while they are being
    // closed.
    synchronized (mSessions) {
      for (FAbstractServerSession tSession : mSessions.values()) {
        tSession.close();
      }
    }
  }

}
