package com.E.L.I.lab.dev3939.andapps060;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is only written to the log, nothing is sent.
 */
final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** An event labelled with the screen, e.g. ("Audio", "Play", "Audio151920"). */
    static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    /** An event with a detail, e.g. ("Audio", "Show Track Info", "MediaMetadata"); label may be null. */
    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }
}
