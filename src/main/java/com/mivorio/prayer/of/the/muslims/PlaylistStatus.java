/*
 * Lists the load, expand and save stages of a playlist, each followed by its outcome states.
 */
package com.mivorio.prayer.of.the.muslims;

/** A playlist manager's status, kept by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
