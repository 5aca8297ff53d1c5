package app.teldarel.aa21314191872;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, or ERROR
 * when the request fails, the server answers with an error status or the content type is one of
 * UNACCEPTABLE_MIME_TYPES. The file is written beside TO_PATH and moved there only when complete.
 * Each broadcast hands back the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra("app.teldarel.aa21314191872.extra.TO_PATH");
        // Data goes to the ".part" file and is renamed to TO_PATH only when complete, so TO_PATH
        // never holds a partial download.
        File partFile = new File(toPath + ".part");
        // DOWNLOADING is sent before connecting, so it comes first even when the result is ERROR.
        broadcast(intent, "DOWNLOADING");
        URLConnection connection = null;
        try {
            connection = new URL(intent.getStringExtra("app.teldarel.aa21314191872.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("app.teldarel.aa21314191872.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. Any 4xx or 5xx status fails with "code
                // message", for example "404 Not Found".
                if (http.getResponseCode() >= 400) {
                    throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("app.teldarel.aa21314191872.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES carries it unchanged.
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Starting at 0 makes the first chunk always send PROGRESS. After that, at most
                // one is sent per 500 ms of uptime, which does not jump with wall clock changes.
                // The last bytes may get no PROGRESS, so DOWNLOADED marks completion.
                long nextProgressTime = 0;
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.uptimeMillis();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                        progressIntent.putExtra("app.teldarel.aa21314191872.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("app.teldarel.aa21314191872.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false, not by throwing, so the false is turned
            // into an ERROR here.
            if (!partFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The part file is removed on every failure, including a failed rename.
            partFile.delete();
            Intent errorIntent = broadcastIntent(intent, "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always present.
            errorIntent.putExtra("app.teldarel.aa21314191872.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent("app.teldarel.aa21314191872.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can match each broadcast to its
        // request.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }
}
