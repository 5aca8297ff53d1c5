package app.teldarel.aa21314191872;

/**
 * The playback service's hooks for the playlist service. Playback itself is not part of this
 * code: each hook keeps the playlist handed to it as the one to play.
 */
public final class AudioService {

    /**
     * The playlist to play, or null.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Both hooks replace the playlist. The volatile field makes the new one visible to other
     * threads without a lock.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
