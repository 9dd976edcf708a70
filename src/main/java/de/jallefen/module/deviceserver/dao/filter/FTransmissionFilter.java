package de.jallefen.module.deviceserver.dao.filter;

/**
 * Holds filter values: IMEI, start and end time, and a content code. Nothing is validated, and the
 * default constructor leaves every field zero.
 */
public class FTransmissionFilter {
	private long mImei;
	private long mStartTime;
	private long mEndTime;
	private short mContent;
	
	
	public FTransmissionFilter() {
		super();
	}
	
	
	/**
	 * Stores the values as given. There is no check that start precedes end.
	 */
	public FTransmissionFilter(final long pImei, final long pStartTime, final long pEndTime, final short pContent) {
		this();
		
		mImei = pImei;
		mStartTime = pStartTime;
		mEndTime = pEndTime;
		mContent = pContent;
	}


	/**
	 * @return the mImei
	 */
	public final long getImei() {
		return mImei;
	}


	/**
	 * @param pImei the mImei to set
	 */
	public final void setImei(final long pImei) {
		mImei = pImei;
	}


	/**
	 * @return the mStartTime
	 */
	public final long getStartTime() {
		return mStartTime;
	}


	/**
	 * @param pStartTime the mStartTime to set
	 */
	public final void setStartTime(final long pStartTime) {
		mStartTime = pStartTime;
	}


	/**
	 * @return the mEndTime
	 */
	public final long getEndTime() {
		return mEndTime;
	}


	/**
	 * @param pEndTime the mEndTime to set
	 */
	public final void setEndTime(final long pEndTime) {
		mEndTime = pEndTime;
	}


	/**
	 * @return the mContent
	 */
	public final short getContent() {
		return mContent;
	}


	/**
	 * @param pContent the mContent to set
	 */
	public final void setContent(final short pContent) {
		mContent = pContent;
	}
	
	
	
	
}
