package de.jallefen.module.deviceserver.agps.service;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.agps.FAgpsResource;
import de.jallefen.module.deviceserver.agps.IAgpsObserver;
import de.jallefen.module.deviceserver.agps.config.FAgpsConfig;
import de.jallefen.module.deviceserver.agps.types.EAgpsJobResult;
import de.jallefen.module.deviceserver.agps.types.EAgpsState;
import de.jallefen.module.deviceserver.agps.upload.FAgpsJob;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Uploads almanach data to connected devices
 *
 */
public class FAgpsService implements IAgpsService, BeanFactoryAware
{

    /** millis for expiring almanach data of a device */
	private static final long REFRESH_INTERVAL = (1000l * 60 * 60 * 24 * 5);  // 5 days

	/** logger */
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/** bean factory */
	private BeanFactory mBeanFactory;

	/** loaded almanach config */
	private FAgpsConfig mAgpsConfig;
	/** session manager */
	private FServerSessionManager mServerSessionManager;
	/** loads almanach data for uploding asynch from download downloader */
	private FResourceManager mResourceManager;

	/**
	 * Check the current APGS state of a device.
	 *
	 * @param pDevice device which should be checked
	 *
	 * @return APGS state
	 */
	@Override
	public EAgpsState checkAgpsState(IDevice pDevice)
	{
		// sanity
		if (pDevice == null) {
			// A null device returns UNKNOWN before the config is read.
			return EAgpsState.UNKNOWN;
		}

		// device not registered for APGS usage
		if (!pDevice.isAgpsEnabled()) {
			return EAgpsState.NOAPGS;
		}

		// EXPIRED needs both conditions. The last bad sync must be older than getBadSyncInterval,
		// and the last update older than REFRESH_INTERVAL (5 days, 432,000,000 ms). A recent bad
		// sync keeps the state VALID for that interval. Math.abs also treats future timestamps by
		// their distance.
		long tCurrent = System.currentTimeMillis();

		// expired, if the last bad sync and the last APGS update are both older than their intervals
		if ((Math.abs(tCurrent - pDevice.getLastBadAgps()) > mAgpsConfig.getBadSyncInterval()) &&
			(Math.abs(tCurrent - pDevice.getAgpsTimestamp()) > REFRESH_INTERVAL)) {
			return EAgpsState.EXPIRED;
		}

		return EAgpsState.VALID;
	}

	/**
	 * Uploads almanach updats to a device ...
	 *
	 *
	 * @param pDevice device, which almanach data should be updated
	 * @param pObserver observer to observe upload proegress. Can be null.
	 *
	 * @return EAgpsJobResult
	 */
	@Override
	public EAgpsJobResult uploadAgps(IDevice pDevice, IAgpsObserver pObserver)
	{
		// sanity
		if (pDevice == null) {
			return EAgpsJobResult.UNKNOWN_DEVICE;
		}

		// Sessions are looked up by the IMEI as a Long, and a missing session means OFFLINE.
		FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(Long.valueOf(pDevice.getImei()));

		// check, if the device is connected
		if (tServerSession == null) {
			return EAgpsJobResult.OFFLINE;
		}

		// The slot is reserved before the remaining checks, so every later failure path must call
		// decrementJobCount, as NOT_SUPPORTED and BUSY do. After OK, this method never releases
		// the slot.
		if (!mAgpsConfig.incrementJobCount()) {
			return EAgpsJobResult.EXCEEDS_LIMIT;
		}

		// get resource from download
		FAbstractResource tResource = mResourceManager.getResource("7 day alamanac");
		if (!(tResource instanceof FAgpsResource)) {
			mAgpsConfig.decrementJobCount();
			return EAgpsJobResult.NOT_SUPPORTED;
		}

		FAgpsResource tAgpsResource = (FAgpsResource)tResource;

		FAgpsJob tAgpsJob = mBeanFactory.getBean("agpsJob", FAgpsJob.class);
		tAgpsJob.setDevice(pDevice);
		tAgpsJob.setResource(tAgpsResource);
		tAgpsJob.setJobObserver(pObserver);

		// The job is started only after the session accepts it. A refusal releases the slot and
		// returns BUSY.
		if (!tServerSession.addSessionJob(tAgpsJob, true)) {
			mAgpsConfig.decrementJobCount();
			return EAgpsJobResult.BUSY;
		}

		tAgpsJob.start();

		return EAgpsJobResult.OK;
	}

	/**
	 * @return the agpsConfig
	 */
	public final FAgpsConfig getAgpsConfig() {
		return mAgpsConfig;
	}

	/**
	 * @param pAgpsConfig the agpsConfig to set
	 */
	public final void setAgpsConfig(FAgpsConfig pAgpsConfig) {
		this.mAgpsConfig = pAgpsConfig;
	}

	/**
	 * @return the serverSessionManager
	 */
	public final FServerSessionManager getServerSessionManager() {
		return mServerSessionManager;
	}

	/**
	 * @param pServerSessionManager the serverSessionManager to set
	 */
	public final void setServerSessionManager(
			FServerSessionManager pServerSessionManager) {
		this.mServerSessionManager = pServerSessionManager;
	}

	/**
	 * @return the resourceManager
	 */
	public final FResourceManager getResourceManager() {
		return mResourceManager;
	}

	/**
	 * @param pResourceManager the resourceManager to set
	 */
	public final void setResourceManager(FResourceManager pResourceManager) {
		this.mResourceManager = pResourceManager;
	}

	@Override
	public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {

		mBeanFactory = pBeanFactory;
	}

}
