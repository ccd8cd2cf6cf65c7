/*
 * Lists a playlist's states: UNKNOWN, then a running state for loading, expanding and saving, each
 * with success and error outcomes and, for the first two, a cancelled one.
 */
package com.miritix.arielsheney;

/**
 * State of a screen's playlist as its manager loads, expands and saves it. The names are stored
 * and broadcast, then read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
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
