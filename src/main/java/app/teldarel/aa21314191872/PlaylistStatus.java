package app.teldarel.aa21314191872;

/**
 * The status of the playlist service's last job.
 */
public enum PlaylistStatus {
    /**
     * Also what readStatus returns when no status is stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
