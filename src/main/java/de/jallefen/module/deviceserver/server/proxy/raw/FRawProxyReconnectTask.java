/*
 * A timer task that tries to give a device session a new raw proxy session. Each run needs the
 * SessionConfig stored on the device session under "CONFIG". On success it registers the new
 * session there under the connector's name and cancels itself. If the connect fails, it stays
 * scheduled, so a repeating timer retries on its next run.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.proxy.FAbstractProxyConnector;
import de.jallefen.net.mina.common.SessionConfig;

import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * Timer task reconnecting a raw proxy session of a device session.
 */
public class FRawProxyReconnectTask extends TimerTask {

    private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    private IoSession mDeviceSession;
    private FAbstractProxyConnector mConnector;



    /**
     * Create a new raw proxy reconnect task.
     *
     * @param pConnector proxy connector.
     * @param pDeviceSession device session.
     */
    public FRawProxyReconnectTask(final FAbstractProxyConnector pConnector, final IoSession pDeviceSession) {

        mDeviceSession = pDeviceSession;
        mConnector = pConnector;
    }


    @Override
    public void run() {

        mLogger.debug("RawProxy handler: trying reconnect ...");

        // The device session must carry this attribute; without it the new proxy session could not
        // be registered.
        SessionConfig tConfig = (SessionConfig)mDeviceSession.getAttribute("CONFIG");
        if (tConfig == null) {
            mLogger.error("RawProxy handler: failed to reconnect, session config must not be null");
            // Cancelling here stops retries for good, because the missing config will not appear
            // between runs.
            cancel();
            return;
        }

        try {
            // createSession waits up to ten seconds per attempt, so each run may block the timer
            // thread that long.
            IoSession tSession = mConnector.createSession(mDeviceSession);
            if (tSession != null) {
                // Stored under the connector name, so the new session is registered under that
                // same name.
                tConfig.addProxySession(mConnector.getName(), tSession);
                mLogger.debug("RawProxy handler: Reconnected ...");
                cancel();
            }

        } catch (FException tException) {
            // The task is not cancelled here, so the next scheduled run tries again.
            mLogger.error("RawProxy handler: Error during reconnect!", tException);
        }
    }



}
