package com.velnovex.LaguBCLTerbaruOffline;

/**
 * The playlist service's status, as it is broadcast and kept in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Values are stored and read back as these constants, so renaming or reordering them changes
     * what stored values map to.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
