package de.jallefen.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries and drops the least recently used one (with access order)
 * or the oldest one (with insertion order) when a new entry would exceed the limit.
 * @param <K> key type.
 * @param <V> value type.
 */
public class FLRUCache<K, V> extends LinkedHashMap<K, V>
{
  private static final long serialVersionUID = 1L;

  /** the most entries kept; unlimited until set **/
  private int               mMaxCacheEntries = Integer.MAX_VALUE;

  /**
   * Creates an empty cache without limit, see {@link #setMaxCacheEntries(int)}.
   * @param pInitialCapacity initial capacity of the map.
   * @param pLoadFactor load factor of the map.
   * @param pAccessOrder true: least recently used order; false: insertion order.
   */
  public FLRUCache(final int pInitialCapacity, final float pLoadFactor, final boolean pAccessOrder)
  {
    super(pInitialCapacity, pLoadFactor, pAccessOrder);
  }

  /**
   * @return the most entries kept.
   */
  public int getMaxCacheEntries()
  {
    return mMaxCacheEntries;
  }

  /**
   * Sets the most entries kept; drops the eldest entries at once if there are more.
   * @param pMaxCacheEntries the most entries kept.
   */
  public void setMaxCacheEntries(final int pMaxCacheEntries)
  {
    mMaxCacheEntries = pMaxCacheEntries;
    final Iterator<K> tKeys = keySet().iterator();
    while (size() > mMaxCacheEntries && tKeys.hasNext()) {
      tKeys.next();
      tKeys.remove();
    }
  }

  /**
   * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
   */
  @Override
  protected boolean removeEldestEntry(final Map.Entry<K, V> pEldest)
  {
    return size() > mMaxCacheEntries;
  }
}
