package de.jallefen.module.deviceserver.agps.service;

import de.jallefen.module.deviceserver.agps.IAgpsObserver;
import de.jallefen.module.deviceserver.agps.types.EAgpsJobResult;
import de.jallefen.module.deviceserver.agps.types.EAgpsState;
import de.jallefen.module.deviceserver.device.IDevice;

/**
 * AGPS operations on a single device. checkAgpsState only reads device timestamps. uploadAgps may
 * start a background job, whose outcome reaches the device record through the job's callbacks.
 */
public interface IAgpsService {
	/**
	 * Checks the AGPS state of the device. Every device stores its AGPS time
	 * stamp as well as the time stamp of the last bad AGPS data. On the base of
	 * these values the state of the AGPS data is calculated.
	 * 
	 * @param pDevice
	 *            device to check
	 * @return AGPS state
	 */
	public EAgpsState checkAgpsState(IDevice pDevice);
	
	/**
	 * Starts an upload of AGPS data to the device.
	 * 
	 * @param pDevice
	 *            device to upload AGPS data
	 * @param pObserver
	 *            observer to report upload result to
	 * @return job result
	 */
	public abstract EAgpsJobResult uploadAgps(IDevice pDevice, IAgpsObserver pObserver);
}
