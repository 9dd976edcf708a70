package de.jallefen.module.deviceserver.history.service;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.FHistoryJob;
import de.jallefen.module.deviceserver.history.IHistoryJobObserver;
import de.jallefen.module.deviceserver.history.config.FHistoryConfig;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;
import de.jallefen.module.deviceserver.history.types.EHistorySyncState;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Abstract implementation for history service.
 */
public abstract class FAbstractHistoryService implements IHistoryService, BeanFactoryAware {

	/**
	 * The logger is created for the runtime class, so subclasses log under their own name.
	 */
	protected FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private BeanFactory mBeanFactory;
	private FHistoryConfig mHistoryConfig;
	private FServerSessionManager mServerSessionManager;

	/**
	 * @return the beanFactory
	 */
	protected BeanFactory getBeanFactory() {
		return mBeanFactory;
	}

	/**
	 * @see org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.springframework.beans.factory.BeanFactory)
	 */
	@Override
	public void setBeanFactory(final BeanFactory pBeanFactory) throws BeansException {
		this.mBeanFactory = pBeanFactory;
	}

	/**
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice,
	 *      de.jallefen.module.deviceserver.history.IHistoryJobObserver)
	 */
	@Override
	public EHistoryJobResult syncronizeHistory(final IDevice pDevice, final IHistoryJobObserver pHistoryJobObserver) {
		// A start of 0 means the window begins at the epoch.
		return syncronizeHistory(pDevice, 0, pHistoryJobObserver);
	}

	/**
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice,
	 *      long, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
	 */
	@Override
	public EHistoryJobResult syncronizeHistory(final IDevice pDevice, final long pStart, final IHistoryJobObserver pHistoryJobObserver) {
		// The stop time is fixed to the moment of this call.
		return syncronizeHistory(pDevice, pStart, System.currentTimeMillis(), pHistoryJobObserver);
	}

	/**
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice,
	 *      long, long, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
	 */
	@Override
	public EHistoryJobResult syncronizeHistory(final IDevice pDevice, final long pStart, final long pStop, final IHistoryJobObserver pHistoryJobObserver) {
		// Falls back to the configured sync mode. setHistoryConfig must have been called before
		// this overload or checkSyncState is used.
		return syncronizeHistory(pDevice, pStart, pStop, mHistoryConfig.getSyncMode(), pHistoryJobObserver);
	}

	/**
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice,
	 *      long, long, de.jallefen.module.deviceserver.history.types.EHistorySyncMode,
	 *      de.jallefen.module.deviceserver.history.IHistoryJobObserver)
	 */
	@Override
	public abstract EHistoryJobResult syncronizeHistory(final IDevice pDevice, final long pStart, final long pStop, final EHistorySyncMode pSyncMode,
			final IHistoryJobObserver pHistoryJobObserver);

	/**
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#cancelHistoryJob(de.jallefen.module.deviceserver.device.IDevice)
	 */
	@Override
	public abstract EHistoryJobResult cancelHistoryJob(final IDevice pDevice);

	/**
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#clearHistory(de.jallefen.module.deviceserver.device.IDevice,
	 *      de.jallefen.module.deviceserver.history.IHistoryJobObserver)
	 */
	@Override
	public abstract EHistoryJobResult clearHistory(final IDevice pDevice, final IHistoryJobObserver pHistoryJobObserver);

	/**
	 * Getter for historyConfig.
	 *
	 * @return The historyConfig.
	 */
	public final FHistoryConfig getHistoryConfig() {
		return mHistoryConfig;
	}

	/**
	 * Setter for historyConfig.
	 *
	 * @param pHistoryConfig
	 *            The historyConfig to set.
	 */
	public final void setHistoryConfig(final FHistoryConfig pHistoryConfig) {
		this.mHistoryConfig = pHistoryConfig;
	}

	/**
	 * Getter for serverSessionManager.
	 *
	 * @return The serverSessionManager.
	 */
	public final FServerSessionManager getServerSessionManager() {
		return mServerSessionManager;
	}

	/**
	 * Setter for serverSessionManager.
	 *
	 * @param pServerSessionManager
	 *            The serverSessionManager to set.
	 */
	public final void setServerSessionManager(final FServerSessionManager pServerSessionManager) {
		this.mServerSessionManager = pServerSessionManager;
	}

	/**
	 * Method to get actual sync state for given <code>pDevice</code>. If the
	 * device is <code>null</code> then EHistorySyncState.UNKNOWN will be
	 * returned. If "auto sync" is deactivated then
	 * EHistorySyncState.MANUAL is returned.
	 * 
	 * @param pDevice
	 *            Device which wants its sync state.
	 * @return Sync state for given device.
	 * @see de.jallefen.module.deviceserver.history.service.IHistoryService#checkSyncState(de.jallefen.module.deviceserver.device.IDevice).
	 */
	@Override
	public EHistorySyncState checkSyncState(final IDevice pDevice) {
		// Check exceptional states.
		if (pDevice == null) {
			return EHistorySyncState.UNKNOWN;
		}
		// With auto sync off, the timestamps are never read and every non-null device reports
		// MANUAL.
		if (!mHistoryConfig.isAutoSync()) {
			return EHistorySyncState.MANUAL;
		}

		// Check time stamp of last sync job.
		final long tCurrent = System.currentTimeMillis();

		// The device counts as synced if either the last failed sync is within the bad interval or
		// the last good sync is within the good interval. With the defaults, a failure 10 minutes
		// ago gives SYNCED even when the last good sync is days old. Math.abs also treats
		// timestamps in the future as recent.
		if ((Math.abs(tCurrent - pDevice.getLastBadSync()) <= mHistoryConfig.getBadSyncInterval()) || (Math.abs(tCurrent - pDevice.getLastSync()) <= mHistoryConfig.getGoodSyncInterval())) {
			return EHistorySyncState.SYNCED;
		} else {
			return EHistorySyncState.NOT_SYNCED;
		}
	}

	/**
	 * Checks run in a fixed order: null device, then missing session, then a running history job.
	 * The global job limit in FHistoryConfig is not consulted here.
	 */
	@Override
	public EHistoryJobResult checkDevice(IDevice pDevice) {
		if (pDevice == null) {
			return EHistoryJobResult.UNKNOWN_DEVICE;
		}

		// If there is no device server session for this device -> device offline
		final FAbstractServerSession tServerSession = getServerSessionManager().getServerSession(pDevice.getImei());
		// A missing session for the IMEI is reported as OFFLINE. setServerSessionManager must have
		// been called beforehand.
		if (tServerSession == null) {
			return EHistoryJobResult.OFFLINE;
		}

		// if there is already a job in progress -> device busy
		if (tServerSession.hasSessionJobOfType(FHistoryJob.class)) {
			return EHistoryJobResult.BUSY;
		}
		return EHistoryJobResult.OK;
	}

}
