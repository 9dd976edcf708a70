/*
 * Decides whether a device's AGPS data is still usable and starts an upload job over the device's
 * open server session. Collaborators arrive through setters and the Spring BeanFactory, all of
 * which must be set before either service method runs. uploadAgps reserves a slot in FAgpsConfig's
 * job count before its later checks and releases it on each failure that follows. It then asks the
 * bean factory for a job, attaches it to the session and starts it only once the session has
 * accepted it.
 */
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

public class FAgpsService implements IAgpsService, BeanFactoryAware {

	// --- Constants -------------------------------------------------------
	
	private static final long REFRESH_INTERVAL = 5L * 24L * 60L * 60L * 1000L;
	
	// --- Instance Members ------------------------------------------------

	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	private BeanFactory mBeanFactory;
	
	private FAgpsConfig mAgpsConfig;
	private FServerSessionManager mServerSessionManager;
	private FResourceManager mResourceManager;
	
	// --- Methods ---------------------------------------------------------
	
	@Override
	public EAgpsState checkAgpsState(IDevice pDevice) {
		if (pDevice == null) {
			return EAgpsState.UNKNOWN;
		}
		if (!pDevice.isAgpsEnabled()) {
			return EAgpsState.NOAPGS;
		}
		// Check if there is a bad agps time interval to wait, first.
		long tCurrent = System.currentTimeMillis();
		// While a failed AGPS attempt lies within the bad-sync interval, VALID is returned
		// whatever the timestamp, so no new upload is triggered during that wait. Math.abs also
		// treats timestamps in the future as elapsed time.
		if (Math.abs(tCurrent - pDevice.getLastBadAgps()) >
				mAgpsConfig.getBadSyncInterval()) {
			// e.g. data stamped six days ago exceeds the five-day interval and reports EXPIRED.
			if (Math.abs(tCurrent - pDevice.getAgpsTimestamp()) >
					REFRESH_INTERVAL) {
				return EAgpsState.EXPIRED;
			} else {
				return EAgpsState.VALID;
			}
		} else {
			return EAgpsState.VALID;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EAgpsJobResult uploadAgps(
			final IDevice pDevice,
			final IAgpsObserver pObserver) {
		if (pDevice == null) {
			return EAgpsJobResult.UNKNOWN_DEVICE;
		}
		final FAbstractServerSession tServerSession =
				mServerSessionManager.getServerSession(Long.valueOf(pDevice.getImei()));
		if (tServerSession == null) {
			return EAgpsJobResult.OFFLINE;
		}
		// The slot is reserved first; false means the configured job limit is already reached.
		if (!mAgpsConfig.incrementJobCount()) {
			return EAgpsJobResult.EXCEEDS_LIMIT;
		}
		final FAbstractResource tResource =
				mResourceManager.getResource("7 day alamanac");
		// A missing resource (null) also fails this instanceof test, giving NOT_SUPPORTED.
		if (!(tResource instanceof FAgpsResource)) {
			mAgpsConfig.decrementJobCount();
			return EAgpsJobResult.NOT_SUPPORTED;
		}
		final FAgpsResource tAgpsResource = (FAgpsResource) tResource;
		
		// Create Job
		final FAgpsJob tAgpsJob = mBeanFactory.getBean(
				"agpsJob", FAgpsJob.class);
		tAgpsJob.setDevice(pDevice);
		tAgpsJob.setResource(tAgpsResource);
		tAgpsJob.setJobObserver(pObserver);
		
		// Add Job to ServerSession
		if (!tServerSession.addSessionJob(tAgpsJob, true)) {
			mAgpsConfig.decrementJobCount();
			return EAgpsJobResult.BUSY;
		}
		
		// Start the Job.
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

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.springframework.beans.factory.BeanFactory)
	 */
	@Override
	public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
		// Stored for uploadAgps, which needs it to create jobs.
		mBeanFactory = pBeanFactory;
	}
}
