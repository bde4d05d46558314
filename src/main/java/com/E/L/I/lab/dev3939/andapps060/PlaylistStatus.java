package com.E.L.I.lab.dev3939.andapps060;

/**
 * The state of a section's playlist, as a PlaylistManager stores and broadcasts it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading, expanding and saving each have an in-progress state, a done state, an error state
     * and a cancelled state.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
