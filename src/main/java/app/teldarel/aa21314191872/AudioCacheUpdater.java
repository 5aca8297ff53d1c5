package app.teldarel.aa21314191872;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download in a cache other than the one AudioCacheService holds: SET_DOWNLOADED sets
 * KEY's path, flag and status DOWNLOADED in the cache AUDIO_CACHE_FILENAME (its registered map,
 * else its file, else a new map), writes that cache and answers SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so the service goes to the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This uses its own notification id, not AudioCacheSaver's.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"app.teldarel.aa21314191872.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("app.teldarel.aa21314191872.extra.KEY");
        String path = intent.getStringExtra("app.teldarel.aa21314191872.extra.PATH");
        // The action stays SAVED unless an IOException is caught. PATH, AUTOPLAY and
        // AUTOPLAY_INTENT are added only on success, while KEY is added either way.
        Intent resultIntent = new Intent("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A map read or created here is written but not registered, so the next request
                // for this file reads the file again.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // Path and flag are set before the status, so an item listener that hears DOWNLOADED
            // finds them already set.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemState.DOWNLOADED);
            map.write(this, filename);
            resultIntent.putExtra("app.teldarel.aa21314191872.extra.PATH", path);
            resultIntent.putExtra("app.teldarel.aa21314191872.extra.AUTOPLAY",
                    intent.getBooleanExtra("app.teldarel.aa21314191872.extra.AUTOPLAY", false));
            resultIntent.putExtra("app.teldarel.aa21314191872.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("app.teldarel.aa21314191872.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            resultIntent.setAction("app.teldarel.aa21314191872.AudioCacheUpdater.broadcast.ERROR");
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
