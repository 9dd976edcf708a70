/*
 * Logs the class name of each received command transmission and prints its text form to standard
 * output.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import org.apache.mina.core.session.IoSession;

public class FTestMessageHandler extends FAbstractTcpTransmissionHandler<FCommandTransmission>
{

	@Override
	public void handleMessage(IoSession pSession, FCommandTransmission pTransmission) throws FException
	{
	  mLogger.info(pTransmission.getClass().getName());
	  System.out.println(pTransmission.toString());
	}

}
