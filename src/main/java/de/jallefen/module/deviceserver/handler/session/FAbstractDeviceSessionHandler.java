/*
 * Base MINA demuxing handler for device TCP sessions: it routes each received message to the
 * handler registered for its class and runs the shared session lifecycle around that dispatch.
 * Every new session gets a SessionConfig under the "CONFIG" attribute, which all later callbacks
 * read to find the device id, and starts with the anonymous reader idle time. A reader-idle
 * timeout or an exception closes the session. On close, an identified session is dropped from the
 * server session manager, its device is marked offline and saved, and a logoff event transmission
 * is stored and passed to the device. Subclasses supply the before/after message hooks and the
 * per-close hook.
 */
package de.jallefen.module.deviceserver.handler.session;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.handler.transmission.FPingTransmissionHandler;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.event.FEvent;
import de.jallefen.module.deviceserver.transmission.extended.FPingTransmission;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.spring.beans.BeanFactorySingleton;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.UnknownMessageTypeException;
import org.apache.mina.handler.demux.DemuxingIoHandler;
import org.apache.mina.handler.demux.MessageHandler;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedAttribute;

public abstract class FAbstractDeviceSessionHandler extends DemuxingIoHandler {

    /**
     * Injected by Spring and also replaceable through setDeviceDao; sessionClosed uses it to
     * persist the offline state.
     */
    @Autowired
    private IDeviceDao mDeviceDao;
    protected FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
    /**
     * Seconds, as MINA idle times are. sessionCreated reads it once per session, so a change only
     * affects sessions created afterwards.
     */
    private int mAnonymousIdleTime = 60;
    /**
     * Exposed over JMX with its getter and setter; the setter rejects negative values.
     */
    private int mVerifiedIdleTime = 600;
    /**
     * Starts false; setUseActivePing swaps the FPingTransmission handler whenever the flag
     * actually changes.
     */
    private boolean mUseActivePing = false;

    /**
     * Thin logging wrapper around the demux registration; messages are later dispatched by their
     * class. FHistoryHandler registers itself through this from its PostConstruct method.
     */
    public <T> void addReceivedTransmissionHandler(Class<T> pTransmissionClass, MessageHandler<? super T> pTransmissionHandler) {
        mLogger.info("register transmission handler: [{}] <--> [{}]", pTransmissionHandler.getClass().getSimpleName(), pTransmissionClass.getSimpleName());
        this.addReceivedMessageHandler(pTransmissionClass, pTransmissionHandler);
    }

    @ManagedAttribute(description = "Tells whether the server shall send active pings to the device")
    public synchronized final boolean isUseActivePing() {
        return mUseActivePing;
    }

    @ManagedAttribute(description = "Tells whether the server shall send active pings to the device")
    public synchronized final void setUseActivePing(boolean pUseActivePing) {
        // The handler is rebuilt only on a real change. The old one is removed first so that only
        // the new FPingTransmissionHandler, built with the new flag, gets FPingTransmission
        // messages. Calling it with false while already false registers nothing.
        if (pUseActivePing != mUseActivePing) {
            this.removeReceivedMessageHandler(FPingTransmission.class);
            this.addReceivedMessageHandler(FPingTransmission.class, new FPingTransmissionHandler(pUseActivePing));
            mLogger.info("Active server ping messages {}.", pUseActivePing ? "activated" : "deactivated");
        }
        mUseActivePing = pUseActivePing;
    }

    @ManagedAttribute(description = "Maximum idle time of a verified session")
    public int getVerifiedIdleTime() {
        return mVerifiedIdleTime;
    }

    @ManagedAttribute(description = "Maximum idle time of a verified session before it will be closed")
    public void setVerifiedIdleTime(int pTime) throws IllegalArgumentException {
        if (pTime < 0) {
            throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
        }
        mVerifiedIdleTime = pTime;
    }

    @ManagedAttribute(description = "Maximum idle time of an anonymous session")
    public int getAnonymousIdleTime() {
        return mAnonymousIdleTime;
    }

    @ManagedAttribute(description = "Maximum idle time of an anonymous session before it will be closed")
    public void setAnonymousIdleTime(int pTime) throws IllegalArgumentException {
        if (pTime < 0) {
            throw new IllegalArgumentException("Idle time must be greater or equal to zero.");
        }
        mAnonymousIdleTime = pTime;
    }

    @Override
    public void exceptionCaught(final IoSession pSession, Throwable pCause) throws Exception {
        // Only a live session that is not already closing is logged and closed, so an exception
        // raised during shutdown does not trigger a second close.
        if (pSession.isConnected() && !pSession.isClosing()) {
            if (mLogger.isErrorEnabled()) {
                final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
                // The id stays "unknown" while the SessionConfig carries no session id, as for an
                // anonymous connection.
                final String tId = (tConfig != null && tConfig.getSessionId() != null) ? tConfig.getSessionId().toString() : "unknown";
                mLogger.error("[" + tId + "] Exception caught.", pCause);
            }
            // close(true) closes at once without waiting for queued writes to flush.
            pSession.close(true);
        }
    }

    @Override
    public void sessionCreated(final IoSession pSession) throws Exception {
        mLogger.debug("Tcp session created.");
        // The SessionConfig must be attached here, before anything else runs, because every later
        // callback and handler looks it up under "CONFIG".
        pSession.setAttribute("CONFIG", new SessionConfig());
        // Each session starts out anonymous, with the anonymous reader idle time. The writer idle
        // time is fixed at 300 seconds and only produces a trace entry in sessionIdle.
        pSession.getConfig().setIdleTime(IdleStatus.READER_IDLE, mAnonymousIdleTime);
        pSession.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, 300);
        super.sessionCreated(pSession);
    }

    @Override
    public void sessionOpened(IoSession pSession) throws Exception {
        mLogger.debug("Tcp session opened.");
    }

    @Override
    public void sessionClosed(final IoSession pSession) throws Exception {
        mLogger.debug("Tcp session closed.");
        // stop read & write operations
        pSession.suspendRead();
        pSession.suspendWrite();

        // get session attributes
        SessionConfig tConfig;
        Long tImei;
        // Cleanup runs only when the config holds a session id; a session without one takes the
        // anonymous branch and only logs statistics.
        if ((tConfig = (SessionConfig) pSession.getAttribute("CONFIG")) != null && (tImei = tConfig.getSessionId()) != null) {

            // get session from manager
            final FServerSessionManager tManager = FServerSessionManager.getInstance();
            // removeSession hands back the removed session, or null if none was registered under
            // this id. Its queued commands are cleared so none remain.
            final FAbstractSession tSession = tManager.removeSession(tImei);
            if (tSession != null) {
                // clear command queue
                tSession.clearCommandQueue();
            }

            // --- on session close ---
            tConfig.onSessionClose();

            // Update device status
            final IDevice tDevice = FDeviceManager.getInstance().getDevice(tImei);
            // The device is set offline and saved before the synthetic logoff transmission is
            // built.
            if (tDevice != null) {
                tDevice.setOnline(false);
                mDeviceDao.save(tDevice);

                // build internal message
                final ObjectFactory<?> transmissionFactory = BeanFactorySingleton.getInstance().getBean("commandTransmissionFactory", ObjectFactory.class);
                FCommandTransmission tTransmission = (FCommandTransmission) transmissionFactory.getObject();
                tTransmission.setImei(tImei);
                tTransmission.setTransmissionTimestamp(System.currentTimeMillis());
                tTransmission.setValid(true);

                // The event is typed INFO with subtype "device.logoff", and its timestamp equals
                // the transmission timestamp. The content code is added as it stands.
                FEvent tLoginEvent = tTransmission.createEvent();
                tTransmission.addContent((short) 0x0010);
                tLoginEvent.setType(EEventType.INFO);
                tLoginEvent.setSubType("device.logoff");
                tLoginEvent.setEventTimestamp(tTransmission.getTransmissionTimestamp());

                ITransmissionDao transmissionDao = BeanFactorySingleton.getInstance().getBean("transmissionDao", ITransmissionDao.class);
                // The logoff record is stored first, then handed to the device's onIncomingEvent,
                // in the same way FDefaultTransmissionHandler handles real events.
                transmissionDao.save(tTransmission);

                tDevice.onIncomingEvent(tTransmission);
            }

            // subtype specific implementation
            onSessionClosed(tImei, tConfig);

            mLogger.debug("[{}] Tcp session closed.", tImei);
            mLogger.debug("[{}] Statistics, {} bytes read, {} bytes wrote ", tImei, pSession.getReadBytes(), pSession.getWrittenBytes());

        } else {
            mLogger.debug("Anonymous tcp session closed.");
            mLogger.debug("Statistics, {} bytes read, {} bytes wrote ", pSession.getReadBytes(), pSession.getWrittenBytes());
        }
    }

    @Override
    public void sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception {
        // Same id lookup as in exceptionCaught; the id is only used for logging.
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        String tId = (tConfig != null && tConfig.getSessionId() != null) ? tConfig.getSessionId().toString() : "unknown";

        if (mLogger.isTraceEnabled()) {
            mLogger.trace("[{}] Tcp session idle: {}", tId, pStatus);
        }

        // Only reader idleness closes the session; writer and both-idle events are just traced.
        // For example, an anonymous session that sends nothing for 60 seconds is closed.
        if (pStatus == IdleStatus.READER_IDLE && pSession.isConnected() && !pSession.isClosing()) {
            if (mLogger.isWarnEnabled()) {
                mLogger.info("[{}] Session idle event occured. Close session due server timeout.", tId);
            }
            pSession.close(true);
        }
    }

    @Override
    public void messageSent(IoSession pSession, Object pMsg) throws Exception {
        // The attribute lookup and the toString call only happen when debug logging is on.
        if (mLogger.isDebugEnabled()) {
            SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
            String tId = (tConfig != null && tConfig.getSessionId() != null) ? tConfig.getSessionId().toString() : "unknown";

            mLogger.debug("[{}] Message sent: {}", tId, pMsg.toString());
        }
    }

    @Override
    public void messageReceived(IoSession pSession, Object pMsg) throws Exception {
        // Null arguments are ignored without reaching any hook.
        if (pSession == null || pMsg == null) {
            return;
        }
        // A false result from the subclass drops the message entirely: no dispatch, no command
        // answer forwarding and no afterMessageReceived.
        if (beforeMessageReceived(pSession, pMsg)) {
            try {
                // Dispatches to the handler registered for the message class. A missing handler
                // gives UnknownMessageTypeException and is only a warning. Exceptions from
                // handlers are logged here and never reach exceptionCaught, so a failing handler
                // does not close the session.
                super.messageReceived(pSession, pMsg);
            } catch (UnknownMessageTypeException e) {
                mLogger.warn(e.getMessage());
            } catch (Exception e) {
                mLogger.error("Exception occured while message handling: ", e);
            } finally {

                // This finally block runs even when the handler failed, so a command answer still
                // reaches the server session.
                final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
                final Long tImei = (tConfig != null) ? tConfig.getSessionId() : null;
                if (tImei != null && pMsg instanceof FCommandTransmission) {
                    FCommandTransmission tTransmission = (FCommandTransmission) pMsg;
                    // Only transmissions from an identified session with a non-negative command id
                    // are passed to commandAnswerReceived.
                    if (tTransmission.getCommandId() >= 0) {
                        final FAbstractServerSession tServerSession = FServerSessionManager.getInstance().getServerSession(tImei);
                        if (tServerSession != null) {
                            tServerSession.commandAnswerReceived(tTransmission);
                        }
                    }
                }
                // The after-hook is skipped if the session began closing while the message was
                // handled.
                if (!pSession.isClosing()) {
                    afterMessageReceived(pSession, pMsg);
                }
            }
        }
    }

    /**
     * Called from sessionClosed only for sessions with an id, after the offline update and logoff
     * event.
     */
    protected abstract void onSessionClosed(long pImei, SessionConfig pConfig);

    /**
     * Returning false suppresses dispatch and all follow-up steps for this message.
     */
    protected abstract boolean beforeMessageReceived(IoSession pSession, Object pMsg);

    /**
     * Called after dispatch and command answer forwarding, whether or not the handler threw,
     * unless the session is closing.
     */
    protected abstract void afterMessageReceived(IoSession pSession, Object pMsg);

    public final IDeviceDao getDeviceDao() {
        return mDeviceDao;
    }

    public final void setDeviceDao(IDeviceDao pDeviceDao) {
        mDeviceDao = pDeviceDao;
    }
}
