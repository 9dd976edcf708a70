package de.jallefen.module.deviceserver.domain;

public interface Device {
	
	/**
	 * Boxed return, so unboxing a null result throws NullPointerException.
	 */
	public Boolean isSvcModeEnabled();
	
	public void setSvcModeEnabled(boolean pSvcModeEnabled);
	
	/**
	 * Returns the International Mobile Equipment Identity (IMEI) number.
	 *
	 * @return
	 */
	public long getImei();

	/**
	 * As a long, any leading zeros of the IMEI digits are not kept.
	 */
	public void setImei(long pImei);
		
	public boolean isOnline();

	public void setOnline(boolean pOnline);

	/**
	 * Returns the time the last data had been transferred from negative value if never been transferred.
	 *
	 * @return
	 */
	public long getLastDataTransfer();

	/**
	 * Returns the recommended name of the device.
	 *
	 * @return
	 */
	public String getName();

	public void setName(String pName);

	public String getDescription();

	public void setDescription(String pDescription);

	public String getIccid();

	public void setIccid(String pIccid);

	public String getImsi();

	public void setImsi(String pImsi);

	/**
	 * Returns the Vehicle Identification Number.
	 *
	 * @return
	 */
	public String getVin();

	public void setVin(String pVin);

	public boolean isEnabled();

	public void setEnabled(boolean pEnabled);
}
