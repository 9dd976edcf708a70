package de.jallefen.module.deviceserver.history.config;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="Jallefen-DeviceServer:type=History,name=Config", description="Config for history download")
public class FHistoryConfig {
    /**
     * The logger.
     */
    private FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /**
     * Limits max possible counter of distributed history jobs.
     */
    private long mMaxHistoryJobs = 500L;

    /**
     * Define if server sends HISTORY command automatically if device is logged in.
     */
    private boolean mAutoSync = false;

    /**
     * Define if server sends a CLEAR command after a succesfull history task.
     */
    private boolean mAutoClear = false;

    /**
     * The default history sync mode.
     */
    private EHistorySyncMode mSyncMode = EHistorySyncMode.READ;

    /**
     * Interval between two automatic successfully history synchronizations (in milliseconds).
     * Default: 24 hours.
     */
    private long mGoodSyncInterval = 86400000L;

    /**
     * Interval between two automatic history synchronizations in case of previous fail (in milliseconds).
     * Default: 30 minutes.
     */
    private long mBadSyncInterval = 1800000L;

    /**
     * Thread safe counter of running history jobs.
     */
    private static volatile AtomicInteger sJobCount = new AtomicInteger(0);

    /**
     * @return the maximum possible history jobs.
     */
    @ManagedAttribute(description="Maximum number of parallel possible history downloads.")
    public final long getMaxHistoryJobs() {
        return mMaxHistoryJobs;
    }

    /**
     * @param pMaxHistoryJobs the maximum possible history jobs.
     */
    @ManagedAttribute
    public final void setMaxHistoryJobs(long pMaxHistoryJobs) {
        // Lowering the limit below the current count does not stop running jobs. New increments
        // fail until the count drops below the new limit.
        this.mMaxHistoryJobs = pMaxHistoryJobs;
        mLogger.info("History config: maximum concurrent downloads set to {}", mMaxHistoryJobs);
    }

    /**
     * Define whether server shall send a HISTORY automatically if device is logged in.
     * @return true if auto sync is set true.
     */
    @ManagedAttribute(description="Define whether server synchronizes the device history automatically.")
    public final boolean isAutoSync() {
        return mAutoSync;
    }

    /**
     * Set the auto sync behaviour.
     * @param pAutoSync true for auto sync.
     */
    @ManagedAttribute
    public final void setAutoSync(boolean pAutoSync) {
        this.mAutoSync = pAutoSync;
        mLogger.info((mAutoSync ? "History config: auto sync server setting enabled" : "History config: auto sync server setting disabled"));
    }

    /**
     * Define whether loaded history shall be cleared on successfull download.
     * @return if true, cleared automatically.
     */
    @ManagedAttribute(description="Define whether clear shall be called after history sync automatically.")
    public final boolean isAutoClear() {
        return mAutoClear;
    }

    /**
     * Enable or disable automatically clearing.
     * @param pAutoClear if true, clear after successfull download.
     */
    @ManagedAttribute
    public final void setAutoClear(boolean pAutoClear) {
        this.mAutoClear = pAutoClear;
        mLogger.info((mAutoClear ? "History config: auto clear enabled" : "History config: auto clear disabled"));
    }

    /**
     * @return the default history sync mode.
     */
    public final EHistorySyncMode getSyncMode() {
        return mSyncMode;
    }

    /**
     * Set the default history sync mode.
     * @param pSyncMode the sync mode.
     */
    public final void setSyncMode(EHistorySyncMode pSyncMode) {
        this.mSyncMode = pSyncMode;
        mLogger.info("History config: default sync mode set to {}", mSyncMode);
    }

    /**
     * @return the history sync interval for successfully sync (long as milliseconds).
     */
    @ManagedAttribute(description="Interval between two automatic successfully history synchronizations (in milliseconds).")
    public final long getGoodSyncInterval() {
        return mGoodSyncInterval;
    }

    /**
     * Set the history sync interval for successfully sync (long as milliseconds).
     * @param pGoodSyncInterval the history sync interval.
     */
    @ManagedAttribute
    public final void setGoodSyncInterval(long pGoodSyncInterval) {
        this.mGoodSyncInterval = pGoodSyncInterval;
        // Integer division for the log only, so 1800000 ms logs as 1800 seconds and anything under
        // 1000 ms logs as 0.
        mLogger.info("History config: auto sync interval set to {} seconds.", mGoodSyncInterval / 1000L);
    }

    /**
     * @return the history sync interval for failed sync (long as milliseconds).
     */
    @ManagedAttribute(description="Interval between two automatic history synchronizations in case of previous fail (in milliseconds).")
    public final long getBadSyncInterval() {
        return mBadSyncInterval;
    }

    /**
     * Set the history sync interval for failed sync (long as milliseconds).
     * @param pBadSyncInterval the sync interval for failed sync.
     */
    @ManagedAttribute
    public final void setBadSyncInterval(long pBadSyncInterval) {
        this.mBadSyncInterval = pBadSyncInterval;
        mLogger.info("History config: auto sync retry interval set to {} seconds.", mBadSyncInterval / 1000L);
    }

    /**
     * @return the job count (history jobs).
     */
    @ManagedAttribute(description="Count of currently running jobs.")
    public int getJobCount() {
        // The counter is static, so every FHistoryConfig instance reads and changes the same
        // count.
        return sJobCount.get();
    }

    /**
     * Increment the job count without locking, as long as the limit is not reached.
     * @return true if successful.
     */
    public boolean incrementJobCount() {
        int tCurrentCount;
        // Compare-and-set retry loop. The count is re-read on every pass, so if another thread
        // takes the last slot first, the loop exits and returns false. A limit of 0 or below
        // always returns false.
        while ((tCurrentCount = sJobCount.get()) < mMaxHistoryJobs) {
            if (sJobCount.compareAndSet(tCurrentCount, tCurrentCount + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decrement the job count.
     */
    public void decrementJobCount() {
        // Call this only after a successful incrementJobCount. Nothing here stops the count from
        // going below zero.
        sJobCount.decrementAndGet();
    }
}
