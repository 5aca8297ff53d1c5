package app.teldarel.aa21314191872;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the audio cache saved under FILENAME into a new map, registers it with AudioCacheService
 * and answers LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. The
 * MERGE_AND_DELETE extra is handed back on each answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("app.teldarel.aa21314191872.extra.FILENAME");
        String result = "LOADED";
        // A null filename answers FILE_NOT_FOUND without touching the file system, and the
        // FILENAME extra sent back is then null.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only when the whole file reads. A failed read registers
                // nothing and answers ERROR.
                AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action carries the result, so a receiver filters on the LOADED, FILE_NOT_FOUND or
        // ERROR action.
        Intent resultIntent = new Intent("app.teldarel.aa21314191872.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.FILENAME", filename);
        resultIntent.putExtra("app.teldarel.aa21314191872.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("app.teldarel.aa21314191872.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
