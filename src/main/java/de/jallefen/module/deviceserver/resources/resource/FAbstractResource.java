package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.data.FResourceDataCache;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceFormat;
import de.jallefen.module.deviceserver.service.resource.Resource;

/**
 * Abstraktes (Ressourcen-)Modell.
 */
public abstract class FAbstractResource implements Resource {

	private FResourceDataCache mResourceDataCache;

	private FModuleInfo mModuleInfo;

	private FResourceInfo mResourceInfo;

	private EResourceFormat mFormat;

	/**
	 * Returns the unique resource key for this resource.
	 * This has to to be unique within all ressources in this server.
	 */
	@Override
	public abstract String getResourceKey();

	/**
	 * Returns the resource data, from the cache if one is set.
	 * @return ResourceData
	 * @throws FInvalidResourceException
	 */
	public FResourceData getResourceData() throws FInvalidResourceException {
		// With a cache set, the cache supplies the data. Without one, the data is created anew on
		// every call.
		if (mResourceDataCache != null)
			return mResourceDataCache.getResourceData(this);

		return createResourceData();
	}

	/**
	 * Creates a new ressource data.
	 * @return ResourceData
	 * @throws FInvalidResourceException
	 */
	public abstract FResourceData createResourceData() throws FInvalidResourceException;

	/**
	 * Returns the simple (display-)name of this resource.
	 * @return
	 */
	public abstract String getSimpleName();

	/**
	 * Returns the fully-qualified (display-)name.
	 * @return
	 */
	public String getName() {
		// Joins the module info name and the resource info name with one space. Returns an empty
		// string when both are unset.
		StringBuilder tName = new StringBuilder();

		if (mModuleInfo != null)
			tName.append(mModuleInfo.getName());

		if (mResourceInfo != null) {
			if (tName.length() > 0)
				tName.append(" ");

			tName.append(mResourceInfo.getName());
		}

		return tName.toString();
	}

	/**
	 * Checks if this ressource has a non-empty resource key.
	 * @return True if not null and length > 0
	 */
	public boolean hasValidKey() {
		// The key is computed twice. For package resources that means building the UUID twice.
		return getResourceKey() != null && getResourceKey().length() > 0;
	}

	@Override
	public String getResourceType() {
		// These getters return null when the corresponding info is unset, rather than throwing.
		if (getResourceInfo() != null)
			return getResourceInfo().getResourceType().name();
		else
			return null;
	}

	@Override
	public String getDeviceClass() {
		if (getModuleInfo() != null)
			return getModuleInfo().getDeviceClass().name();
		else
			return null;
	}

	@Override
	public String getDeviceType() {
		if (getModuleInfo() != null)
			return getModuleInfo().getDeviceType().name();
		else
			return null;
	}

	@Override
	public String getVersion() {
		// Requires resource info to be set; subclasses without it override this method.
		return getResourceInfo().getVersion();
	}


	public final FModuleInfo getModuleInfo() {
		return mModuleInfo;
	}

	public final void setModuleInfo(FModuleInfo pModuleInfo) {
		mModuleInfo = pModuleInfo;
	}

	public final FResourceInfo getResourceInfo() {
		return mResourceInfo;
	}

	public final void setResourceInfo(FResourceInfo pResourceInfo) {
		mResourceInfo = pResourceInfo;
	}

	public final EResourceFormat getFormat() {
		return mFormat;
	}

	public final void setFormat(EResourceFormat pFormat) {
		mFormat = pFormat;
	}

	public final FResourceDataCache getResourceDataCache() {
		return mResourceDataCache;
	}

	public final void setResourceDataCache(FResourceDataCache pResourceDataCache) {
		mResourceDataCache = pResourceDataCache;
	}

}
