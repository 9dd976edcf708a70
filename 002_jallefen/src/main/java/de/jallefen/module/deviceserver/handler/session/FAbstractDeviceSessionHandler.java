package de.jallefen.module.deviceserver.handler.session;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.handler.transmission.FPingTransmissionHandler;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FPingTransmission;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.UnknownMessageTypeException;
import org.apache.mina.handler.demux.DemuxingIoHandler;
import org.apache.mina.handler.demux.MessageHandler;
import org.springframework.jmx.export.annotation.ManagedAttribute;

/**
 * Base MINA handler for device connections. It routes each received message to the handler
 * registered for that message class and enforces idle timeouts. On close it removes the server
 * session and marks the device offline. Subclasses hook in before and after each message and when
 * a session closes.
 */
public abstract 	class		FAbstractDeviceSessionHandler
							extends		DemuxingIoHandler
{
	protected FLogger					mLogger = FLoggerFactory.getLogger(getClass());
	private IDeviceDao					mDeviceDao;
	/**
	 * Reader idle limit applied to every new session in sessionCreated, before the device has
	 * identified itself.
	 */
	private int							mAnonymousIdleTime = 60; // seconds
	/**
	 * Held and exposed over JMX; this class never applies it to a session itself.
	 */
	private int							mVerifiedIdleTime = 600; // seconds
	private boolean						mUseActivePing = false;

	/**
	 * Same as addReceivedMessageHandler, but each class-to-handler binding is logged.
	 */
	public <T> void addReceivedTransmissionHandler(Class<T> pTransmissionClass, MessageHandler<? super T> pTransmissionHandler)
	{
		mLogger.info("register transmission handler: [{}] <--> [{}]",
					 pTransmissionHandler.getClass().getSimpleName(),
					 pTransmissionClass.getSimpleName());
		addReceivedMessageHandler(pTransmissionClass, pTransmissionHandler);
	}
	
	
	/* JMX managed methods
	 * *******************************************************************************************
	 */

	@ManagedAttribute(description = "Tells whether the server shall send active pings to the device")
	public final synchronized boolean	isUseActivePing()
	{
		return mUseActivePing;
	}

	@ManagedAttribute(description = "Tells whether the server shall send active pings to the device")
	public final synchronized void	setUseActivePing(boolean pUseActivePing)
	{
		// The ping handler is rebuilt only when the mode actually changes. Repeated writes of the
		// same value leave it alone. The method is synchronized so two concurrent writes cannot
		// interleave their remove and add steps.
		if (pUseActivePing != mUseActivePing) {
			// replace the ping handler by one with the new ping mode
			removeReceivedMessageHandler(FPingTransmission.class);
			addReceivedMessageHandler(FPingTransmission.class, new FPingTransmissionHandler(pUseActivePing));
			mLogger.info("Active server ping messages {}.", pUseActivePing ? "activated" : "deactivated");
		}
		mUseActivePing = pUseActivePing;
	}

	
	@ManagedAttribute(description = "Maximum idle time of a verified session")
	public int getVerifiedIdleTime()
	{
		return mVerifiedIdleTime;
	}


	/**
	 * Sets the maximum idle time of a verified session, i.e. the time waiting
	 * for the next transmission from the clients site.
	 * 
	 * @param pTime		the idle time in seconds
	 * @throws			IllegalArgumentException	if the current idle time is less than zero
	 */
	@ManagedAttribute(description = "Maximum idle time of a verified session before it will be closed")
	public void setVerifiedIdleTime(int pTime) throws IllegalArgumentException
	{
		if (mVerifiedIdleTime < 0L) {
			throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
		}
		mVerifiedIdleTime = pTime;
	}
	
	
	@ManagedAttribute(description = "Maximum idle time of an anonymous session")
	public int getAnonymousIdleTime()
	{
		return mAnonymousIdleTime;
	}
	
	
	/**
	 * Sets the maximum idle time of an anonymous session, i.e. the time waiting
	 * for the next transmission from the clients site.
	 * 
	 * @param pTime		the idle time in seconds
	 * @throws			IllegalArgumentException	if the current idle time is less than zero
	 */
	@ManagedAttribute(description = "Maximum idle time of an anonymous session before it will be closed")
	public void setAnonymousIdleTime(int pTime) throws IllegalArgumentException
	{
		if (mAnonymousIdleTime < 0L) {
			throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
		}
		mAnonymousIdleTime = pTime;
	}
	
	
	/* public
	 * *******************************************************************************************
	 */
	
	/**
	 * This Method is called when this IoHandler throws an Exception while processing an incoming message.
	 *
	 * @param pSession		the I/O session
	 * @param pCause		the exception/error
	 *
	 * @throws Exception	if an exception occurred while handling it
	 */
	public void exceptionCaught(IoSession pSession, Throwable pCause) throws Exception
	{
		// Only open sessions are logged and closed. For a session that is already closing, the
		// exception is dropped without a log entry.
		if (pSession.isConnected() && !pSession.isClosing()) {
			// just log the unhandled exception
			if (mLogger.isErrorEnabled()) {
				SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
				// The session id is set only once the device is identified, so anonymous sessions
				// log as "unknown".
				String tId = (tConfig != null && tConfig.getSessionId() != null) ? tConfig.getSessionId().toString() : "unknown";
				// create new exception to log the whole stack trace
				mLogger.error("[{}] Exception caught: {}", tId, new Exception(pCause));
			}
			
			// close the session to avoid further problems
			pSession.close(true);
		}
	}
	
	
	/**
	 * This Method is called when a session has been created and just before messageReceived takes place.
	 *
	 * @param pSession		the I/O session
	 *
	 * @throws Exception	if an problem occured while attribute setting
	 */
	@Override
	public void sessionCreated(IoSession pSession) throws Exception
	{
		// initialize session attributes
		pSession.setAttribute("CONFIG", new SessionConfig());
		// New sessions start with the anonymous limit. The value is read here, so later JMX
		// changes only affect sessions created afterwards.
		pSession.getConfig().setIdleTime(IdleStatus.READER_IDLE, mAnonymousIdleTime); // set reader idle time
		// Writer idle fires after 300 s (5 * 60). sessionIdle acts only on READER_IDLE, so these
		// events cause no close.
		pSession.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, 5 * 60); // set writer idle time
	    
		super.sessionCreated(pSession);
	    mLogger.debug("Tcp session created.");
	}
	
	
	/**
	 * This Method is called when a session has been opened (i.e. connection setup complete and ready-to-use).
	 *
	 * @param pSession		the I/O session
	 *
	 * @throws Exception	if an problem occured while attribute setting
	 */
	@Override
	public void sessionOpened(IoSession pSession) throws Exception
	{
		mLogger.debug("Tcp session opened.");
	}
	
	
	/**
	 * This Method is called when a session has been closed.
	 *
	 * @param pSession		the I/O session
	 *
	 * @throws Exception	if an problem occured while attribute setting
	 */
	@Override
	public void sessionClosed(IoSession pSession) throws Exception
	{
		SessionConfig tConfig;
		Long tImei;
		
		// suspends reads and writes a little before the session actually close
		// we don't want to add new writes to the queue
		pSession.suspendRead();
		// Both directions are suspended first, so no new reads or writes are queued while the
		// cleanup below runs.
		pSession.suspendWrite();
		
		// Only sessions whose config carries a session id (the IMEI) get cleanup; anonymous
		// sessions are just logged.
		if ((tConfig = (SessionConfig) pSession.getAttribute("CONFIG")) != null &&
		    (tImei = tConfig.getSessionId()) != null) {
			// get the active server session
			FServerSessionManager	tManager = FServerSessionManager.getInstance();
			// Once removed, later lookups by this IMEI no longer find the session. A null result
			// is tolerated.
			FAbstractSession		tSession = tManager.removeSession(tImei);
			if (tSession != null) {
				// clear server session command queue
				tSession.clearCommandQueue();
			}

			// inform config of current session that the session was closed
			tConfig.onSessionClose();
			
			// find device by IMEI
			IDeviceDao tDeviceDao = mDeviceDao;
			IDevice tDevice = FDeviceManager.getInstance().getDevice(tImei.longValue());
			if (tDevice != null) {
				// mark device offline
				tDevice.setOnline(false);
				// If saving throws, onSessionClosed and the close log below are skipped.
				tDeviceDao.save(tDevice);
			}
			
			// session closed callback
			onSessionClosed(tImei, tConfig);

			// log connection close
			mLogger.debug("[{}] Tcp session closed.", tImei);
		}
		// no verified session
		else {
			// log connection close
			mLogger.debug("Anonymous tcp session closed.");
		}
	}


	/**
	 * This Method is called when the session has been idle.
	 *
	 * @param pSession		the I/O session
	 * @param pStatus		the I/O session idle status
	 *
	 * @throws Exception	if an exception occurred while handling the message
	 */
	@Override
	public void	sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception
	{
		// Only reader idle closes the session, meaning nothing was received within the configured
		// limit. Writer idle events are ignored.
		if (pStatus == IdleStatus.READER_IDLE && pSession.isConnected() && !pSession.isClosing()) {
			if (mLogger.isWarnEnabled()) {
				SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
				String tId = (tConfig != null && tConfig.getSessionId() != null) ? tConfig.getSessionId().toString() : "unknown";
				mLogger.info("[{}] Session idle event occured. Close session due server timeout.", tId);
			}
			pSession.close(true);
		}
	}
	
	
	/**
	 * This Method is called when a message has been sent on remote site.
	 *
	 * @param pSession		the I/O session
	 *
	 * @throws Exception	if an problem occured while attribute setting
	 */
	@Override
	public void messageSent(IoSession pSession, Object pMsg) throws Exception
	{
		// log sent message
		if (mLogger.isDebugEnabled()) {
			// Built only with debug enabled, so the attribute lookup and toString are not paid on
			// every send.
			SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
			String tId = (tConfig != null && tConfig.getSessionId() != null) ? tConfig.getSessionId().toString() : "unknown";
			mLogger.debug("[{}] Message sent: {}", tId, pMsg.toString());
		}
	}
	
	
	/**
	 * This Method is called when a new message has been received.
	 *
	 * @param pSession		the I/O session
	 *
	 * @throws Exception	if an exception occurred while handling the message
	 */
	@Override
	public void messageReceived(IoSession pSession, Object pMsg) throws Exception
	{
		SessionConfig tConfig;
		Long tImei;
		
		// If the session or message is null, or beforeMessageReceived returns false, dispatch is
		// skipped along with all post-processing, including afterMessageReceived.
		if (pSession != null && pMsg != null && beforeMessageReceived(pSession, pMsg)) {
			try {
				// dispatch message to the registered handler
				super.messageReceived(pSession, pMsg);						
			}
			catch (UnknownMessageTypeException pException) {
				// Messages without a registered handler only produce a warning, and the session
				// stays open. Other handler exceptions are also caught and logged here, so they do
				// not reach exceptionCaught.
				mLogger.warn(pException.getMessage());
			}
			catch (Exception pException) {
				mLogger.error("Exception occured while message handling: ", pException);
			}
			finally {
				// get imei and the active server session
				tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
				// The session id is read after dispatch, so a handler that identified the device
				// while processing this message already counts.
				tImei = (tConfig != null) ? tConfig.getSessionId() : null;
				
				// got imei?
				if (tImei != null) {
					// This runs in finally, so a command answer is still matched when its handler
					// threw. Only command ids of zero or more are passed to the server session;
					// negative ids are skipped.
					if (pMsg instanceof FCommandTransmission) {
						FCommandTransmission tTransmission = (FCommandTransmission) pMsg;
						
						// command answer received?
						if (tTransmission.getCommandId() >= 0L) {
							FAbstractServerSession tServerSession = FServerSessionManager.getInstance().getServerSession(tImei);
							if (tServerSession != null) {
								tServerSession.commandAnswerReceived(tTransmission);
							}
						}
					}
				}
				
				// Skipped when the handler closed the session, so subclasses never post-process on
				// a closing session.
				if (pSession.isClosing() == false) {
					afterMessageReceived(pSession, pMsg);
				}
			}
		}
	}
	
	
	/**
	 * This Method is called when network session has been closed.
	 *
	 * @param pImei				the device imei of the closed session
	 * @param pSessionConfig	the session config (contains all session attributes)
	 */
	protected abstract void onSessionClosed(long pImei, SessionConfig pSessionConfig);
	
	
	/**
	 * This Method is called on receiving of a new message before the message handler is triggered.
	 *
	 * @param pSession		the I/O session
	 * @param pMsg			the incoming message (not yet handled by the message handler)
	 *
	 * @return 				false, if no message handler should handle this pMessage
	 */
	protected abstract boolean beforeMessageReceived(IoSession pSession, Object pMsg);
	
	
	/**
	 * This Method is called on receiving of a new message after the message handler was triggered.
	 *
	 * @param pSession		the I/O session
	 * @param pMsg			the incoming message (already handled by the message handler)
	 */
	protected abstract void afterMessageReceived(IoSession pSession, Object pMsg);
	
	
	/* getter/setter methods
	 * *******************************************************************************************
	 */
	
	public final IDeviceDao	getDeviceDao()
	{
		return mDeviceDao;
	}

	public final void setDeviceDao(IDeviceDao pDeviceDao)
	{
		mDeviceDao = pDeviceDao;
	}
}
