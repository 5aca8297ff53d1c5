/*
 * Drives AudioCacheService under Robolectric through its bound methods, its start commands and the
 * worker services it starts. Started workers such as AudioCacheSaver and AudioCacheLoader do not
 * run by themselves: each test takes them off the application's started-service queue with
 * Host.runNextStarted, which runs onHandleIntent on the test thread, or runs one directly. Local
 * broadcasts reach the lists from Host.record only once the main looper is idled, so assertions on
 * them come after Host.idle or a Host run. Switching the current cache key starts a loader, so
 * tests that set a key run that loader before queueing anything else.
 */
package app.teldarel.aa21314191872;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra names are this prefix plus a suffix such as "FILENAME" or "FROM_URI"; broadcast
     * actions are the next prefix plus a suffix such as "SAVED" or "DELETED".
     */
    private static final String EXTRA = "app.teldarel.aa21314191872.extra.";
    private static final String BROADCAST = "app.teldarel.aa21314191872.AudioCache.broadcast.";
    /**
     * The item name the service reports for this key is its last path segment, "a.mp3", as the
     * binding test expects.
     */
    private static final String KEY = "http://example.org/music/a.mp3";

    private Context app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Any AsyncTask started in these tests runs inline on the calling thread, so its work is
        // done before the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create() runs onCreate; the instance is kept so tests can reach its methods and fields
        // directly as well as through commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Unregisters the service's receivers from the process-wide LocalBroadcastManager.
     */
    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Gives the key a real, empty file under the service's cache directory and records its path,
     * so deletion and eviction have a file to remove. The createNewFile-or-exists check also
     * passes when the file is left over from an earlier run.
     */
    private File cachedFile(String key, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() || file.exists());
        service.cacheMap.setPath(key, file.getPath());
        return file;
    }

    /**
     * Delivers one action with one string extra as a start command, then idles the main looper so
     * the broadcasts it caused are delivered before the caller asserts.
     */
    private void command(String action, String extra, String value) {
        controller.withIntent(new Intent("app.teldarel.aa21314191872.AudioCache.action." + action)
                .putExtra(EXTRA + extra, value)).startCommand(0, 1);
        Host.idle();
    }

    /**
     * Makes the key's cache current, changes an item in it and asks for a save, whose saver is
     * left for the test to run.
     */
    private void startSavingAChangedCache(String key) throws Exception {
        // Setting the key starts a loader, which is run at once so that the saver is the only
        // service left queued after the save command.
        service.setCurrentKey(key, false);
        Host.runNextStarted();
        service.setItemStatus(KEY, CacheItem.ItemState.READY);
        command("SAVE_CACHE", "FILENAME", key);
    }

    @Test
    public void boundCallerQueriesAndSetsItemsAndHearsStatusChanges() {
        List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<String>();
        // The listener hears state names only; the sizes set below never reach it.
        bound.setCacheListener((key, state) -> heard.add(state.name()));

        bound.setItemSizeAndStatus(KEY, 42, CacheItem.ItemState.DOWNLOADING);
        bound.setItemFlag(KEY, true);
        assertTrue(bound.isItemCached(KEY));
        assertFalse(bound.isItemReady(KEY));
        // This second READY repeats the current state and the size change touches no state, so
        // heard ends as DOWNLOADING then READY and only two STATUS_CHANGE broadcasts arrive.
        bound.setItemStatus(KEY, CacheItem.ItemState.READY);
        bound.setItemStatus(KEY, CacheItem.ItemState.READY);
        bound.setItemSize(KEY, 43);

        assertTrue(bound.isItemReady(KEY));
        CacheItem item = bound.getItem(KEY);
        assertEquals(KEY, item.key);
        assertEquals(43, item.size);
        assertTrue(item.flag);
        assertEquals("a.mp3", bound.getItemName(KEY));
        // No path was ever set for this key, so it reads as the empty string.
        assertEquals("", bound.getItemPath(KEY));
        assertFalse(bound.getCacheDirectory().isEmpty());
        assertFalse(bound.isItemCached("http://example.org/other.mp3"));
        // An unknown key gives an item whose key is empty rather than null.
        assertEquals("", bound.getItem("http://example.org/other.mp3").key);
        assertEquals(Arrays.asList("DOWNLOADING", "READY"), heard);
        // The status broadcasts are only counted after this idle delivers them.
        Host.idle();
        assertEquals(2, changes.size());
        assertEquals("READY", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY, changes.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() throws Exception {
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        File file = cachedFile(KEY, "delete.mp3");
        service.setItemFlag(KEY, true);
        service.setItemStatus(KEY, CacheItem.ItemState.DOWNLOADED);

        // After DELETE the item is still known, with its flag cleared and its state back to READY;
        // the DELETED broadcast names both the key and the removed file's path.
        command("DELETE", "FROM_URI", KEY);

        assertFalse(file.exists());
        CacheItem item = service.getItem(KEY);
        assertFalse(item.flag);
        assertEquals(CacheItem.ItemState.READY, item.state);
        assertEquals(1, deleted.size());
        assertEquals(KEY, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // An empty key is refused with false.
        assertFalse(service.deleteItem(""));
    }

    @Test
    public void anItemPastTheCapacityDropsTheOldestAndItsFile() throws Exception {
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        File oldest = cachedFile(KEY, "oldest.mp3");
        // KEY plus capacity minus one more keys fill the cache exactly: if the capacity were 10,
        // that is KEY and KEY1 through KEY9, ten items, and the oldest file is still there.
        for (int i = 1; i < AudioCacheService.defaultCapacity(); i++) {
            service.setItemStatus(KEY + i, CacheItem.ItemState.READY);
        }
        assertTrue(oldest.exists());

        // The next item, even one only QUEUED, goes past the capacity: the oldest, KEY, is dropped
        // and its file deleted before this call returns, while the DELETED broadcast waits for the
        // idle.
        service.setItemStatus("http://example.org/one-more.mp3", CacheItem.ItemState.QUEUED);

        assertFalse(oldest.exists());
        assertFalse(service.isItemCached(KEY));
        Host.idle();
        assertEquals(1, deleted.size());
        assertEquals(KEY, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void savesTheCacheAndSkipsAnUnchangedSave() throws Exception {
        List<Intent> answers = Host.record(BROADCAST + "SAVED", BROADCAST + "ERROR");
        service.setCurrentKey("saved-cache", false);
        Host.runNextStarted();
        // No file exists yet for this key, so the loader started by the key switch ends with
        // ERROR, the first recorded answer.
        assertEquals(Arrays.asList("ERROR"), Host.actions(answers));
        service.setItemStatus(KEY, CacheItem.ItemState.READY);
        // Removes any file left from an earlier run, so that the file's presence below shows this
        // save wrote it.
        app.deleteFile("saved-cache");

        command("SAVE_CACHE", "FILENAME", "saved-cache");
        // The save command only queues AudioCacheSaver; the file and the SAVED broadcast appear
        // once it runs here.
        Intent saver = Host.runNextStarted();

        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertTrue(app.getFileStreamPath("saved-cache").exists());
        assertEquals(Arrays.asList("ERROR", "SAVED"), Host.actions(answers));
        assertEquals("saved-cache", answers.get(1).getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since the save just run, so an only-if-changed save starts no saver.
        controller.withIntent(new Intent("app.teldarel.aa21314191872.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedNextTime() throws Exception {
        startSavingAChangedCache("changing-cache");
        Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the queued saver on a fresh AudioCacheSaver instead of through Host, so its
        // broadcasts wait for the idle below.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        // Lets the clock move past the save before the next change is made.
        Thread.sleep(5);
        service.setItemStatus("http://example.org/changed.mp3", CacheItem.ItemState.READY);
        Host.idle();

        // The change made after the save still counts as unsaved, so this only-if-changed save
        // starts a saver, and the file it writes holds the new item.
        controller.withIntent(new Intent("app.teldarel.aa21314191872.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        Host.runNextStarted();

        assertTrue(AudioCacheMap.read(app, "changing-cache").contains("http://example.org/changed.mp3"));
    }

    @Test
    public void aLoadAskedForWhileSavingWaitsForTheSave() throws Exception {
        startSavingAChangedCache("queued-cache");
        // A load asked for while the saver is queued starts nothing yet: the saver stays the only
        // queued service, and the loader appears only after the saver has run.
        command("LOAD_CACHE", "FILENAME", "queued-cache");

        Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.run(saver);
        assertEquals(AudioCacheLoader.class.getName(), Host.runNextStarted().getComponent().getClassName());
    }

    @Test
    public void loadsASavedCacheAndMergesTheItemsGatheredMeanwhile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath(KEY, "/cache/a.mp3");
        saved.setSizeAndStatus(KEY, 1234, CacheItem.ItemState.DOWNLOADED);
        saved.setFlag(KEY, true);
        // Registering the map under the cache's name and then saving puts these values in that
        // cache's file.
        AudioCacheService.registerMap("loaded-cache", saved);
        service.setCurrentKey("loaded-cache", false);
        service.saveCache("loaded-cache");
        Host.runNextStarted();
        // The registration is dropped before switching back, so the item checked below comes back
        // through the loader run after the key switch.
        AudioCacheService.registerMap("loaded-cache", null);
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");

        service.setCurrentKey("loaded-cache", true);
        // This item is set after the load is asked for but before the loader runs; both it and the
        // saved item are present afterwards.
        service.setItemStatus("http://example.org/gathered.mp3", CacheItem.ItemState.QUEUED);
        Host.runNextStarted();

        CacheItem item = service.getItem(KEY);
        assertEquals("/cache/a.mp3", item.path);
        assertEquals(1234, item.size);
        assertTrue(item.flag);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(service.isItemCached("http://example.org/gathered.mp3"));
        assertEquals(1, loaded.size());
        assertEquals("loaded-cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadingACacheWithNoFileIsAnError() throws Exception {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        // Setting the field directly starts no loader; the LOAD command with an empty filename
        // then puts the current key in the loader it starts, and since no file exists for it, one
        // ERROR follows.
        service.currentKey = "missing-cache";
        command("LOAD_CACHE", "FILENAME", "");
        Intent loader = Host.runNextStarted();
        assertEquals("missing-cache", loader.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(1, errors.size());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheIntoTheCurrentOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(KEY, CacheItem.ItemState.DOWNLOADED);
        AudioCacheService.registerMap("other-cache", other);
        other.write(app, "other-cache");
        service.setCurrentKey("current-cache", false);
        Host.runNextStarted();
        service.setItemStatus("http://example.org/current.mp3", CacheItem.ItemState.READY);
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");

        // Runs the loader directly with MERGE_AND_DELETE, not through a service command: the other
        // cache's items join the current one in memory and in its registered map, the other's
        // registration and file go away, and a not-found flag for it is stored in the service's
        // preferences.
        Host.run(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.idle();

        assertTrue(service.isItemCached(KEY));
        assertTrue(service.isItemCached("http://example.org/current.mp3"));
        assertTrue(AudioCacheService.getMap("current-cache").contains(KEY));
        assertNull(AudioCacheService.getMap("other-cache"));
        assertFalse(app.getFileStreamPath("other-cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other-cache", false));
        assertEquals(1, loaded.size());
    }

    @Test
    public void destroyWithUnsavedChangesStartsTheSaver() throws Exception {
        service.setCurrentKey("destroyed-cache", false);
        Host.runNextStarted();
        service.setItemStatus(KEY, CacheItem.ItemState.READY);

        // Destroying while an item change is unsaved queues a saver, which writes the change to
        // the current cache's file.
        controller.destroy();

        Intent saver = Host.runNextStarted();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertTrue(AudioCacheMap.read(app, "destroyed-cache").contains(KEY));
    }
}
