package app.teldarel.aa21314191872;

/**
 * An item of the audio cache: the key it is downloaded from, its name, the path of its cached file,
 * its size, a flag (set once the file is downloaded) and its state.
 */
public class CacheItem {

    public enum ItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public final String name;
    /**
     * Path starts empty, not null, because writeUTF in AudioCacheMap.write throws on null and put
     * tests the path's length.
     */
    public String path = "";
    public int size;
    public boolean flag;
    /**
     * A new item starts READY until its status is set.
     */
    public ItemState state = ItemState.READY;

    public CacheItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * @return an item with no key, for a key that is not in the cache
     */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
