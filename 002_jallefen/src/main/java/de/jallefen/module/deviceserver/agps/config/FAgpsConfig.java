package de.jallefen.module.deviceserver.agps.config;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.agps.download.FAgpsDownloadUrl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Exposed over JMX so the downloader and uploader switches and the running job count can be read
 * or changed at runtime.
 */
@ManagedResource(
		objectName = "Jallefen-DeviceServer:type=Agps,name=Config",
		description = "Config for apgs updates")
public class FAgpsConfig {

	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	private boolean mDownloaderEnabled = false;

	private List<FAgpsDownloadUrl> mDownloadUrls = null;

	private boolean mUploaderEnabled = false;

	/**
	 * This limit belongs to each instance. A value of 0 or below makes incrementJobCount always
	 * return false.
	 */
	private long mMaxAgpsJobs = 500;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private long mBadSyncInterval = 30 * 60 * 1000; // 30 minutes: [min] * [sek] * [ms]

	/**
	 * Static, so the job count is shared by every instance in the JVM, while each instance checks
	 * it against its own limit.
	 */
	private static volatile AtomicInteger sJobCount = new AtomicInteger(0);

	/**
	 * Define whether APGS almanach data shoould be downloaded automatically.
	 * 
	 * @return true if downloader is enabled
	 */
	@ManagedAttribute(
			description = "Define whether APGS almanach data shoould be downloaded automatically.")
	public boolean isDownloaderEnabled() {
		return mDownloaderEnabled;
	}

	/**
	 * Define whether APGS almanach data shoould be downloaded automatically.
	 * 
	 * @param pDownloaderEnabled
	 *            true if downloader is enabled
	 */
	@ManagedAttribute
	public void setDownloaderEnabled(boolean pDownloaderEnabled) {
		mDownloaderEnabled = pDownloaderEnabled;
		mLogger.info(mDownloaderEnabled ? "AGPS config: almanach downloader enabled"
				: "AGPS config: almanach downloader disabled");
	}

	/**
	 * Per Bean konfiguriert...
	 * 
	 * @return urls
	 */
	public final List<FAgpsDownloadUrl> getDownloadUrls() {
		return mDownloadUrls;
	}

	/**
	 * Per Bean konfiguriert...
	 * 
	 * @param pDownloadUrls
	 *            urls
	 */
	public final void setDownloadUrls(List<FAgpsDownloadUrl> pDownloadUrls) {
		mDownloadUrls = pDownloadUrls;
		// The list must not be null, because size() is called for this log line.
		mLogger.info("AGPS config: added {} download urls", pDownloadUrls.size());
	}

	/**
	 * Define whether APGS almanach updates should be updated automatically.
	 * 
	 * @return true if uploader is enabled
	 */
	@ManagedAttribute(
			description = "Define whether APGS almanach updates should be updated automatically.")
	public final boolean isUploaderEnabled() {
		return mUploaderEnabled;
	}

	/**
	 * Define whether APGS almanach updates should be updated automatically.
	 * 
	 * @param pUploaderEnabled
	 *            true iff uploader is enabled
	 */
	@ManagedAttribute
	public final void setUploaderEnabled(boolean pUploaderEnabled) {
		mUploaderEnabled = pUploaderEnabled;
		mLogger.info(mUploaderEnabled ? "AGPS config: almanach uploader enabled"
				: "AGPS config: almanach uploader disabled");
	}

	/**
	 * Maximum number of concurrently running almanach update jobs.
	 * 
	 * @return max almanach updates jobs
	 */
	public final long getMaxAgpsJobs() {
		return mMaxAgpsJobs;
	}

	/**
	 * Maximum number of concurrently running almanach update jobs.
	 * 
	 * @param pMaxAgpsJobs
	 *            max almanach updates jobs
	 */
	public final void setMaxAgpsJobs(long pMaxAgpsJobs) {
		// A lower limit does not cut jobs already counted. It only blocks increments until the
		// count drops below it.
		mMaxAgpsJobs = pMaxAgpsJobs;
	}

	/**
	 * Sync interval used for bad almanach data.
	 * 
	 * @return bad almanach sync interval (ms)
	 */
	public final long getBadSyncInterval() {
		return mBadSyncInterval;
	}

	/**
	 * Sync interval used for bad almanach data.
	 * 
	 * @param pBadSyncInterval
	 *            bad almanach sync interval (ms)
	 */
	public final void setBadSyncInterval(long pBadSyncInterval) {
		mBadSyncInterval = pBadSyncInterval;
	}

	/**
	 * Returns the count of currently running jobs.
	 * 
	 * @return count of currently running jobs
	 */
	@ManagedAttribute(
			description = "Count of currently running jobs.")
	public int getJobCount() {
		return sJobCount.get();
	}

	/**
	 * Increments the job counter if the max limit is not reached.
	 * 
	 * @return true if the counter was incremented
	 */
	public boolean incrementJobCount() {
		int tCurrentCount = 0;
		// Compare-and-set loop that re-reads the count after a lost race, so concurrent callers
		// never push it past the limit. With a limit of 500 and a count of 499, only one of two
		// racing callers gets true.
		while ((tCurrentCount = sJobCount.get()) < mMaxAgpsJobs) {
			if (sJobCount.compareAndSet(tCurrentCount, tCurrentCount + 1))
				return true;
		}

		// Reached only when the count is at or above the limit. The counter is then left
		// unchanged.
		return false;
	}

	/**
	 * Decrements the running job counter.
	 */
	public void decrementJobCount() {
		// There is no floor at zero. Every call must match an earlier successful
		// incrementJobCount, or the count drifts below the real number of jobs.
		sJobCount.decrementAndGet();
	}

}
