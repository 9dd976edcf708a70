/*
 * Base for named proxy connectors that open outgoing proxy sessions on behalf of a device session.
 * A subclass or caller must set the MINA connector with setConnector before createSession is used.
 * Each created session carries two attributes: the connector itself and the device session it
 * belongs to. The raw session handler later reads the device session back when the proxy session
 * closes.
 */
package de.jallefen.module.deviceserver.server.proxy;

import de.jallefen.FException;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;

/**
 * Abstract class for proxy connectors.
 */
public abstract class FAbstractProxyConnector {

    /**
     * Session attribute keys under which createSession stores this connector and the owning device
     * session.
     */
    public final static String CONNECTOR = "connector";
    public final static String DEVICESESSION = "devicesession";

    private String mName;
    private IoConnector mConnector;



    /**
     * Create a new proxy session.
     *
     * @param pDeviceSession device session.
     * @return created session.
     * @throws FException if creation of a new session fails.
     */
    public final IoSession createSession(final IoSession pDeviceSession) throws FException {

        final ConnectFuture tFuture = mConnector.connect();
        // Blocks for at most 10000 ms and is not cut short by thread interrupts; on timeout the
        // future is simply not connected.
        tFuture.awaitUninterruptibly(10000);// wait 10 seconds

        if (tFuture.isConnected()) {

            final IoSession tSession = tFuture.getSession();
            tSession.setAttribute(CONNECTOR, this);
            tSession.setAttribute(DEVICESESSION, pDeviceSession);
            return tSession;

        } else {
            // Both a timeout and a failed connect end here, so callers get either a connected
            // session or this exception; the connector name identifies which proxy failed.
            throw new FException("failed to create a proxy session on connector [" + mName + "]");
        }
    }



    public final String getName() {
        return mName;
    }



    public final void setName(final String pName) {
        mName = pName;
    }

    public final IoConnector getConnector() {
        return mConnector;
    }



    public final void setConnector(final IoConnector pConnector) {
        mConnector = pConnector;
    }

}
