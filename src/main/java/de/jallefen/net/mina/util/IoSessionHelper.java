package de.jallefen.net.mina.util;

import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

/**
 * Helpers for MINA {@link IoSession}s of the device port.
 */
public final class IoSessionHelper {

	private IoSessionHelper() {
	}

	/**
	 * Returns the value that names a session in log lines: the IMEI once the device has logged in
	 * (the session id of its {@link SessionConfig}), otherwise the MINA session id.
	 *
	 * @param pSession the session.
	 * @return IMEI or MINA session id.
	 */
	public static Object getSessionIdValue(IoSession pSession) {
		if (pSession == null)
			return null;
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);
		return tConfig != null && tConfig.getSessionId() != null ? tConfig.getSessionId() : pSession.getId();
	}
}
