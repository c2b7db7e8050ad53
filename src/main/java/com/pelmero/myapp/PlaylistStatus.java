package com.pelmero.myapp;

/**
 * Status of the playlist manager's current task, also kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, saving and expanding each have their own in-progress, finished, cancelled and error
     * values.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING
}
