package de.jallefen.module.deviceserver.device.observer.factory;

import de.jallefen.module.deviceserver.agps.IAgpsObserver;
import de.jallefen.module.deviceserver.device.observer.IDeviceObserver;
import de.jallefen.module.deviceserver.upload.job.FUploadJob;
import de.jallefen.module.deviceserver.upload.job.FUploadTask;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;

/**
 * Single source of observers for devices, uploads and agps. Each method documents a new instance
 * per call, so callers do not share observers.
 */
public interface IDeviceObserverFactory {

	/**
	 * Method will be called to create a device observer.
	 * 
	 * @return A new instance of {@link IDeviceObserver}.
	 */
	public IDeviceObserver createDeviceObserver();
	
	/**
	 * Method will be called to create a upload observer.
	 * 
	 * @param pUploadJob
	 * @param pUploadTask
	 * 
	 * @return A new instance of {@link IUploadObserver}.
	 */
	public IUploadObserver createUploadObserver(FUploadJob pUploadJob, FUploadTask pUploadTask);

	/**
	 * Method will be called to create a agps observer.
	 * 
	 * @return A new instance of {@link IAgpsObserver}.
	 */
	public IAgpsObserver createAgpsObserver();

}
