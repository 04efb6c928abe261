package com.evnevo.kumpulandoaharianlengkap;

/**
 * The status of the last playlist operation, kept by the playlist manager in its preferences.
 */
public enum PlaylistStatus {
    /**
     * LOADING, EXPANDING and SAVING each lead to the end states that follow them.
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
