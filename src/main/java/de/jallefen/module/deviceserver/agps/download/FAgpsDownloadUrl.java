package de.jallefen.module.deviceserver.agps.download;

/**
 * One configured almanac source. Name, URL, sync interval and validity are configuration.
 * lastModified is run-time state that starts at 0 and is advanced by FAgpsDownloadTask after each
 * download.
 */
public class FAgpsDownloadUrl {
	/** Name of the almanac. */
	private String mName;
	
	/** URL of the almanac. */
	private String mUrl;
	
	/**
	 * Interval used to download the almanac data, given in milliseconds.
	 */
	private long mSyncInterval;
	
	/**
	 * Last modification time of the almanac data as time stamp, given in
	 * milliseconds.
	 */
	private long mLastModified;

	/**
	 * Validity of the almanac data, given in milliseconds.
	 */
	private long mValidity;

	/**
	 * @return
	 *         the name of the Almanac.
	 */
	public String getName() {
	    return mName;
    }

	/**
	 * @param
	 *        pName
	 *        the name of the Almanac to set.
	 */
	public void setName(String pName) {
	    mName = pName;
    }

	/**
	 * @return
	 *         the URL of the Almanac.
	 */
	public String getUrl() {
	    return mUrl;
    }

	/**
	 * @param
	 *        pUrl
	 *        the URL of the Almanac to set.
	 */
	public void setUrl(String pUrl) {
	    mUrl = pUrl;
    }

	/**
	 * @return
	 *         the Interval used to download the almanac data.
	 */
	public final long getSyncInterval() {
	    return mSyncInterval;
    }

	/**
	 * @param
	 * 				pSyncInterval
	 *        the Interval used to download the almanac data to set.
	 */
	public final void setSyncInterval(long pSyncInterval) {
	    mSyncInterval = pSyncInterval;
    }

	/**
	 * @return
	 *         the Last modification time of the almanac data.
	 */
	public long getLastModified() {
	    return mLastModified;
    }

	/**
	 * @param
	 * 				pLastModified
	 *        the Last modification time of the almanac data to set.
	 */
	public void setLastModified(long pLastModified) {
	    // Written by the download task's timer thread after a completed download. Only a strictly
	    // newer server time triggers the next download.
	    mLastModified = pLastModified;
    }

	/**
	 * @return
	 *         the Validity of the almanac data.
	 */
	public final long getValidity() {
	    return mValidity;
    }

	/**
	 * @param
	 *        pValidity
	 *        the Validity of the almanac data to set.
	 */
	public final void setValidity(long pValidity) {
	    mValidity = pValidity;
    }

}
