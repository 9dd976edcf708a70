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
 * Decides whether a device needs new AGPS data and starts upload jobs. It counts running jobs
 * through FAgpsConfig to enforce the job limit.
 */
public class FAgpsService implements IAgpsService, BeanFactoryAware {
	/** 5 day refresh interval. */
	private static final long REFRESH_INTERVAL = 5 * 24 * 3600 * 1000;

	/** Instance of the logger. */
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/** Reference to the spring framework bean factory. */
	private BeanFactory mBeanFactory;

	/** Reference to the AGPS configuration. */
	private FAgpsConfig mAgpsConfig;

	/** Reference to the server session manager. */
	private FServerSessionManager mServerSessionManager;

	/** Reference to the resource manager. */
	private FResourceManager mResourceManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.agps.service.IAgpsService#checkAgpsState
	 * (de.jallefen.module.deviceserver.device.IDevice)
	 */
	public EAgpsState checkAgpsState(IDevice pDevice) {
		if (pDevice == null) {
			// device is invalid
			return EAgpsState.UNKNOWN;
		}

		if (!pDevice.isAgpsEnabled()) {
			// device doesn't support AGPS
			return EAgpsState.NOAPGS;
		}

		// Both deltas use Math.abs, so a device timestamp in the future counts as recent as well.
		// A stored 0 gives a delta of about the current epoch time, which passes both checks.
		long tCurrent = System.currentTimeMillis();

		long tBadDelta = Math.abs(tCurrent - pDevice.getLastBadAgps());
		// The bad-upload check comes first. After a failed or aborted upload it reports VALID,
		// even for expired data, until the bad sync interval has passed, so no retry starts early.
		if (tBadDelta <= mAgpsConfig.getBadSyncInterval()) {
			// last bad AGPS data is too recent - no new upload yet
			return EAgpsState.VALID;
		}

		long tAgpsDelta = Math.abs(tCurrent - pDevice.getAgpsTimestamp());
		// REFRESH_INTERVAL is 5*24*3600*1000 = 432,000,000 ms. It is computed in int arithmetic
		// and stays below 2,147,483,647.
		if (tAgpsDelta <= REFRESH_INTERVAL) {
			// device has valid AGPS data - data is valid
			return EAgpsState.VALID;
		}

		// AGPS data is outdated - data is expired
		return EAgpsState.EXPIRED;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.agps.service.IAgpsService#uploadAgps(de
	 * .jallefen.module.deviceserver.device.IDevice,
	 * de.jallefen.module.deviceserver.agps.IAgpsObserver)
	 */
	public EAgpsJobResult uploadAgps(IDevice pDevice, IAgpsObserver pObserver) {
		if (pDevice == null) {
			return EAgpsJobResult.UNKNOWN_DEVICE;
		}

		// check server session - upload is only allowed if server session
		// exists, status is unimportant here
		FAbstractServerSession tServerSession = mServerSessionManager
				.getServerSession(pDevice.getImei());
		if (tServerSession == null) {
			return EAgpsJobResult.OFFLINE;
		}

		// check limitation
		if (!mAgpsConfig.incrementJobCount()) {
			// incrementJobCount reserves a slot. Every later path that does not start the job must
			// call decrementJobCount. On OK the slot is not released in this method.
			return EAgpsJobResult.EXCEEDS_LIMIT;
		}

		// create upload job
		FAbstractResource tResource = mResourceManager
				.getResource("7 day alamanac");
		// instanceof also rejects a null result, so a missing resource ends as NOT_SUPPORTED after
		// the slot is released.
		if (!(tResource instanceof FAgpsResource)) {
			mAgpsConfig.decrementJobCount();
			return EAgpsJobResult.NOT_SUPPORTED;
		}
		FAgpsResource tAgpsResource = (FAgpsResource) tResource;
		
		// FIXME: inject into this class
		FAgpsJob tAgpsJob = mBeanFactory.getBean("agpsJob", FAgpsJob.class);
		// FAgpsJob is a Thread, and a Thread can be started only once. The "agpsJob" bean must
		// therefore yield a fresh instance on every call.
		tAgpsJob.setDevice(pDevice);
		tAgpsJob.setResource(tAgpsResource);
		tAgpsJob.setJobObserver(pObserver);

		// start job
		if (!tServerSession.addSessionJob(tAgpsJob, true)) {
			// job is busy
			mAgpsConfig.decrementJobCount();
			// The job was never started, so only the job count needs undoing.
			return EAgpsJobResult.BUSY;
		}

		// The job starts only after the session has accepted it, so the session knows about it
		// before any callback runs.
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
	 * @param pAgpsConfig
	 *            the agpsConfig to set
	 */
	public final void setAgpsConfig(FAgpsConfig pAgpsConfig) {
		mAgpsConfig = pAgpsConfig;
	}

	/**
	 * @return the serverSessionManager
	 */
	public final FServerSessionManager getServerSessionManager() {
		return mServerSessionManager;
	}

	/**
	 * @param pServerSessionManager
	 *            the serverSessionManager to set
	 */
	public final void setServerSessionManager(
			FServerSessionManager pServerSessionManager) {
		mServerSessionManager = pServerSessionManager;
	}

	/**
	 * @return the resourceManager
	 */
	public final FResourceManager getResourceManager() {
		return mResourceManager;
	}

	/**
	 * @param pResourceManager
	 *            the resourceManager to set
	 */
	public final void setResourceManager(FResourceManager pResourceManager) {
		mResourceManager = pResourceManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.
	 * springframework.beans.factory.BeanFactory)
	 */
	public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
		mBeanFactory = pBeanFactory;
	}
}
