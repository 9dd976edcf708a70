package de.jallefen.module.deviceserver.agps.config;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.agps.download.FAgpsDownloadUrl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Config for AGPS
 *
 */
@ManagedResource(
    objectName =
        "de.jallefen.deviceserver:type=agps,name=AgpsConfig",
    description = "Config for apgs updates"
)
public class FAgpsConfig
{
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * Enables almanach downloader
	 */
	private boolean mDownloaderEnabled = false;

	/** url list to download almanach data from */
	private List<FAgpsDownloadUrl> mDownloadUrls = null;

	/**
	 * Enables almanach uploader
	 */
	private boolean mUploaderEnabled = false;

	/**
	 * Maximum  agps jobs running in parallel.
	 */
	private long mMaxAgpsJobs = 500;

	/**
	 * If a client synchs too much APGS and has too many jobs this limit, we stop all APGS updats for the device
	 * for the configured amount of time in milliseconds.
	 */
	private long mBadSyncInterval = 1000l * 60 * 30; // 30 minutes

	/**
	 * AGPS job count
	 */
	private volatile static AtomicInteger sJobCount = new AtomicInteger(0);

	/**
	 * If enabled, download task is executed and checks for updates of almanach data in configured URLs.
	 *
	 * @return the downloaderEnabled
	 */
	@ManagedAttribute(description = "Define whether APGS almanach data shoould be downloaded automatically.")
	public boolean isDownloaderEnabled() {
		return mDownloaderEnabled;
	}

	/**
	 * @param pDownloaderEnabled the downloaderEnabled to set
	 */
	@ManagedAttribute
	public void setDownloaderEnabled(boolean pDownloaderEnabled) {
		this.mDownloaderEnabled = pDownloaderEnabled;
		mLogger.info(mDownloaderEnabled ? "AGPS config: almanach downloader enabled" : "AGPS config: almanach downloader disabled");
	}


	/**
	 * @return the downloadUrls
	 */
	public final List<FAgpsDownloadUrl> getDownloadUrls() {
		return mDownloadUrls;
	}


	/**
	 * @param pDownloadUrls the downloadUrls to set
	 */
	public final void setDownloadUrls(List<FAgpsDownloadUrl> pDownloadUrls) {
		this.mDownloadUrls = pDownloadUrls;
		// pDownloadUrls must not be null, because size() is called on it for the log line.
		mLogger.info("AGPS config: added {} downloader urls", pDownloadUrls.size());
	}


	/**
	 * Almanach uploads are disabled, if false.
	 *
	 * @return the uploaderEnabled
	 */
	@ManagedAttribute(description = "Define whether APGS almanach updates should be updated automatically.")
	public final boolean isUploaderEnabled() {
		return mUploaderEnabled;
	}


	/**
	 * @param pUploaderEnabled the uploaderEnabled to set
	 */
	@ManagedAttribute
	public final void setUploaderEnabled(boolean pUploaderEnabled) {
		this.mUploaderEnabled = pUploaderEnabled;
		mLogger.info(mUploaderEnabled ? "AGPS config: almanach uploader enabled" : "AGPS config: almanach uploader disabled");
	}


	/**
	 * @return the maxAgpsJobs
	 */
	public final long getMaxAgpsJobs() {
		return mMaxAgpsJobs;
	}


	/**
	 * @param pMaxAgpsJobs the maxAgpsJobs to set
	 */
	public final void setMaxAgpsJobs(long pMaxAgpsJobs) {
		// A value of 0 or less makes incrementJobCount reject every job.
		this.mMaxAgpsJobs = pMaxAgpsJobs;
	}


	/**
	 * @return the badSyncInterval
	 */
	public final long getBadSyncInterval() {
		return mBadSyncInterval;
	}


	/**
	 * @param pBadSyncInterval the badSyncInterval to set
	 */
	public final void setBadSyncInterval(long pBadSyncInterval) {
		// The value is in milliseconds; the default of 30 minutes is 1,800,000.
		this.mBadSyncInterval = pBadSyncInterval;
	}

	/**
	 * The counter is static, so every FAgpsConfig instance shares it, while mMaxAgpsJobs belongs
	 * to each instance.
	 */
	@ManagedAttribute(description = "Count of currently running jobs.")
	public int getJobCount()
	{
		return sJobCount.get();
	}

	/**
     * Increment jobCount using CAS (Compare And Swap)
     * If jobCount is smaller than max, you get the lock
     * @return boolean true if gets the lock.
     */
    public boolean incrementJobCount()
    {
        int tCurrentCount;
        // The count is re-read on every pass, and the loop retries when another thread changed it
        // between get and compareAndSet, so it never passes mMaxAgpsJobs. With a limit of 500 and
        // a count of 499, two threads both read 499. One moves the count to 500, and the other
        // fails, re-reads 500 and returns false.
        while ((tCurrentCount = sJobCount.get()) < mMaxAgpsJobs)
        {
            if (sJobCount.compareAndSet(tCurrentCount, tCurrentCount + 1))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Decrement jobCount by 1
     */
    public void decrementJobCount()
    {
    	 // Nothing stops the count going below zero, so each call must pair with one
    	 // incrementJobCount that returned true.
    	 sJobCount.decrementAndGet();
    }

}
