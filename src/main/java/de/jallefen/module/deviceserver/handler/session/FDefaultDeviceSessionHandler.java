/*
 * Default session handler that lets every message through to the registered handlers. After
 * handling, it records the time of the last data transfer for the session's device, and it does no
 * extra work when a session closes.
 */
package de.jallefen.module.deviceserver.handler.session;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

public 		class		FDefaultDeviceSessionHandler
			extends		FAbstractDeviceSessionHandler
{
	public FDefaultDeviceSessionHandler() throws Exception
	{
		super();
	}

	protected void afterMessageReceived(IoSession pSession, Object pMsg)
	{
		SessionConfig tConfig;
		Long tImei;
		FDeviceManager tDeviceManager;
		IDevice tDevice;

		tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		tImei = (tConfig != null) ? tConfig.getSessionId() : null;
		if (tImei != null) {
			tDeviceManager = FDeviceManager.getInstance();
			tDevice = tDeviceManager.getDevice(tImei.longValue());
			if (tDevice != null) {
				// Locking the device makes the compare, the setter and the DAO write one step
				// against other threads that lock the same device, so the stored time only moves
				// forward.
				synchronized (tDevice) {
					// check last data transfer

					long tTimestamp = System.currentTimeMillis();

					if (tTimestamp > tDevice.getLastDataTransfer()) {
						tDevice.setLastDataTransfer(tTimestamp);
						getDeviceDao().updateLastDataTransfer(tDevice);
					}
				}
			}
		}
	}

	protected boolean beforeMessageReceived(IoSession pSession, Object pMsg)
	{
		// Returning true sends every non-null message on to its registered handler.
		return true;
	}

	protected void onSessionClosed(long pImei, SessionConfig pSessionConfig)
	{
	}

}
