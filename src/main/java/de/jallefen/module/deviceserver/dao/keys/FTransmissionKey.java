package de.jallefen.module.deviceserver.dao.keys;

/**
 * Composite key of transmission id plus IMEI. equals and hashCode are not overridden, so keys with
 * equal values are not equal and do not match as map keys.
 */
public class FTransmissionKey {
	private long mTransmissionId;
	private long mImei;

	public FTransmissionKey() {
		super();
	}

	public FTransmissionKey(final long pTransmissionId, final long pImei) {
		this();
		
		mTransmissionId = pTransmissionId;
		mImei = pImei;
	}

	/**
	 * @return the mTransmissionId
	 */
	public final long getTransmissionId() {
		return mTransmissionId;
	}

	/**
	 * @param pTransmissionId the mTransmissionId to set
	 */
	public final void setTransmissionId(final long pTransmissionId) {
		mTransmissionId = pTransmissionId;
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
	public final void setImei(long pImei) {
		mImei = pImei;
	}


	
}
