package de.jallefen.module.deviceserver.session;

/**
 * Listener of the session manager ({@link FServerSessionManager}); called asynchronously.
 */
public interface ISessionListener {

  /**
   * @param pSession a session was added
   */
  void sessionAdded(FAbstractServerSession pSession);

  /**
   * @param pSession a session was removed
   */
  void sessionRemoved(FAbstractServerSession pSession);

  /**
   * @param pSession a session was replaced by a new one
   */
  void sessionReplaced(FAbstractServerSession pSession);
}
