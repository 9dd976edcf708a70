/*
 * Base type for a registered resource. It holds optional module info, resource info, a format and
 * a data cache. getResourceData serves data from the cache when one is set, and otherwise asks the
 * subclass to build it with createResourceData. Subclasses supply the key that the manager uses to
 * store the resource.
 */
package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.data.FResourceDataCache;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceFormat;

public abstract class FAbstractResource {

	private FResourceDataCache mResourceDataCache;

	private FModuleInfo mModuleInfo;
	
	private FResourceInfo mResourceInfo;
	
	private EResourceFormat mFormat;
	
	public abstract String getResourceKey();
	
	/**
	 * Without a cache, data is created anew on every call.
	 */
	public FResourceData getResourceData() throws FInvalidResourceException {
		if (mResourceDataCache != null) {
			return mResourceDataCache.getResourceData(this);
		}
		return createResourceData();
	}
	
	public abstract FResourceData createResourceData() throws FInvalidResourceException;
	
	public abstract String getSimpleName();

	/**
	 * Joins the module name and the resource name with one space. Module "Lamp" and resource
	 * "Icon" give "Lamp Icon", resource info alone gives "Icon", and neither gives "".
	 */
	public String getName() {
		StringBuilder tName = new StringBuilder();
		
		if (mModuleInfo != null) {
			tName.append(mModuleInfo.getName());
		}
		if (mResourceInfo != null) {
			if (tName.length() > 0) {
				tName.append(" ");
			}
			tName.append(mResourceInfo.getName());
		}
		
		return tName.toString();
	}
	
	/**
	 * The manager rejects any resource that fails this check, meaning a null or empty key.
	 */
	public boolean hasValidKey() {
		return getResourceKey() != null && getResourceKey().length() > 0;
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
