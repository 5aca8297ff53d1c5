/*
 * Keeps an in-memory map of cached audio items for the map key held in currentKey. Downloading,
 * saving and loading run in other services (FileDownloader, AudioCacheSaver, AudioCacheLoader, and
 * AudioCacheUpdater for maps that are not current), and the inner receivers turn their local
 * broadcasts into item-state changes and this service's own broadcasts. Each status change stamps
 * lastChangeTime, and a SAVED reply moves lastSaveTime forward; comparing the two decides whether
 * a save is needed. savingFilename, loadingFilename and pendingFilename serialize save and load,
 * so a load asked for during a save starts only after the saver replies. foregroundCount keeps the
 * download notification up until the last foreground download ends, and at that point a changed
 * map is saved.
 */
package app.teldarel.aa21314191872;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages an audio cache.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Key of the map held in cacheMap, and empty until setCurrentKey runs. download sends it as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it with the reply's value to tell
     * replies for the current map from replies for other maps.
     */
    String currentKey = "";

    //preference is notfound_<filename> -> true
    private static final String SERVICE_PREFS = "AudioCacheService";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground downloads not yet finished. startForegroundNotification adds one per
     * download started, and the download and updater receivers subtract one per finished
     * foreground key. The receivers clamp it at zero and then save and call stopForeground.
     */
    private int foregroundCount;
    /**
     * Keys of downloads in flight. Set to null instead of being left empty whenever the last key
     * is removed, so every reader checks for null first, as isPending does. Adding a key that is
     * already present changes nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the latest item status change or completed load. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moved forward only by a matching SAVED reply, to saveStartTime and not to the reply time. A
     * cancelled or failed save leaves it unchanged, so hasChanges stays true and the next
     * saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * When the save in progress started. Its SAVED reply makes this the lastSaveTime, so changes
     * made while it ran stay unsaved.
     */
    private long saveStartTime;
    /**
     * Key of the save in progress, or empty when none runs. startSaver does not restart a save for
     * the same key, and LOAD_CACHE defers while this is non-empty. Saver replies with another
     * filename are ignored.
     */
    private String savingFilename;
    /**
     * Key of the load in progress, or empty when none runs. It is cleared by a LOADED reply for
     * the current key and by CANCELLED, FILE_NOT_FOUND or ERROR replies that match it.
     */
    private String loadingFilename;
    /**
     * The one load request deferred because a save was running. A later request replaces it, and
     * each saver reply for the current save starts it and clears it.
     */
    private String pendingFilename = "";
    /**
     * Single outside listener, set through setCacheListener, that itemListener forwards status
     * changes to. It may be null.
     */
    private CacheManager.CacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so the
     * broadcast helpers need onCreate to have run first.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static registry shared by all instances and created lazily by registerMap. startSaver
     * registers a map here before starting the saver with only its key, and setCurrentKey and the
     * loader receiver read maps back by key. A ConcurrentHashMap rejects null keys and values, and
     * registerMap checks for both.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Starts the service in the foreground.  Must be followed by a call
     * to {@link #stopForeground(boolean)}
     * @param notification the notification, created with {@code getNotificationBuilder()}
     */
    private void startForegroundNotification(Notification notification) {
        // Counted even when a notification is already showing, because startForeground with the
        // same id only replaces that notification. Each increment must be matched by one decrement
        // from a download or updater reply, or the notification stays up.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing for a null or empty key. A null map removes the entry and any other map
     * replaces it. Example: registerMap("a", m) followed by registerMap("a", null) leaves no entry
     * for "a".
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches= new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(key, map);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the key. apply() queues the write in the background
     * instead of blocking. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty key, a null map, or a key whose save is already running. The map
     * is registered before the intent is sent, so it can be reached by key through getMap.
     * saveStartTime is taken before the start, so a change stamped later still counts as unsaved
     * after the SAVED reply. A save for a different key replaces savingFilename, and the earlier
     * save's reply then no longer matches.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                if (!key.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerMap(key, map);
                    saverIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", key);
                    savingFilename = key;
                    saveStartTime = System.currentTimeMillis();
                    android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (caches != null) {
                map = caches.get(key);
            }
        }
        return map;
    }

    /**
     * Saves cacheMap under currentKey. While currentKey is empty, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Sent by download when the item's file already exists and no new download is started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FROM_URI", key);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Example: a change at 1000 ms and a save started at 900 ms gives true. A later save started
     * at 1200 ms gives false once acknowledged.
     */
    private boolean hasChanges() {
        // Both times start at zero, so the result is false until the first status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Later calls change the content text and progress on this same
     * builder. The channel id matches the channel that onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since the receivers set it to null when it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current cacheMap under the given key even when that key differs from currentKey.
     * Example: SAVE_CACHE with FILENAME "x" while currentKey is "a" writes the map of "a" under
     * "x".
     */
    final void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Like the other item setters, this does nothing when cacheMap is null, which is the case
     * after onDestroy.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.ItemState itemState) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, itemState);
        }
    }

    /**
     * Set the item state
     * @param key the item's key
     * @param itemState the new item state
     */
    public final void setItemStatus(String key, CacheItem.ItemState itemState) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, itemState);
        }
    }

    /**
     * Used for downloads of the current map and, through AudioCacheUpdaterReceiver, for downloads
     * finished for other maps.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FROM_URI", key);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * With no registered map, a new empty map replaces cacheMap without any merge, is registered
     * under the key, and a load is started. The loader's LOADED reply calls this again with merge
     * set to true and then finds the registered map. With a registered map, its listeners are
     * reattached and, when merge is true, the previous map is merged into it. Example:
     * setCurrentKey("b", true) while map A is current and map B is registered gives B.merge(A) and
     * cacheMap = B.
     */
    final void setCurrentKey(String key, boolean merge) {
        AudioCacheMap newMap = getMap(key);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), mapListener);
            cacheMap.itemListener = itemListener;
            registerMap(key, cacheMap);
            startLoader(key);
        } else {
            // Reattached so status changes and deletes on this map reach this service's broadcasts
            // and lastChangeTime.
            newMap.mapListener = mapListener;
            newMap.itemListener = itemListener;
            if (merge) {
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set last. For a null or empty key, getMap and registerMap do nothing and startLoader
        // ignores the key, so cacheMap becomes a fresh map that is not registered.
        currentKey = key;
    }

    /**
     * Downloads from the key location to the cache
     * @param key the URI of the download
     * @param overwrite whether to download again even if the file is already cached
     * @param autoplay whether automatic playback should occur after download
     * @param autoplayIntent if autoplay set to true, a notification for when the intent is fired
     * @return true if started, already pending or already in cache, false if not (e.g., invalid URI)
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true and starts nothing. A null cacheMap or a null
        // or empty key returns false.
        if (!isPending(key)) {
            if (cacheMap != null && key != null && key.length() > 0) {
                String path;
                // Without overwrite, an entry whose file still exists is marked READY and reported
                // as already cached instead of being downloaded again. If the file is missing, the
                // code goes on to download it.
                if (!overwrite && cacheMap.contains(key)) {
                    path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.ItemState.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                //not in cache or file missing; download
                boolean shouldDownload = true;
                // With no network, false is returned and the item is left unchanged.
                if (NetworkChecker.isAvailable()) {
                    // Setting QUEUED goes through itemListener, which stamps lastChangeTime, so
                    // this map now counts as changed.
                    cacheMap.setStatus(key, CacheItem.ItemState.QUEUED);
                    // The directory is created and the new path stored before the intent is built,
                    // because TO_PATH reads the path back from the map.
                    new File(cacheMap.getDirectory()).mkdirs();
                    path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.FROM_URI", key);
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.TO_PATH", cacheMap.getPath(key));
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.AUTOPLAY", autoplay);
                    // Lets the downloader's replies name the map they belong to. If currentKey
                    // changes before the reply arrives, the reply goes through AudioCacheUpdater
                    // instead.
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.AUDIO_CACHE_FILENAME", currentKey);
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("app.teldarel.aa21314191872.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here. The overwrite argument only
                    // decides whether the cache check above is skipped.
                    downloadIntent.putExtra("app.teldarel.aa21314191872.extra.OVERWRITE", false);

                    // Passed to the downloader as MIME types it must not accept for this audio
                    // download.
                    ArrayList<String> errorTypes = new ArrayList<String>();
                    errorTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("app.teldarel.aa21314191872.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);
                    // Moves to the foreground and adds one to foregroundCount before the download
                    // service starts, so its replies always find the count already raised.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    addPendingDownload(key);
                } else {
                    shouldDownload = false;
                }
                return shouldDownload;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The files associated with this object will be downloaded to this directory location.
     * @return the directory
     */
    public final String getCacheDirectory() {
        // Returns an empty string when there is no map.
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    /**
     * Does nothing for an empty key or a key already loading. Clearing a matching pendingFilename
     * stops a later saver reply from starting the same load a second time.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFilename)) { //run this only if it's not already running
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", key);
                loadingFilename = key;
                startService(loadIntent);
                if (key.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Sent by mapListener and by the deleteItem callback after a file is removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FROM_URI", key);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sets the item's flag.
     * @param key the item to set
     * @param value the value to set
     */
    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, value);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Runs before any receiver can deliver, so localBroadcastManager and the notification
        // channel exist before the first download or reply.
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and above. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already created a map, so this replaces it only when it is null or
        // the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // Attached here because the cacheMap field initializer runs before itemListener is
        // assigned. Field initializers run in declaration order, so the first map is created
        // without one.
        cacheMap.itemListener = itemListener;
        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.teldarel.aa21314191872.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("app.teldarel.aa21314191872.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("app.teldarel.aa21314191872.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("app.teldarel.aa21314191872.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("app.teldarel.aa21314191872.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.teldarel.aa21314191872.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save reply can arrive for this instance yet, so the saving marker starts
                // empty. The loading marker below is reset the same way.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the save started below cannot call back into this
        // instance. Its SAVED reply is no longer received here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just reset to empty, so a changed map with a non-empty currentKey
        // always gets a new save.
        saveIfChanged();
        // The map stays in the static registry after this service ends, so its listeners are
        // detached to stop it from calling into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        // With no map, the item accessors return their defaults: an empty item or path, or false.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service. Unknown actions are ignored as well. START_NOT_STICKY
        // tells the system not to recreate the service after killing it.
        String action = intent.getAction();
        if (!action.equals("app.teldarel.aa21314191872.AudioCache.action.START")) {
            if (action.equals("app.teldarel.aa21314191872.AudioCache.action.SAVE_CACHE")) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentKey, if one is set.
                if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    key = currentKey;
                }
                // With ONLY_IF_CHANGED set to true, the save is skipped when hasChanges is false.
                // Without that extra, the save always runs.
                if (!intent.getBooleanExtra("app.teldarel.aa21314191872.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                    saveCache(key);
                }
            } else if (action.equals("app.teldarel.aa21314191872.AudioCache.action.LOAD_CACHE")) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    key = currentKey;
                }
                // While a save is in progress, the load waits for the saver's reply.
                if (savingFilename != null && savingFilename.length() > 0) {
                    // Only one deferred load is kept, so a newer request here replaces an older
                    // one.
                    pendingFilename = key;
                } else {
                    startLoader(key);
                }
            } else if (action.equals("app.teldarel.aa21314191872.AudioCache.action.SET_ITEM")) {
                //not used
            } else if (action.equals("app.teldarel.aa21314191872.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                // Missing extras default to no overwrite, no autoplay and no PendingIntent.
                download(key, intent.getBooleanExtra("app.teldarel.aa21314191872.extra.OVERWRITE", false),
                        intent.getBooleanExtra("app.teldarel.aa21314191872.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("app.teldarel.aa21314191872.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("app.teldarel.aa21314191872.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                deleteItem(key);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; //so that onRebind happens next time
    }

    /**
     * Determines if the file is pending.
     * @param key the file (URL or original filename)
     * @return true if a download of this key is pending
     */
    final boolean isPending(String key) {
        // Safe to call when pendingDownloads is null or the key is null. Both give false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * This is the listener for the contained map
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced by setCurrentKey and by the merge-and-delete branch of the loader receiver, and set
     * to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), mapListener);

    /**
     * This is the listener for individual item changes
     */
    private CacheListener itemListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemState itemState) {
            lastChangeTime = System.currentTimeMillis(); //update if there's any type of change
            Intent commandResultIntent = new Intent();
            commandResultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.STATUS_CHANGE");
            commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            commandResultIntent.putExtra("app.teldarel.aa21314191872.extra.STATUS", itemState.name());
            commandResultIntent.putExtra("app.teldarel.aa21314191872.extra.FILE", key);
            localBroadcastManager.sendBroadcast(commandResultIntent);
            if (listener != null) {
                listener.onStatusChanged(key, itemState);
            }
        }
    };

    @Override
    public final void setCacheListener(CacheListener listener) {
        // Holds one listener. A new call replaces the previous listener, and null removes it.
        this.listener = listener;
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Deletes a file
     * @param key the item's key
     * @return true if started, false if not (e.g., invalid key)
     */
    public final boolean deleteItem(String key) {
        // All checks, network availability included, must pass. Otherwise nothing happens and
        // false is returned. Once they pass, true is returned even when the path is empty or the
        // delete later fails. A failure is reported only by broadcast.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cacheMap.contains(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The outcome arrives later through the callback. On success the flag is
                    // cleared, the item set to READY and DELETED broadcast. On failure an error
                    // naming the path is broadcast.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.ItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already missing gets the same state reset, but no DELETED
                    // broadcast.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.ItemState.READY);
                }
            }
            return true;

        }
        return false;
    }

    /**
     * Broadcasts an error message for a file
     * @param filename the name of the file that failed
     * @param message the error message
     */
    final void broadcastErrorMessage(String filename, String message) {
        // The message goes under ERROR_MESSAGE and the file name under FILE.
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Gets the item from the cache.
     * @param key the item key
     * @return the {@link CacheItem} object
     */
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() when there is no map.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Determines if an item is ready.
     * @param key the item key
     * @return true if the cache contains this key as a ready item
     */
    public final boolean isItemReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isReady(key);
        } else {
            return false;
        }
    }

    /**
     * Determines if an item is cached.
     * @param key the item key
     * @return true if the cache contains this key
     */
    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string when there is no map. getItemName below works the same way.
     */
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        } else {
            return "";
        }
    }

    /**
     * Sent after a LOADED reply is applied, whether it was a plain load of the current key or a
     * merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * This receiver receives download progress notifications and changes cached item status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentKey);
            if ("app.teldarel.aa21314191872.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isReady(key)) {
                        String path = intent.getStringExtra("app.teldarel.aa21314191872.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.ItemState.DOWNLOADING);
                        // Marks the key pending even if the download was not started here, so its
                        // end will also subtract one from foregroundCount.
                        addPendingDownload(key);

                        Intent commandResultIntent = new Intent();
                        commandResultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.DOWNLOADING");
                        commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        commandResultIntent.putExtra("app.teldarel.aa21314191872.extra.FROM_URI", key);
                        commandResultIntent.putExtra("app.teldarel.aa21314191872.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(commandResultIntent);
                    }
                }
            }
            if ("app.teldarel.aa21314191872.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isReady(key)) {
                        String path = intent.getStringExtra("app.teldarel.aa21314191872.extra.TO_PATH");
                        // The flag is set before the status, so listeners told about DOWNLOADED
                        // already see the flag.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.ItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("app.teldarel.aa21314191872.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("app.teldarel.aa21314191872.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send(); //send an intent that the file downloaded
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because the
                        // removal makes isPending false.
                        boolean isForeground = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; //clean up
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads started make the count 2. The first finish leaves
                        // 1 and the notification stays. The second leaves 0, saves the changed map
                        // and removes the notification.
                        if (isForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above has already run. Example: currentKey "a",
                    // reply for map "b", key READY in map "a": map "a" is updated and
                    // AudioCacheUpdater is also started to record the download in map "b". A
                    // missing filename, key or path skips this step.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("app.teldarel.aa21314191872.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) { //it may have been downloaded for a different cache, so update
                            Intent serviceIntent = new Intent("app.teldarel.aa21314191872.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied, and the three extras below are then set explicitly.
                                serviceIntent.putExtras(intent.getExtras());
                            } //more info copied
                            serviceIntent.putExtra("app.teldarel.aa21314191872.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("app.teldarel.aa21314191872.extra.KEY", key);
                            serviceIntent.putExtra("app.teldarel.aa21314191872.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("app.teldarel.aa21314191872.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isReady(key)) {
                        // Missing byte counts default to 0. They are cast to int for the
                        // notification's progress bar.
                        long progress = intent.getLongExtra("app.teldarel.aa21314191872.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("app.teldarel.aa21314191872.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("app.teldarel.aa21314191872.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            displayName = path;
                            // Shows only the file name. Example: "/data/cache/a.mp3" becomes
                            // "a.mp3". When there is no '/', the last '\\' is used, and a path
                            // with neither separator is shown whole.
                            int index = displayName.lastIndexOf('/');
                            if (index < 0) {
                                index = displayName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = displayName.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("app.teldarel.aa21314191872.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isReady(key)) {
                        cacheMap.setStatus(key, CacheItem.ItemState.CANCELLED);
                        // A key that was neither current nor pending changes state but leaves the
                        // count and the pending set alone.
                        boolean isForeground = isCurrent || isPending(key); //it was a foreground download
                        if (isForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null; //clean up
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("app.teldarel.aa21314191872.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isReady(key)) {
                        cacheMap.setStatus(key, CacheItem.ItemState.ERROR);
                        String message = intent.getStringExtra("app.teldarel.aa21314191872.extra.ERROR_MESSAGE");
                        // A non-empty message is broadcast under the FILE extra. Otherwise
                        // broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent commandResultIntent = new Intent();
                            commandResultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.ERROR");
                            commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            commandResultIntent.putExtra("app.teldarel.aa21314191872.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(commandResultIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isForeground = isCurrent || isPending(key); //it was a foreground download
                        if (isForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null; //clean up
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver receives save notifications.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("app.teldarel.aa21314191872.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    lastSaveTime = saveStartTime;
                    Intent commandResultIntent = new Intent();
                    commandResultIntent.setAction("app.teldarel.aa21314191872.AudioCache.broadcast.SAVED");
                    commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    commandResultIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(commandResultIntent);
                    // Cleared so that the next LOAD_CACHE starts the loader at once instead of
                    // deferring.
                    savingFilename = "";

                    //run this if there's a pending load request
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The deferred load runs now. startLoader skips it if the same key is
                        // already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // lastSaveTime is left unchanged here, so the map still counts as changed and
                    // the next saveIfChanged tries again. The ERROR branch below behaves the same
                    // way.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver receives load notifications.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("app.teldarel.aa21314191872.extra.MERGE_AND_DELETE", false)) {
                        boolean removed = false;
                        // Applies only to a file other than currentKey whose map is registered.
                        // Example: currentKey "a", map A current, "b" loaded as B: B.merge(A),
                        // cacheMap becomes B and is registered under "a", the stored file "b" is
                        // deleted, notfound_b is set, and "b" leaves the registry.
                        if (filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                //was already loaded, so merge
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentKey, cacheMap);

                                //delete from file system (if it exists)
                                File cacheFile = getFileStreamPath(filename);
                                final String absolutePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(absolutePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename); //delete from memory
                                }
                                removed = true;

                            }
                        }
                        if (removed) {
                            // Stamped so the merged map counts as unsaved and is written under
                            // currentKey by the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Replies for other keys are ignored and leave loadingFilename set.
                        // setCurrentKey finds the map registered under this key and merges the
                        // previous cacheMap into it. If that entry is the same object as cacheMap,
                        // no merge is done.
                        if (filename.equals(currentKey)) {
                            setCurrentKey(filename, true); //merge into the loaded map
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                // A missing file during merge-and-delete is only recorded as not found, whatever
                // is loading. Otherwise an error is broadcast only for the load in progress.
                if (intent.getBooleanExtra("app.teldarel.aa21314191872.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
                // Errors during merge-and-delete are ignored entirely.
                if (!intent.getBooleanExtra("app.teldarel.aa21314191872.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts so that foreground downloads are tracked
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("app.teldarel.aa21314191872.extra.PATH");
                    if (intent.getBooleanExtra("app.teldarel.aa21314191872.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("app.teldarel.aa21314191872.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send(); //send an intent that the file downloaded
                            }
                        } catch (PendingIntent.CanceledException e) {
                            //ignore
                        }
                    }
                    boolean isForeground = isPending(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; //clean up
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (isForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates broadcast nothing and only release the pending key
                // and the foreground count.
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isForeground = isPending(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; //clean up
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.KEY");
                if (key != null && key.length() > 0) {

                    boolean isForeground = isPending(key); //it was a foreground download
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; //clean up
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
