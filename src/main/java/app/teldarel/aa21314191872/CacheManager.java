package app.teldarel.aa21314191872;

/**
 * A cache of items that tells a listener when an item's state changes.
 */
public interface CacheManager {

    /**
     * AudioCacheMap.setStatus calls this while holding the map's lock.
     */
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.ItemState itemState);
    }

    /**
     * @param listener hears every status change of the cache's items, or null for none
     */
    void setCacheListener(CacheListener listener);
}
