package de.jallefen.module.deviceserver.resources.data;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.util.FLRUCache;

/**
 * The class <code>FResourceDataCache</code> implements a LRU-cache for the data of
 * a given resource.
 */
public class FResourceDataCache {

    /**
     * This is read only when a cache is constructed. Changing it later does not resize caches that
     * already exist.
     */
    public static int sCacheLimit = 10;

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());
    /** The <code>FResourceManager</code> instance. */
    private FResourceManager mResourceManager;
    /** The <code>FLRUCache</code> of plain and packed resource data. */
    private FLRUCache<String, FResourceData> mCache;

    /**
     * Creates a new instance of type <code>FResourceDataCache</code>.
     */
    public FResourceDataCache() {
        // These arguments are passed on as the initial map sizing. The entry limit is applied
        // separately just below.
        mCache = new FLRUCache<String, FResourceData>(16, 0.75F, true);

        setMaxCacheEntries(sCacheLimit);

        mLogger.trace("ResourceCache instantiated");
    }

    /**
     * Clears the data cache.
     */
    public void clear() {
        // The same lock as getResourceData(), so clearing never overlaps a load that is halfway
        // through.
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /**
     * Returns the <code>FResourceData</code> instance for a given
     * resource.<br>
     * If the resource is already a member of the cache, the data will be
     * returned immediately.<br>
     * Otherwise the data will be loaded and put into the cache.
     * 
     * @param pResource
     *            The <code>FAbstractResource</code> to be mapped.
     * @return The <code>FResourceData</code> of the resource.
     */
    public FResourceData getResourceData(FAbstractResource pResource)
            throws FInvalidResourceException {

        // The lookup and the load share one lock, so two threads asking for the same key never
        // both create its data. The cost is that a slow load blocks every other lookup.
        synchronized (mCache) {

            String tResourceKey = pResource.getResourceKey();
            FResourceData tData = mCache.get(tResourceKey);
            if (tData != null) {
                // Data found; return data
                return tData;
            } else {

                // Data not found; load the data and put it into the cache
                tData = pResource.createResourceData();
                // The entry is stored under the resource key. A later request for the same key
                // gets this same instance, with its lazily computed forms.
                mCache.put(tResourceKey, tData);

                return tData;
            }
        }
    }

    /**
     * Returns the <code>FResourceManager</code> instance.
     * 
     * @return the <code>FResourceManager</code> instance.
     */
    public final FResourceManager getResourceManager() {
        return mResourceManager;
    }

    /**
     * Sets the <code>FResourceManager</code> instance.
     * 
     * @param pResourceManager
     *            The <code>FResourceManager</code> instance.
     */
    public final void setResourceManager(FResourceManager pResourceManager) {
        mResourceManager = pResourceManager;
    }

    public int getMaxCacheEntries() {
        return mCache.getMaxCacheEntries();
    }

    public void setMaxCacheEntries(int pMaxEntries) {
        mCache.setMaxCacheEntries(pMaxEntries);
    }
}
