/*
 * Moves a connected device to another server. In its own thread it sends a cnf.set command with
 * the new server data over the device's session, then sends a disconnect and closes the session.
 * Both commands go through one transmitter with a 30-second timeout. Each loop stops on the
 * command's retry count, on interruption, or on a final result.
 */
package de.jallefen.module.deviceserver.job.maintenance;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionResult;
import de.jallefen.module.deviceserver.command.transmitter.FTransmissionResponse;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.job.delayed.IDelayedJob;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

public class FDelayedChangeDeviceIpJob extends Thread implements IDelayedJob
{
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private long mImei = 0;
	private String mServerData;
	
	
	public FDelayedChangeDeviceIpJob(String pServerIp, String pPort)
	{
		// With pServerIp srv and pPort 9000 this gives srv,9000, so the command becomes
		// cnf.set,TCP.CLIENT.CONNECT=1,srv,9000.
		mServerData = pServerIp + "," + pPort;
		this.setName("DelayedChangeDeviceIpJob");
	}

	@Override
	public void execute()
	{
		// An IMEI of zero means setImei was not called, so no thread starts. A Thread can be
		// started only once, so each instance serves a single execute.
		if (mImei > 0)
		{
			this.start();
		}
	}

	@Override
	public void setImei(long pImei)
	{
		mImei = pImei;
	}

	@Override
	public void run()
	{
		// create cnf.set command
		String tCmdString = "cnf.set,TCP.CLIENT.CONNECT=1," + mServerData;
		FAbstractServerSession tSession = FServerSessionManager.getInstance().getServerSession(mImei);
		FTransmitter tTransmitter = new FTransmitter();
		FPfalCommand tCmd = new FPfalCommand(tSession, tCmdString, tTransmitter);
		
		int tRetries = 1;
		int tTimeout = 30000;
		FTransmissionResponse tResponse = new FTransmissionResponse(ETransmissionResult.UNDEFINED); 
		while ((tCmd.getRetries() <= tRetries) 
			&& (tResponse.getResult() != ETransmissionResult.ABORT)
			&& (tResponse.getResult() != ETransmissionResult.SUCCESS)
			&& (tResponse.getResult() != ETransmissionResult.BROKEN)
			&& (!this.isInterrupted())
			)
		{
			// When no session exists for the IMEI, this loop ends at once, the second loop also
			// breaks, and the error is logged.
			if (this.isInterrupted() || tSession == null)
				break;
			
			if (tSession != null
				&& (tResponse = tTransmitter.sendAndWait(tSession, tCmd, tTimeout)).getResult() == ETransmissionResult.SUCCESS)
			{
				mLogger.info("[{}] device successfully switched to new server [{}]", mImei, mServerData);
				break;
			}
		}

		// create disconnect command
		String tResetString = "TCP.Client.Disconnect";
		// The disconnect is sent whether or not the switch to the new server succeeded.
		FPfalCommand tResetCmd = new FPfalCommand(tSession, tResetString, tTransmitter);
		
		tResponse = new FTransmissionResponse(ETransmissionResult.UNDEFINED); 
		while ((tResetCmd.getRetries() <= tRetries) 
				&& (tResponse.getResult() != ETransmissionResult.ABORT)
				&& (tResponse.getResult() != ETransmissionResult.SUCCESS)
				&& (!this.isInterrupted())
				)
		{
			if (this.isInterrupted() || tSession == null)
				break;
			
			if (tSession != null)
			{
				// The session is closed after one send, whatever its result, and the method
				// returns. The error log below is reached only when no send happens.
				tTransmitter.sendAndWait(tSession, tResetCmd, tTimeout);
				tSession.close();
				
				mLogger.info("[{}] device disconnected", mImei, mServerData);
				return;
			}
		}
		mLogger.error("[{}] changing device settings for server connect failed [{}]", mImei, mServerData);
	}
}
