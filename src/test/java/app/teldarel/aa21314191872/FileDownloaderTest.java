/*
 * Starts downloads on AudioCacheService against a local HTTP server and runs the FileDownloader
 * and AudioCacheUpdater services it queues, one at a time, with Host. Each test then checks the
 * cache item's state, path and flag, the file's bytes, the local broadcasts recorded in setUp, and
 * whether the service still holds the foreground with its notification. The server is shared by
 * all tests and started once for the class.
 */
package app.teldarel.aa21314191872;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads through AudioCacheService from an HTTP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "app.teldarel.aa21314191872.extra.";
    private static final String BROADCAST = "app.teldarel.aa21314191872.AudioCache.broadcast.";
    /**
     * Every response body is these 20000 bytes, all set to 7, so a downloaded file can be compared
     * byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    private static HttpServer server;

    private Context app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @BeforeClass
    public static void startServer() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths under /page are answered as an HTML page and all others as audio/mpeg, with
            // the same body and length.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Recorded in each test before any download starts, so the first broadcast is not missed.
        broadcasts = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
    }

    /**
     * Sets the DOWNLOAD action on the given intent, keeping its extras, and delivers it as a start
     * command.
     */
    private void download(Intent intent) {
        controller.withIntent(intent.setAction("app.teldarel.aa21314191872.AudioCache.action.DOWNLOAD")).startCommand(0, 1);
    }

    @Test
    public void downloadsIntoTheCacheAndReleasesTheForegroundAfterTheLast() throws Exception {
        String first = url("first.mp3");
        String second = url("second.mp3");
        Intent autoplay = new Intent("autoplay");
        // The first key is started by command, with autoplay and a pending broadcast to send; the
        // second through the method. The foreground notification is up before either runs.
        download(new Intent().putExtra(EXTRA + "FROM_URI", first).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.startDownload(second));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Only the first downloader runs here: the file holds exactly the served bytes, the
        // autoplay broadcast has been sent, the progress notification shows the file name, and the
        // foreground is kept because the second download is still queued.
        Intent request = Host.runNextStarted();

        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        String path = service.getItemPath(first);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(first);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.flag);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), Host.actions(broadcasts));
        assertEquals(first, broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(new File(path).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Once the last queued download ends, the foreground is released and its notification is
        // gone.
        Host.runNextStarted();

        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(second).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCachedKeyIsNotDownloadedAgain() throws Exception {
        String key = url("cached.mp3");
        File file = new File(service.getCacheDirectory(), "cached-already.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.cacheMap.setPath(key, file.getPath());
        // A key already DOWNLOADED with an existing file is answered at once: startDownload still
        // returns true, but no downloader starts and no foreground is taken, the state becomes
        // READY and only ALREADY_IN_CACHE is broadcast.
        service.setItemStatus(key, CacheItem.ItemState.DOWNLOADED);

        assertTrue(service.startDownload(key));
        Host.idle();

        assertEquals(CacheItem.ItemState.READY, service.getItem(key).state);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), Host.actions(broadcasts));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPageInPlaceOfAudioIsAnError() throws Exception {
        // The body is the same as for audio but the content type is HTML; the download ends in
        // ERROR after DOWNLOADING, no file is left at the item's path and the foreground is
        // released.
        String key = url("page.mp3").replace("/music/", "/page/");
        assertTrue(service.startDownload(key));
        Host.runNextStarted();

        assertEquals(CacheItem.ItemState.ERROR, service.getItem(key).state);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), Host.actions(broadcasts));
        assertFalse(new File(service.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPendingKeyIsNotStartedTwice() {
        assertTrue(service.startDownload(url("pending.mp3")));
        // The second call for a key already pending also returns true, yet only one service is
        // queued.
        assertTrue(service.startDownload(url("pending.mp3")));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCache() throws Exception {
        String key = url("other.mp3");
        // The download is asked for while download-cache is current, and the key moves on before
        // it runs.
        service.setCurrentKey("download-cache", false);
        Host.runNextStarted();
        assertTrue(service.startDownload(key));
        service.setCurrentKey("next-cache", false);
        // Runs the two services queued before the update; their broadcasts are then cleared so
        // only the update's remain.
        Host.runNextStarted();
        Host.runNextStarted();
        broadcasts.clear();

        // The finished download is recorded by an AudioCacheUpdater in the file of the cache it
        // was asked for, not the one now current, with a DOWNLOADED broadcast carrying the file's
        // path.
        Intent update = Host.runNextStarted();

        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        CacheItem item = AudioCacheMap.read(app, "download-cache").getItem(key);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.flag);
        assertTrue(new File(item.path).exists());
        assertEquals(Arrays.asList("DOWNLOADED"), Host.actions(broadcasts));
        assertEquals(item.path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
