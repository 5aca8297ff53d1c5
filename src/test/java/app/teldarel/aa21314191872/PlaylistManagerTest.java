/*
 * Runs PlaylistManager jobs as an intent service through Host, checking what each broadcasts, the
 * status it stores in shared preferences, and the playlist it leaves as current and hands to
 * AudioService. Before each test, setUp records the manager's broadcasts, makes a two-track
 * playlist current and clears AudioService.playlist, so each test can see whether a job publishes
 * one. A cancel sent to an instance makes its later load and expand jobs end cancelled. The stored
 * status alone decides the loading, expanding and busy checks.
 */
package app.teldarel.aa21314191872;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "app.teldarel.aa21314191872.PlaylistManager.extra.";
    /**
     * Actions are this prefix plus "action." and a name, and broadcasts are the prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        broadcasts = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // Two tracks, a.mp3 and b.mp3, each with a title, a description and a type of song or
        // talk; the metadata set here is what the load and expand tests look for afterwards.
        Playlist.Expander expander = new Playlist.Expander("mix", "Morning mix");
        expander.basePath = "/music";
        expander.author = "Ann";
        expander.description = "Songs to wake up to";
        expander.artwork = "mix.png";
        PlaylistManager.setCurrentPlaylist(expander
                .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"},
                        new String[] {"song", "talk"})
                .build());
        AudioService.playlist = null;
    }

    private Intent intent(String action) {
        // The explicit component lets Host.run find the PlaylistManager class to run.
        return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    private Intent expandIntent() {
        // One platform string array is used for all four arrays, so they have equal length and
        // each track takes its file from it.
        int array = android.R.array.phoneTypes;
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array).putExtra(EXTRA + "TITLES_RES_ID", array)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array);
    }

    @Test
    public void savesTheCurrentPlaylistOnlyUnderAFilename() throws Exception {
        Host.run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), Host.actions(broadcasts));
        assertEquals("saved.playlist", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Without a filename the save fails: an ERROR broadcast, and ERROR_SAVING stored.
        Host.run(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), Host.actions(broadcasts));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        Host.run(intent("SAVE").putExtra(EXTRA + "FILENAME", "loaded.playlist"));
        // Clears the current playlist so everything checked below has to come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);

        Host.run(PlaylistManager.createLoadIntent(app, "loaded.playlist"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(broadcasts));
        assertEquals("loaded.playlist", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mix", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning mix", playlist.title);
        assertEquals("/music", playlist.basePath);
        assertEquals("Ann", playlist.author);
        assertEquals("Songs to wake up to", playlist.description);
        assertEquals("mix.png", playlist.artwork);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        assertEquals(Arrays.asList("b.mp3", "B", "b", "talk"), Arrays.asList(track.file, track.title, track.description, track.type));
        // The loaded playlist is also handed to AudioService as the same object, and the status
        // becomes FRESH.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void aMissingStaleOrEmptyPlaylistIsNotLoaded() throws Exception {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Host.run(PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Host.run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        // The file is at least 20 ms old at the load, past its 10 ms limit, so it is not loaded,
        // it reports STALE and nothing reaches AudioService.
        Thread.sleep(20);
        Host.run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), Host.actions(broadcasts));
        assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertNull(AudioService.playlist);

        app.openFileOutput("empty.playlist", Context.MODE_PRIVATE).close();
        // An empty file gives ERROR_LOADING, and the manager no longer counts as loading
        // afterwards.
        Host.run(PlaylistManager.createLoadIntent(app, "empty.playlist"));
        assertEquals("ERROR_LOADING", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoading(app));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        // Expanding replaces the tracks with the array entries and keeps the id and other
        // metadata; with SAVE_AFTER_EXPANDING it also writes the file, broadcasting EXPANDED and
        // then SAVED.
        Host.run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[0], playlist.tracks.get(0).file);
        assertEquals(Arrays.asList("mix", "Morning mix", "/music", "Ann", "Songs to wake up to", "mix.png"),
                Arrays.asList(playlist.id, playlist.title, playlist.basePath, playlist.author, playlist.description, playlist.artwork));
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());
        assertSame(playlist, AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR and ERROR_EXPANDING.
        Host.run(expandIntent());
        assertEquals("ERROR", Host.actions(broadcasts).get(2));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void jobsAfterACancelEndCancelled() throws Exception {
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class, intent("CANCEL")).create();
        // The CANCEL intent is delivered to this instance as a start command, and the jobs below
        // are called on the same instance.
        controller.startCommand(0, 1);
        PlaylistManager manager = controller.get();

        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "any.playlist"));
        Host.idle();
        // Each job after the cancel stores its own cancelled status and broadcasts ERROR.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        manager.onHandleIntent(expandIntent());
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(broadcasts));
    }

    @Test
    public void busyStatesAreReadFromTheStoredStatus() {
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each row gives isLoading, isExpanding and isBusy for the stored status in the same
        // position: EXPANDING counts as loading, expanding and busy, SAVING only as busy, and
        // FRESH as none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into the manager's preferences; commit stores it before
            // the checks read it.
            app.getSharedPreferences("app.teldarel.aa21314191872.Audioplayer_1587782183_67966add82.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], expected[i][0], PlaylistManager.isLoading(app));
            assertEquals(stored[i], expected[i][1], PlaylistManager.isExpanding(app));
            assertEquals(stored[i], expected[i][2], PlaylistManager.isBusy(app));
        }
    }
}
