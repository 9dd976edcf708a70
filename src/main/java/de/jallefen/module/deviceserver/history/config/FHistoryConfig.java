package de.jallefen.module.deviceserver.history.config;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * A configuration bean for history aspects of a device server service.
 */
@ManagedResource(
		objectName = "de.jallefen.deviceserver:type=history,name=HistoryConfig",
		description = "Config for history downloader"
)
public class FHistoryConfig {

	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * Default limit of 500 parallel history jobs, checked by incrementJobCount.
	 */
	private long mMaxHistoryJobs = 500;
	private boolean mAutoSync = false;
	private boolean mAutoClear = false;
	/**
	 * Sync mode has no ManagedAttribute, so unlike the other settings it is not exposed over JMX.
	 */
	private EHistorySyncMode mSyncMode = EHistorySyncMode.READ;
	/**
	 * 86400000 ms = 24 * 60 * 60 * 1000, i.e. 24 hours.
	 */
	private long mGoodSyncInterval = 86400000;
	/**
	 * 1800000 ms = 30 * 60 * 1000, i.e. 30 minutes.
	 */
	private long mBadSyncInterval = 1800000;

	/**
	 * Static, so the running count is shared by every FHistoryConfig instance, while the limit it
	 * is checked against belongs to each instance.
	 */
	private static volatile AtomicInteger sJobCount = new AtomicInteger(0);

	/**
	 * Getter for max. possible number of parallel history transmissions.
	 * 
	 * @return Number of max. possible parallel history transmissions.
	 */
	@ManagedAttribute(
			description = "Maximum number of parallel possible history downloads."
	)
	public final long getMaxHistoryJobs() {
		return mMaxHistoryJobs;
	}

	/**
	 * Setter for historyMaxJobs. It may happen that a user would set the
	 * maximum number below the actual count of jobs for the time being. This
	 * would only cause that no new history job is started until some old ones
	 * got out or by cancel of existing ones.
	 * 
	 * @param pMaxHistoryJobs
	 *            Number of jobs to allow in parallel.
	 */
	@ManagedAttribute
	public final void setMaxHistoryJobs(final long pMaxHistoryJobs) {
		// The value is not range checked. A limit of 0 or below makes incrementJobCount refuse
		// every job.
		mMaxHistoryJobs = pMaxHistoryJobs;
		mLogger.info("History config: maximum concurrent downloads set to {}", mMaxHistoryJobs);
	}

	/**
	 * Check whether auto sync is possible.
	 * 
	 * @return Return true if this setting shall enable auto sync for the history.
	 */
	@ManagedAttribute(description = "Define whether server synchronizes the device history automatically.")
	public final boolean isAutoSync() {
		return mAutoSync;
	}

	/**
	 * Setter for auto sync.
	 * 
	 * @param pAutoSync
	 *            Define whether autoSync shall be true (ON) or false (OFF).
	 */
	@ManagedAttribute
	public final void setAutoSync(final boolean pAutoSync) {
		mAutoSync = pAutoSync;
		mLogger.info(mAutoSync ? "History config: auto sync server setting enabled" : "History config: auto sync server setting disabled");
	}

	/**
	 * Check whether clear history is auto enabled after successfull history
	 * sync.
	 * 
	 * @return Return true if autoClear setting is ON. Otherwise false.
	 */
	@ManagedAttribute(description = "Define whether clear shall be called after history sync automatically.")
	public final boolean isAutoClear() {
		return mAutoClear;
	}

	/**
	 * Setter for auto clear.
	 * 
	 * @param pAutoClear
	 *            Define whether autoClear shall be true (ON) or false (OFF).
	 */
	@ManagedAttribute
	public final void setAutoClear(final boolean pAutoClear) {
		mAutoClear = pAutoClear;
		mLogger.info(mAutoClear ? "History config: auto clear enabled" : "History config: auto clear disabled");
	}

	/**
	 * Getter for sync mode.
	 * 
	 * @return The sync mode. Default is READ.
	 */
	public final EHistorySyncMode getSyncMode() {
		return mSyncMode;
	}

	/**
	 * Setter for sync mode.
	 * 
	 * @param pSyncMode
	 *            The sync mode to set.
	 */
	public final void setSyncMode(final EHistorySyncMode pSyncMode) {
		mSyncMode = pSyncMode;
		mLogger.info("History config: default sync mode set to {}", mSyncMode);
	}

	/**
	 * Getter for the "good" sync interval time. This is the time between two
	 * successfully history synchronisations. Default is 24 hours.
	 * 
	 * @return The "good" sync interval.
	 */
	@ManagedAttribute(
			description = "Interval between two automatic successfully history synchronizations (in milliseconds)."
	)
	public final long getGoodSyncInterval() {
		return mGoodSyncInterval;
	}

	/**
	 * Setter for the "good" sync interval time. This is the time between two
	 * successfully history synchronisations. Default is 24 hours.
	 * 
	 * @param pGoodSyncInterval
	 *            The "good" sync interval to set.
	 */
	@ManagedAttribute
	public final void setGoodSyncInterval(long pGoodSyncInterval) {
		mGoodSyncInterval = pGoodSyncInterval;
		// The value is stored in milliseconds but logged in seconds using integer division, e.g.
		// 1500 ms is logged as 1.
		mLogger.info("History config: auto sync interval set to {} seconds.", (mGoodSyncInterval / 1000));
	}

	/**
	 * Getter for the "bad" sync interval time. This is the time between two
	 * history synchronisations in case of a previous failed one. Default is
	 * 30 minutes.
	 * 
	 * @return The "bad" sync interval.
	 */
	@ManagedAttribute(
			description = "Interval between two automatic history synchronizations in case of previous fail (in milliseconds)."
	)
	public final long getBadSyncInterval() {
		return mBadSyncInterval;
	}

	/**
	 * Setter for the "bad" sync interval time. This is the time between two
	 * history synchronisations in case of a previous failed one. Default is
	 * 30 minutes.
	 * 
	 * @param pBadSyncInterval
	 *            The "bad" sync interval to set.
	 */
	@ManagedAttribute
	public final void setBadSyncInterval(long pBadSyncInterval) {
		mBadSyncInterval = pBadSyncInterval;
		mLogger.info("History config: auto sync retry interval set to {} seconds.", (mBadSyncInterval / 1000));
	}

	/**
	 * @return The current count of history jobs in processing.
	 */
	@ManagedAttribute(
			description = "Count of currently running jobs."
	)
	public int getJobCount() {
		return sJobCount.get();
	}

	/**
	 * Increment the current count of history jobs in processing.
	 * 
	 * @return True if ok.</br>
	 *         False if maximum job count is already reached and count is not
	 *         incremented.
	 */
	public boolean incrementJobCount() {
		int tCurrentCount;
		do {
			// Check if we are allowed to start a new job...
			tCurrentCount = sJobCount.get();
			// The int count is compared with the long limit. Once the count reaches the limit, the
			// method returns false without changing the count.
			if (tCurrentCount < mMaxHistoryJobs) {
				// ... and if allowed, make sure that we can set it.
				if (sJobCount.compareAndSet(tCurrentCount, tCurrentCount + 1)) {
					return true;
				}
			} else {
				// not allowed
				return false;
			}
		} while (true);
	}

	/**
	 * Decrement the current count of history jobs in processing.
	 */
	public void decrementJobCount() {
		// Decrements without any check. Each true result of incrementJobCount needs exactly one
		// matching call here, otherwise the shared count drifts and the limit no longer holds.
		sJobCount.decrementAndGet();
	}

}
