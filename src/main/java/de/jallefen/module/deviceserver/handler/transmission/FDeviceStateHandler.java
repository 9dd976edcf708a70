/*
 * Handles device state transmissions by logging the new state and its enabled flag at debug level;
 * nothing is saved or forwarded.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.transmission.extended.FDeviceStateTransmission;

import org.apache.mina.core.session.IoSession;

public class 	FDeviceStateHandler
				extends FAbstractTcpTransmissionHandler<FDeviceStateTransmission>
{

	@Override
	public void handleMessage(IoSession pSession, FDeviceStateTransmission pTransmission) throws Exception
	{
		mLogger.debug("---------- device state {} change to {}", pTransmission.getState(), pTransmission.isEnabled());
		
	}
}
