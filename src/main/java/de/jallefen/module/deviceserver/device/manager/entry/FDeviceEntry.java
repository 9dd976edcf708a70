/*
 * Keeps one device's cached state: the device, its hardware and software strings, last access
 * time, last valid GPS fix and proxy settings. Proxy settings and last position are loaded lazily
 * by the device IMEI through the two DAOs, so the device and the matching DAO must be set before
 * those getters are first called. After that the cached value is returned until a setter replaces
 * it.
 */
package de.jallefen.module.deviceserver.device.manager.entry;

import de.jallefen.module.deviceserver.dao.IDeviceProxyInfoDao;
import de.jallefen.module.deviceserver.dao.IGpsDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.info.proxy.FDefaultProxyInfo;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

public class FDeviceEntry implements IDeviceEntry {

	private IGpsDao mGpsDao;
	private IDeviceProxyInfoDao mDeviceProxyInfoDao;

	private IDevice mDevice;
	private String mHardware;
	private String mSoftware;
	private IGps mLastPosition;
	private IDeviceProxyInfo mDeviceProxyInfo;
	private long mLastAccessed;

	private FDeviceEntry() {
	}

	@Override
	public final IDevice getDevice() {
		return mDevice;
	}

	@Override
	public final void setDevice(IDevice pDevice) {
		mDevice = pDevice;
	}

	@Override
	public final IDeviceProxyInfo getDeviceProxyInfo() {
		// Setting the proxy info to null makes the next call look it up again; a missing stored
		// record falls back to a default built from the IMEI, so the result is not null.
		if (mDeviceProxyInfo == null) {
			mDeviceProxyInfo = mDeviceProxyInfoDao.findByKey(mDevice.getImei());
			if (mDeviceProxyInfo == null) {
				mDeviceProxyInfo = new FDefaultProxyInfo(mDevice.getImei());
			}
		}

		return mDeviceProxyInfo;
	}

	@Override
	public final void setDeviceProxyInfo(IDeviceProxyInfo pDeviceProxyInfo) {
		mDeviceProxyInfo = pDeviceProxyInfo;
	}

	@Override
	public final String getHardware() {
		return mHardware;
	}

	@Override
	public final void setHardware(String pHardware) {
		mHardware = pHardware;
	}

	@Override
	public final String getSoftware() {
		return mSoftware;
	}

	@Override
	public final void setSoftware(String pSoftware) {
		mSoftware = pSoftware;
	}

	@Override
	public final IGps getLastPosition() {
		// A null lookup result is not cached, so the DAO is queried on each call until a position
		// exists.
		if (mLastPosition == null) {
			mLastPosition = mGpsDao.findLastValid(mDevice.getImei());
		}

		return mLastPosition;
	}

	@Override
	public final void setLastPosition(IGps pLastPosition) {
		// check if position is valid to set
		if (pLastPosition != null && pLastPosition.isFix()										// position timestamp has to mark fix!
				&& pLastPosition.getGpsTimestamp() <= System.currentTimeMillis() + 21600000L 	// position timestamp may be at most 6 hours in the future
				&& (mLastPosition == null || mLastPosition.getGpsTimestamp() < pLastPosition.getGpsTimestamp())) { // first position or new position is newer than old one
			// The timestamp must be strictly newer, so a fix with the same time as the stored one
			// is dropped; the comparison uses the field directly, so before any lookup the first
			// valid fix is accepted.
			mLastPosition = pLastPosition;
		}
	}

	@Override
	public final long getLastAccessed() {
		return mLastAccessed;
	}

	@Override
	public final void setLastAccessed(long pLastAccessed) {
		mLastAccessed = pLastAccessed;
	}

	public final void setDeviceProxyInfoDao(IDeviceProxyInfoDao pDeviceProxyInfoDao) {
		mDeviceProxyInfoDao = pDeviceProxyInfoDao;
	}

	public void setGpsDao(IGpsDao pGpsDao) {
		mGpsDao = pGpsDao;
	}
}
