package de.jallefen.module.deviceserver.agps.download;

/**
 * Result of one almanac download, passed to FAgpsResource.createResource. All times are in
 * milliseconds. Name, validity and sync interval are copied from the FAgpsDownloadUrl entry.
 * lastModified is the server's modification time.
 */
public class FAgpsDownloadData {
	/** Almanac data as byte array. */
	private byte[] mData;

	/** Name of the almanac. */
	private String mName;

	/**
	 * Interval the almanac data should be downloaded, given in milliseconds.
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
	 *         the Almanac data.
	 */
	public final byte[] getData() {
	    // Returns the stored array itself, so changes made by a caller are visible here.
	    return mData;
    }

	/**
	 * @param
	 *        pData
	 *        the Almanac data to set.
	 */
	public final void setData(byte[] pData) {
	    // The array is kept as given, not copied.
	    mData = pData;
    }

	/**
	 * @return
	 *         the name of the Almanac.
	 */
	public final String getName() {
	    return mName;
    }

	/**
	 * @param
	 * 				pName
	 *        the name of the Almanac to set.
	 */
	public final void setName(String pName) {
	    mName = pName;
    }

	/**
	 * @return
	 *         the Interval the almanac data should be downloaded.
	 */
	public final long getSyncInterval() {
	    return mSyncInterval;
    }

	/**
	 * @param
	 * 				pSyncInterval
	 *        the Interval to set the almanac data should be downloaded.
	 */
	public final void setSyncInterval(long pSyncInterval) {
	    mSyncInterval = pSyncInterval;
    }

	/**
	 * @return
	 *         the Last modification time of the almanac data.
	 */
	public final long getLastModified() {
	    return mLastModified;
    }

	/**
	 * @param
	 * 				pLastModified
	 *        the Last modification time of the almanac data to set.
	 */
	public final void setLastModified(long pLastModified) {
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
