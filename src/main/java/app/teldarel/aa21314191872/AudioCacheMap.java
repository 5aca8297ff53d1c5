package app.teldarel.aa21314191872;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of an audio cache by key, oldest first. Past its capacity the oldest item is dropped
 * and its file deleted. A map is written to and read from the app's private files in one format,
 * by {@link #write} and {@link #read}.
 */
public class AudioCacheMap {

    /**
     * Hears of items dropped from the map and whether their files were deleted.
     */
    public interface MapListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder for no map. Nothing is added to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * With capacity 0, as in EMPTY, put drops every item as soon as it is added, so EMPTY stays
     * empty.
     */
    private final int capacity;
    /**
     * A map knows no Context: its directory is a folder under java.io.tmpdir, which Android sets
     * to the app's cache directory.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    /**
     * Kept in insertion order. put removes a key before putting it back, so iteration runs from
     * the oldest item to the one most recently put.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Both listeners are read once into a local before the call, so a concurrent set to null
     * between the check and the call can't throw.
     */
    volatile MapListener mapListener;
    volatile CacheManager.CacheListener itemListener;

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the item, or an empty item when the key is not in the map
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return true if the map holds the key with status READY
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.state == CacheItem.ItemState.READY;
    }

    /**
     * @return the path of the key's file, or "" when the key is not in the map
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * @return the last path segment of the key. Example: "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    public String getName(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return a path in the map's directory, named after the key, that neither a file nor another
     *     item of the map has yet. Example: "b.mp3", then "b_1.mp3" once b.mp3 is taken.
     */
    public synchronized String createPath(String key) {
        // Characters other than letters, digits, dot, underscore and hyphen become "_". Example:
        // "my song!.mp3" gives "my_song_.mp3", and ".mp3" gives "audio.mp3".
        String name = getName(key).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        // The suffix goes before the last dot: "b.mp3" gives "b_1.mp3", "b_2.mp3". A name with no
        // dot, or only a leading dot, takes the suffix at its end.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        // A path held by this same key does not count as taken. It is still skipped while a file
        // exists there.
        for (int i = 1; file.exists() || isTaken(file.getPath(), key); i++) {
            file = new File(directory, base + "_" + i + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(String path, String key) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    /**
     * Sets the item's state, adding the item if it is new. A new item or a changed state is told
     * to the item listener.
     */
    public synchronized void setStatus(String key, CacheItem.ItemState state) {
        // This must be read before item(key), which inserts a missing key.
        boolean added = !items.containsKey(key);
        CacheItem item = item(key);
        if (added || item.state != state) {
            item.state = state;
            CacheManager.CacheListener listener = itemListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.ItemState state) {
        setStatus(key, state);
        // The item listener hears the state before the size is set.
        item(key).size = size;
    }

    /**
     * Adds the other map's items. Where both hold a key, the other map's item replaces this one's.
     */
    public void merge(AudioCacheMap other) {
        // The other map's lock is released before this one is taken, so the two are never held
        // together and merges running in both directions can't deadlock.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // The other map's CacheItem objects are put as they are, so both maps share them.
                // Each one becomes newest in the other map's order, and it may push this map's
                // oldest items out.
                put(item);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // item is called only from synchronized methods, so the map's lock is held.
            item = new CacheItem(key, getName(key));
            put(item);
        }
        return item;
    }

    /**
     * Puts the item last, then drops the oldest items past the capacity and deletes their files.
     */
    private void put(CacheItem item) {
        // Putting a key that is already there keeps its old position in a LinkedHashMap. Removing
        // it first moves it to the end.
        items.remove(item.key);
        items.put(item.key, item);
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem dropped = oldest.next();
            oldest.remove();
            File file = new File(dropped.path);
            // An empty path or a missing file counts as deleted. Only a failed delete of an
            // existing file reports false.
            boolean success = dropped.path.length() == 0 || !file.exists() || file.delete();
            MapListener listener = mapListener;
            if (listener != null) {
                // The listener is called while the map's lock is held.
                listener.onDeleted(dropped.key, dropped.path, success);
            }
        }
    }

    /**
     * Writes the items to the app's private file of that name.
     */
    synchronized void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: a count, then each item's key, path, size, flag and state name. read must
            // take them in the same order.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.flag);
                out.writeUTF(item.state.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by {@link #write} from the app's private file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A read map has the default capacity and no listener. If a file holds more items than
        // that, only the newest are kept, and the dropped items' files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem(key, map.getName(key));
                item.path = in.readUTF();
                item.size = in.readInt();
                item.flag = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as IOException. A short file ends in EOFException, which is
                // already an IOException.
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                map.put(item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        } finally {
            in.close();
        }
        return map;
    }
}
