/*
 * Names the loading, expanding and saving phases, with the outcomes of each.
 */
package net.mivorio.dev260045.app551366;

/** Where a playlist manager stands; the names are stored in preferences and sent in broadcasts. */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so renaming a constant changes the stored and broadcast text.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
