/*
 * Reads the stream type from the default shared preferences.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the default shared preferences.
 */
final class PodcastPreferences {

    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        try {
            // The value is stored as a constant name. A missing value defaults to STREAM, and a
            // stored name that matches no constant also falls back to STREAM.
            return StreamType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return StreamType.STREAM;
        }
    }
}
