package de.jallefen.module.deviceserver.history;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;

/**
 * Receives the results of per-device history sync and clear jobs, plus regular progress updates
 * while a sync runs. The four-argument syncFinished also reports the timestamps of the earliest
 * and latest available history messages.
 */
public interface IHistoryJobObserver
{
	/**
	 * this method is called to inform the job observer about the result of the synchronization job.
	 * 
	 * @param pDevice
	 *            the affected device
	 * @param pResult
	 *            a EHistoryJobResult object indicating the job result
	 */
	public void syncFinished(IDevice pDevice, EHistoryJobResult pResult);
	
	/**
	 * this method is called to inform the job observer about the result of the synchronization job.
	 * 
	 * @param pDevice
	 *            the affected device
	 * @param pResult
	 *            a EHistoryJobResult object indicating the job result
	 * @param pMinTimestamp the earliest available history message (as timestamp)
	 * @param pMaxTimestamp the latest available history message (as timestamp)
	 */
	public void syncFinished(IDevice pDevice, EHistoryJobResult pResult, long pMinTimestamp, long pMaxTimestamp);

	/**
	 * this method is called to inform the job observer about the result of the clear job.
	 * 
	 * @param pDevice
	 *            the affected device
	 * @param pResult
	 *            a EHistoryJobResult object indicating the job result
	 */
	public void clearFinished(IDevice pDevice, EHistoryJobResult pResult);

	/**
	 * callback-method, which is called regularly to update a running sync transfer
	 * 
	 * @param pBytesAvailable
	 * @param pPercentsTransmitted
	 */
	public void syncProcess(IDevice pDevice, long pBytesAvailable, long pPercentsTransmitted);
}
