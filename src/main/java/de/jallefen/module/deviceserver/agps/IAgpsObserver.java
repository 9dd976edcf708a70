package de.jallefen.module.deviceserver.agps;

import de.jallefen.module.deviceserver.agps.types.EAgpsJobResult;
import de.jallefen.module.deviceserver.device.IDevice;

/**
 * Receives the progress and the final result of AGPS update jobs, each reported with the device
 * being updated.
 */
public interface IAgpsObserver {

	/**
	 * Update the observer with the current percent value about the progress of a
	 * update process.
	 * 
	 * @param pJob
	 *            device being updated
	 * @param pProcessPercent
	 *            progress in percent
	 */
	void updateProcess(IDevice pJob, long pProcessPercent);

	/**
	 * Update the observer with the result of an update job.
	 * 
	 * @param pJob
	 *            device being updated
	 * @param pJobResult
	 *            result of the job
	 */
	void updateFinished(IDevice pJob, EAgpsJobResult pJobResult);
}
