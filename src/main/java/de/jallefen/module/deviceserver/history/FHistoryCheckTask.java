/*
 * Timer task that, on each run, asks the history service for the sync state of the device behind
 * every current server session. It starts a sync, with itself as observer, unless the state is
 * MANUAL or SYNCED. As observer it only decrements the history config's job count when a job ends,
 * through the four-argument syncFinished or clearFinished.
 */
package de.jallefen.module.deviceserver.history;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.service.FAbstractHistoryService;
import de.jallefen.module.deviceserver.history.service.IHistoryService;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;
import de.jallefen.module.deviceserver.history.types.EHistorySyncState;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.util.Collection;
import java.util.TimerTask;

public class FHistoryCheckTask extends TimerTask implements IHistoryJobObserver
{
	private IHistoryService mHistoryService = null;

	public FHistoryCheckTask(IHistoryService pHistoryService)
	{
		mHistoryService = pHistoryService;
	}

	@Override
	public void run()
	{
		Collection<? extends FAbstractServerSession> tSessions = FServerSessionManager.getInstance().getServerSessions();
		for (FAbstractServerSession tSession : tSessions)
		{
			IDevice tDevice = tSession.getDevice();
			EHistorySyncState tHistorySyncState = mHistoryService.checkSyncState(tDevice);
			// Any other state, including null, starts a new sync.
			if ((tHistorySyncState != EHistorySyncState.MANUAL) && (tHistorySyncState != EHistorySyncState.SYNCED))
				mHistoryService.syncronizeHistory(tDevice, this);
		}
	}

	// implementation of IHistoryJobObserver
	@Override
	public void syncFinished(IDevice pDevice, EHistoryJobResult pResult)
	{}

	/**
	 * The cast requires the service passed to the constructor to be an FAbstractHistoryService.
	 */
	@Override
	public void syncFinished(IDevice pDevice, EHistoryJobResult pResult, long pMinTimestamp, long pMaxTimestamp)
	{
		((FAbstractHistoryService) mHistoryService).getHistoryConfig().decrementJobCount(); // the job has ended
	}

	@Override
	public void clearFinished(IDevice pDevice, EHistoryJobResult pResult)
	{
		((FAbstractHistoryService) mHistoryService).getHistoryConfig().decrementJobCount(); // the job has ended
	}

	@Override
	public void syncProcess(IDevice pDevice, long pBytesAvailable, long pPercentsTransmitted)
	{}
}
