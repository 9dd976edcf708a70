/*
 * Wraps downloaded AGPS almanach data as a resource for u-blox GPS modules of every device class
 * and type. The static factory copies the download's name, timestamps and data into a new
 * instance. getSimpleName and getResourceKey both return that name. createResourceData hands back
 * the data object built once in the factory instead of building a new one.
 */
package de.jallefen.module.deviceserver.agps;

import de.jallefen.module.deviceserver.agps.download.FAgpsDownloadData;
import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleOption;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;

public class FAgpsResource extends FAbstractResource {

	/**
	 * Resource key, taken from the download name; it also serves as the simple name.
	 */
	private String mpResourceKey;
	/**
	 * The timestamps are kept as the download supplies them; validUntil is derived in the factory.
	 */
	private long mAgpsTimestamp;
	private long mValidUntil;
	private long mSyncInterval;
	private FResourceData mResourceData;

	/**
	 * Creates an AGPS resource for u-blox GPS modules from downloaded almanach
	 * data.
	 * 
	 * @param pAgpsDownloadData
	 *            downloaded almanach data
	 * @return AGPS resource
	 */
	public static FAgpsResource createResource(FAgpsDownloadData pAgpsDownloadData) {
		FAgpsResource tAgpsResource = new FAgpsResource();

		// just populate the fillings
		tAgpsResource.setResourceKey(pAgpsDownloadData.getName());
		tAgpsResource.setAgpsTimestamp(pAgpsDownloadData.getLastModified());
		// Expiry is last-modified plus validity, e.g. a last-modified of 1000 and a validity of
		// 500 give 1500.
		tAgpsResource.setValidUntil(pAgpsDownloadData.getLastModified() + pAgpsDownloadData.getValidity());
		tAgpsResource.setSyncInterval(pAgpsDownloadData.getSyncInterval());

		FModuleInfo tModuleInfo = new FModuleInfo(EDeviceClass.ALL, EDeviceType.ALL, EModuleType.GPS);
		tModuleInfo.setOption(EModuleOption.UBLOX);
		tAgpsResource.setModuleInfo(tModuleInfo);

		FResourceVersion tResourceVersion = new FResourceVersion();
		// The version's build number is the last-modified time, so a later download carries a
		// higher build.
		tResourceVersion.setBuild(pAgpsDownloadData.getLastModified());

		FResourceInfo tResourceInfo = new FResourceInfo(EResourceType.AGPS);
		tResourceInfo.setResourceVersion(tResourceVersion);
		tAgpsResource.setResourceInfo(tResourceInfo);

		FResourceData tResourceData = new FResourceData();
		// If setResourceType or setData throws, the exception is only printed. The partly filled
		// FResourceData is still attached below, so a resource is returned anyway.
		try {
			tResourceData.setResourceType(EResourceType.AGPS);
			tResourceData.setData(pAgpsDownloadData.getData(), false);
		} catch (FInvalidResourceException tException) {
			tException.printStackTrace();
		}
		tAgpsResource.setResourceData(tResourceData);

		return tAgpsResource;
	}

	@Override
	public String getSimpleName() {
		return mpResourceKey;
	}

	@Override
	public FResourceData createResourceData() throws FInvalidResourceException {
		// Returns the same FResourceData instance on each call, or null for an instance not made
		// through createResource.
		return mResourceData;
	}

	private void setResourceData(FResourceData pResourceData) {
		mResourceData = pResourceData;
	}

	@Override
	public String getResourceKey() {
		return mpResourceKey;
	}

	public final void setResourceKey(String pResourceKey) {
		mpResourceKey = pResourceKey;
	}

	public final long getAgpsTimestamp() {
		return mAgpsTimestamp;
	}

	public final void setAgpsTimestamp(long pAgpsTimestamp) {
		mAgpsTimestamp = pAgpsTimestamp;
	}

	public final long getValidUntil() {
		return mValidUntil;
	}

	public final void setValidUntil(long pValidUntil) {
		mValidUntil = pValidUntil;
	}

	public final long getSyncInterval() {
		return mSyncInterval;
	}

	public final void setSyncInterval(long pSyncInterval) {
		mSyncInterval = pSyncInterval;
	}

}
