package app.teldarel.aa21314191872;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to the app's private file of that name,
 * and answers SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so the service goes to the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before any intent is handled. A service started with
        // startForegroundService must call startForeground soon after starting, or the system
        // stops the app.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            // Only a registered map is written. With none, the answer is ERROR and no file is
            // touched.
            if (map == null) {
                result = "ERROR";
            } else {
                // openFileOutput in MODE_PRIVATE replaces the file, so the old contents are gone
                // once writing starts.
                map.write(this, filename);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("app.teldarel.aa21314191872.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * The notification of a cache service in the foreground, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // From Android 8.0, a notification on a channel that does not exist is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
