/*
 * Handles ping transmissions from a device. When built with the active-ping flag, it writes the
 * string "ping\r\n" back on the same session and logs it with the session id from the CONFIG
 * attribute; otherwise it does nothing. With active ping on, a missing session or CONFIG raises
 * FException, and no ping is sent.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FPingTransmission;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

public class FPingTransmissionHandler extends
		FAbstractTcpTransmissionHandler<FPingTransmission> {

    /** active ping message */
    private static String sPing = "ping\r\n";
    private boolean mUseActivePing = false;

	/**
     * constructor
     * 
     * @param pUseActivePing send active ping flag
     */
	public FPingTransmissionHandler(boolean pUseActivePing) {
		mUseActivePing = pUseActivePing;
	}
	
	@Override
	public void handleMessage(IoSession pSession, FPingTransmission pTransmission)
			throws FException {

        if( mUseActivePing )
        {
            if( pSession==null )
            {
                throw new FException("session object is null. cancel default message handling.");
            }

            // CONFIG is used only for the session id in the log, but it is checked before the
            // write, so no ping is sent without it.
            SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
            if( tConfig==null )
            {
                throw new FException("Session config object missing for current session!");
            }

            pSession.write(sPing);
            mLogger.debug("[{}] Active ping sent to device.", tConfig.getSessionId());
        }
	}
	
}
