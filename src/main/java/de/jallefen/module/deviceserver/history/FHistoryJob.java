package de.jallefen.module.deviceserver.history;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionResult;
import de.jallefen.module.deviceserver.command.transmitter.FTransmissionResponse;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.command.FStringGpsHistoryClearCommand;
import de.jallefen.module.deviceserver.history.command.FStringGpsHistoryReadCommand;
import de.jallefen.module.deviceserver.history.command.FStringGpsHistorySetReadAllCommand;
import de.jallefen.module.deviceserver.history.types.EHistoryJobMode;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.session.ISessionJob;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * this class implements the synchronization of the device history.<BR>
 * only the read mode is supported, the push mode results in NOT_SUPPORTED.<BR>
 *<BR>
 * to start the job call the start() method (this is inherited from Thread)
 *
 */
public class FHistoryJob extends Thread implements ISessionJob
{
	private FLogger						mLogger						= FLoggerFactory.getLogger(getClass());

	// required FServerSessionManager
	private FServerSessionManager		mServerSessionManager;

	// required IDeviceDao
	private IDeviceDao					mDeviceDao;

	// required device
	private IDevice						mDevice;

	// get min/max timestamps of available history data
	private long						mMinHistoryTimestamp;
	private long						mMaxHistoryTimestamp;

	// sync process data
	private long						mAvailableBytes				= 0;
	/**
	 * Counts packets at 512 bytes each, not the real payload size.
	 */
	private int							mTransmittedBytes			= 0;

	private EHistorySyncMode			mSyncMode;

	/**
	 * SYNC unless set otherwise. A sync mode other than PUSH or READ ends the job with UNDEFINED.
	 */
	private EHistoryJobMode				mJobMode					= EHistoryJobMode.SYNC;

	// optional job observer
	private IHistoryJobObserver			mJobObserver;

	// auto-clear
	private boolean						mAutoClear					= false;

	// command transmitter
	private FTransmitter				mTransmitter				= new FTransmitter();

	/**
	 * sets the history sync mode
	 * 
	 * @param pSyncMode
	 */
	public final void setSyncMode(EHistorySyncMode pSyncMode)
	{
		mSyncMode = pSyncMode;
	}

	/**
	 * sets the job mode to sync or clear
	 * 
	 * @param pMode
	 */
	public final void setJobMode(EHistoryJobMode pMode)
	{
		mJobMode = pMode;
	}

	/**
	 * set auto-clear mode
	 * 
	 * @param pAutoClear
	 */
	public final void setAutoClear(boolean pAutoClear)
	{
		mAutoClear = pAutoClear;
	}

	/**
	 * sets the optional job observer.<BR>
	 * if supplied, it will be called to indicate the job result.
	 * 
	 * @param pJobObserver
	 *            a valid implementation of IHistoryJobObserver or null, if no observer is needed
	 */
	public final void setJobObserver(IHistoryJobObserver pJobObserver)
	{
		mJobObserver = pJobObserver;
	}

	/**
	 * returns the device object
	 * 
	 * @return
	 */
	public final IDevice getDevice()
	{
		return mDevice;
	}

	/**
	 * sets the device, which should be synchronized
	 * 
	 * @param pDevice
	 */
	public final void setDevice(IDevice pDevice)
	{
		mDevice = pDevice;
	}

	/**
	 * returns the server session manager object
	 * 
	 * @return
	 */
	public final FServerSessionManager getServerSessionManager()
	{
		return mServerSessionManager;
	}

	/**
	 * set the FServerSessionManager.<BR>
	 * this is used to locate the required FAbstractServerSession object of the device
	 * 
	 * @param pServerSessionManager
	 */
	public final void setServerSessionManager(FServerSessionManager pServerSessionManager)
	{
		mServerSessionManager = pServerSessionManager;
	}

	/**
	 * returns the device DAO object
	 * 
	 * @return
	 */
	public final IDeviceDao getDeviceDao()
	{
		return mDeviceDao;
	}

	/**
	 * sets the DAO to be used to update the last successful/unsuccessful synchronization timestamps
	 * 
	 * @param pDeviceDao
	 */
	public final void setDeviceDao(IDeviceDao pDeviceDao)
	{
		mDeviceDao = pDeviceDao;
	}

	/**
	 * start the synchronization process
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		mLogger.debug("[{}] history sync job started.", mDevice.getImei());

		// ANY problem -> history sync was not finished successful

		EHistoryJobResult tJobResult = EHistoryJobResult.UNDEFINED;

		// Every path through SYNC or CLEAR ends in exactly one finish callback, which also removes
		// this job from the server session.
		switch (mJobMode)
		{
		case SYNC:
			switch (mSyncMode)
			{
			case PUSH:
				tJobResult = EHistoryJobResult.NOT_SUPPORTED;
				break;

			case READ:
				tJobResult = syncHistoryOverRead();
				break;

			default:
				break;
			}

			syncFinished(tJobResult);
			break;

		case CLEAR:

			tJobResult = clearHistory();
			clearFinished(tJobResult);
			break;

		default:
			break;
		}
		mLogger.debug("[{}] history sync job finished.", mDevice.getImei());
	}

	/**
	 * this sub-routine reads the history and requests the clear of all history data (optional) after the
	 * synchronisation<BR>
	 * 
	 * @return
	 */
	private EHistoryJobResult syncHistoryOverRead()
	{
		// The device is first asked to mark all history for reading. Its answer carries the byte
		// count used for progress.
		FTransmissionResponse tResponse = sendAndWait(new FStringGpsHistorySetReadAllCommand(FServerSessionManager
				.getInstance().getServerSession(mDevice.getImei()), mTransmitter));

		switch (tResponse.getResult())
		{
		case SUCCESS:

			// parse the available number of bytes from the response ("<count> Bytes ...")
			if (tResponse.getResponse() != null)
			{
				String tEntry = (String) tResponse.getResponse().get(0);
				mLogger.debug("{}", tEntry);
				StringTokenizer tTokenizer = new StringTokenizer(tEntry.trim(), " ", false);
				// Expects "<count> Bytes ..." with at least three tokens; "2048 Bytes available"
				// gives 2048. Any other shape leaves the count at 0, and an unparsable count sets
				// it to 0.
				if (tTokenizer.countTokens() > 2)
				{
					String tCount = tTokenizer.nextToken();
					String tKey = tTokenizer.nextToken();
					if (tKey.equals("Bytes"))
					{
						try
						{
							mAvailableBytes = Long.parseLong(tCount);
						}
						catch (NumberFormatException tException)
						{
							// cannot parse value
							mAvailableBytes = 0;
						}
					}
				}
			}

			// start on data processing
			syncProcess(mAvailableBytes, mTransmittedBytes);

			// this method handle a history read
			tResponse = readHistory();

			// after transfer of history data this trigger command clear all data (deletes 'all read' state)
			if (mAutoClear && tResponse.getResult() == ETransmissionResult.SUCCESS)
				return clearHistory();

			// else check transmission result
			switch (tResponse.getResult())
			{
			case SUCCESS:
				return EHistoryJobResult.OK;

			case TIMEOUT:
				return EHistoryJobResult.TIMEOUT;

			default:
				return EHistoryJobResult.ERROR;
			}

		case TIMEOUT:
			return EHistoryJobResult.TIMEOUT;

		default:
			return EHistoryJobResult.ERROR;
		}
	}

	/**
	 * deletes the complete history on the device with a common command
	 * 
	 * @return
	 */
	private EHistoryJobResult clearHistory()
	{
		FTransmissionResponse tResponse = sendAndWait(new FStringGpsHistoryClearCommand(FServerSessionManager
				.getInstance().getServerSession(mDevice.getImei()), mTransmitter));

		switch (tResponse.getResult())
		{
		case SUCCESS:
			return EHistoryJobResult.OK;

		case TIMEOUT:
			return EHistoryJobResult.TIMEOUT;

		default:
			return EHistoryJobResult.ERROR;
		}
	}

	/**
	 * This method try to send an command to the device and retry that by timeout.<BR>
	 * 
	 * @param pCmd
	 *            - an <code>ICommand</code>
	 * @return an transmission response with a <code> ETransmissionResult</code> as result, which indicates success or
	 *         failure
	 */
	private FTransmissionResponse sendAndWait(ICommand pCmd)
	{
		// Retry limit and timeout for a single command. The loop returns once the command's retry
		// count exceeds 1.
		int tRetries = 1; // INITIALIZE DEFAULT
		int tTimeout = 30000; // INITIALIZE DEFAULT

		FTransmissionResponse tResponse = new FTransmissionResponse(ETransmissionResult.UNDEFINED);
		// Ends on SUCCESS, ABORT, interruption, exhausted retries or a missing session. An
		// interruption before the first send returns the initial UNDEFINED response.
		do
		{
			// cancel conditions
			if ((pCmd.getRetries() > tRetries) || (tResponse.getResult() == ETransmissionResult.ABORT)
					|| (tResponse.getResult() == ETransmissionResult.SUCCESS) || (isInterrupted()))
				return tResponse;

			if (isInterrupted())
				return new FTransmissionResponse(ETransmissionResult.ABORT);

			FAbstractSession tSession = FServerSessionManager.getInstance().getServerSession(mDevice.getImei());
			if (tSession == null)
				return new FTransmissionResponse(ETransmissionResult.ERROR);
			tResponse = mTransmitter.sendAndWait(tSession, pCmd, tTimeout);
		}
		while (true);
	}

	/**
	 * splits the read and process command chain in two parts:<BR>
	 * <BR>
	 * 1.) read n packets and put them in the response queue and stays in a running state<BR>
	 * <BR>
	 * 2.) process all packets (responses)<BR>
	 * <BR>
	 * failed packets are resent until their retry limit is reached. The loop ends when the device reports a
	 * completed readout, on any failure or on interruption.
	 * 
	 * @return a FTransmissionResponse, which has an ETransmissionResult as result
	 */
	private FTransmissionResponse readHistory()
	{
		// Holds the read commands sent and not yet answered successfully.
		Queue<ICommand> tSentCmds = new LinkedList<ICommand>();
		FAbstractSession tSession = FServerSessionManager.getInstance().getServerSession(mDevice.getImei());
		boolean tReady = false;

		int tMaxRetries = 5; // INITIALIZE DEFAULT
		int tSlotCount = 8; // INITIALIZE DEFAULT
		int tTimeout = 30000; // INITIALIZE DEFAULT

		// Each pass sends one new read command, then processes all answers. The loop ends only
		// when the device reports a completed readout or the thread is interrupted.
		do
		{
			if (tReady || isInterrupted())
				break;

			// read n commands
			ICommand tCmd = new FStringGpsHistoryReadCommand(tSession, mTransmitter);
			tSentCmds.offer(tCmd);
			FTransmissionResponse tResponse = mTransmitter.sendOverQueue(tSession, tCmd, tSlotCount, tTimeout);

			// A failed send ends the whole readout with that result.
			if (tResponse.getResult() != ETransmissionResult.SUCCESS)
			{
				tSentCmds.clear();
				return tResponse;
			}

			// process commands
			List<ICommand> tAnswers = mTransmitter.processResponses(tSentCmds);

			if ((tAnswers == null) || (isInterrupted()))
			{
				tSentCmds.clear();
				return new FTransmissionResponse(ETransmissionResult.ABORT);
			}

			for (ICommand tAnswer : tAnswers)
			{
				if (tAnswer.getResponse().isTimeout() || !tAnswer.getResponse().isSuccess())
				{
					// check limit of retries
					if (tAnswer.getRetries() <= tMaxRetries)
					{
						// retry sending again
						tResponse = mTransmitter.sendOverQueue(tSession, tAnswer, tSlotCount, tTimeout);
						if (tResponse.getResult() != ETransmissionResult.SUCCESS)
						{
							tSentCmds.clear();
							return tResponse;
						}
					}
					else
					{
						tSentCmds.clear();
						return tAnswer.getResponse().isTimeout() ? new FTransmissionResponse(
								ETransmissionResult.TIMEOUT) : new FTransmissionResponse(ETransmissionResult.ERROR,
								tAnswer.getResponse().getResponseData());
					}
				}
				else
				{
					tSentCmds.remove(tAnswer);

					List<String> tData = tAnswer.getResponse().getResponseData();

					if (tData != null)
					{
						int i = 0;
						for (String tDataLine : tData)
						{
							mLogger.debug("RESULT DATA: {} at index {}", tDataLine, i++);
						}
						// Completion is detected from the second-to-last response line, compared
						// case-insensitively. A reply with fewer than two lines never completes.
						tReady = (tData.size() > 1 && tData.get(tData.size() - 2).toLowerCase()
								.contains("readout completed"));
						mLogger.debug("result is {}", tReady);
					}

					mTransmittedBytes += 512; // each packet is counted as 512 bytes
					// Example: 2048 bytes available and 3 packets counted gives 1536 bytes and
					// (int)(153600.0) / 2048 = 75 percent. With 0 bytes available, the first
					// packet already reports 100.
					syncProcess(mAvailableBytes,
							(mAvailableBytes < 0 ? 0
									: mAvailableBytes <= mTransmittedBytes ? 100
											: (int) (100.0 * mTransmittedBytes) / mAvailableBytes));
					tSentCmds.remove(tAnswer);
				}
			}
		}
		while (true);
		// SUCCESS only when the completion marker was seen. An interrupted loop gives ABORT.
		return tReady ? new FTransmissionResponse(ETransmissionResult.SUCCESS) : new FTransmissionResponse(
				ETransmissionResult.ABORT);
	}

	/**
	 * callback method, which is called if the job ends (sync).<BR>
	 * this method sets the device's last sync timestamp and calls the registered job observer.
	 * 
	 * @param pResult
	 */
	private void syncFinished(EHistoryJobResult pResult)
	{
		// end-of-job, remove job from server-session pending jobs
		FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(mDevice);
		if (tServerSession != null) // the device may have gone offline meanwhile
			tServerSession.removeSessionJob(this);

		switch (pResult)
		{
		case OK:
			// update device's last sync
			mDevice.setLastSync(System.currentTimeMillis());
			mDeviceDao.save(mDevice);
			break;

		default:
			// update device's last (unsuccessful) sync timestamp
			mDevice.setLastBadSync(System.currentTimeMillis());
			break;
		}

		if (mJobObserver != null)
			mJobObserver.syncFinished(mDevice, pResult, mMinHistoryTimestamp, mMaxHistoryTimestamp);
	}

	/**
	 * callback method, which is called if the job ends with an optional clear request.
	 * 
	 * @param pResult
	 */
	private void clearFinished(EHistoryJobResult pResult)
	{
		// end-of-job, remove job from server-session pending jobs
		FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(mDevice);
		if (tServerSession != null) // the device may have gone offline meanwhile
			tServerSession.removeSessionJob(this);

		switch (pResult)
		{
		case OK:
			// update device's last sync
			mDevice.setLastSync(System.currentTimeMillis());
			mDeviceDao.save(mDevice);
			break;

		default:
			// update device's last (unsuccessful) sync timestamp
			mDevice.setLastBadSync(System.currentTimeMillis());
			break;
		}

		if (mJobObserver != null)
			mJobObserver.clearFinished(mDevice, pResult);
	}

	/**
	 * callback-method, which is called regularly to update a running sync transfer
	 * 
	 * @param pBytesAvailable
	 * @param pPercentsTransmitted
	 */
	private void syncProcess(long pBytesAvailable, long pPercentsTransmitted)
	{
		if (mJobObserver != null)
			mJobObserver.syncProcess(mDevice, pBytesAvailable, pPercentsTransmitted);
	}

	/**
	 * cancels the job
	 */
	@Override
	public boolean cancelJob()
	{
		interrupt();
		return true;
	}

	/**
	 * A stored value of 0 counts as unset, so the first call takes both values. Example: (100,
	 * 200) then (50, 150) leaves min 50 and max 200.
	 */
	public void updateHistoryTimestamps(long pMin, long pMax)
	{
		if ((mMinHistoryTimestamp == 0) || (pMin < mMinHistoryTimestamp))
			mMinHistoryTimestamp = pMin;
		if ((mMaxHistoryTimestamp == 0) || (pMax > mMaxHistoryTimestamp))
			mMaxHistoryTimestamp = pMax;
	}
}
