package app.teldarel.aa21314191872;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its fields and its tracks. {@link Loader} reads and writes it in the app's private
 * files, {@link Expander} builds it from arrays of track files, titles, descriptions and types.
 */
public class Playlist {

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String basePath;
    public final String author;
    public final String description;
    public final String artwork;
    public final List<Track> tracks;

    private Playlist(String id, String title, String basePath, String author, String description,
                     String artwork, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.basePath = basePath;
        this.author = author;
        this.description = description;
        this.artwork = artwork;
        // The tracks are copied and made unmodifiable, so later changes to an Expander's list do
        // not reach a built playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        // The loader must hold a playlist, either from a load that ended DONE or from
        // Loader(Playlist). Otherwise loader.playlist is null and this throws.
        this(loader.playlist.id, loader.playlist.title, loader.playlist.basePath, loader.playlist.author,
                loader.playlist.description, loader.playlist.artwork, loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app. The file is a properties
     * file: the playlist's fields, the time it was saved, and each track's fields under
     * "track.N.". A file without an id or a time holds no playlist.
     */
    public static class Loader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so that CANCELLED set by another thread stops the track loop of a running load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved.
         */
        public long timestampMillis;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist, stopping when the loader is cancelled. A file that holds no playlist
         * leaves the state FAILED.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A loader already CANCELLED still reads the file but
            // builds no playlist.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            Properties properties = new Properties();
            Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
            try {
                properties.load(reader);
            } catch (IllegalArgumentException e) {
                properties.clear();
            } finally {
                reader.close();
            }
            try {
                String id = properties.getProperty("id");
                if (id == null) {
                    state = LoadState.FAILED;
                    return;
                }
                // A missing timestamp passes null to parseLong, which throws
                // NumberFormatException, so the state becomes FAILED.
                long timestamp = Long.parseLong(properties.getProperty("timestamp"));
                // A file with no "tracks" count is read as an empty playlist.
                int count = Integer.parseInt(properties.getProperty("tracks", "0"));
                List<Track> tracks = new ArrayList<Track>();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String prefix = "track." + i + ".";
                    // Any field the file lacks comes back as null.
                    tracks.add(new Track(properties.getProperty(prefix + "file"), properties.getProperty(prefix + "title"),
                            properties.getProperty(prefix + "description"), properties.getProperty(prefix + "type")));
                }
                // When cancelled, the playlist, the time and the CANCELLED state are all left as
                // they were.
                if (!isCancelled()) {
                    playlist = new Playlist(id, properties.getProperty("title"), properties.getProperty("basePath"),
                            properties.getProperty("author"), properties.getProperty("description"),
                            properties.getProperty("artwork"), tracks);
                    timestampMillis = timestamp;
                    state = LoadState.DONE;
                }
            } catch (NumberFormatException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // save needs a playlist and sets RUNNING even from CANCELLED. If the write fails, the
            // state stays RUNNING.
            state = LoadState.RUNNING;
            // The time is set before writing, so it changes even when the write fails.
            timestampMillis = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestampMillis));
            put(properties, "id", playlist.id);
            put(properties, "title", playlist.title);
            put(properties, "basePath", playlist.basePath);
            put(properties, "author", playlist.author);
            put(properties, "description", playlist.description);
            put(properties, "artwork", playlist.artwork);
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                String prefix = "track." + i + ".";
                put(properties, prefix + "file", track.file);
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.type);
            }
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8);
            try {
                properties.store(writer, null);
            } finally {
                writer.close();
            }
            state = LoadState.DONE;
        }

        private static void put(Properties properties, String key, String value) {
            // Properties rejects null values, so a null field is left out and reads back as null.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    public static class Expander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so that cancel called from another thread stops a running expand.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String basePath;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<Track>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, stopping when the expander is cancelled. A track whose
         * title, description or type is missing from the shorter arrays gets null for it.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // expand may be called again, and it appends more tracks. All four arrays must be
            // non-null, because element reads their lengths.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Each file gives one track, so the files array sets the track count. Example: with 3
            // files and 2 titles, the third track's title is null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], element(titles, i), element(descriptions, i), element(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        private static String element(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }

        /**
         * @return the playlist with the expanded tracks, or null when the expander was cancelled
         */
        public Playlist build() {
            // Building copies the tracks, so later expand calls do not change a playlist already
            // built.
            return isCancelled() ? null : new Playlist(id, title, basePath, author, description, artwork, tracks);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
