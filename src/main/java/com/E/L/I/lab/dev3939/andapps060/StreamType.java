package com.E.L.I.lab.dev3939.andapps060;

/**
 * How remote tracks are played: streamed while they play, or downloaded first.
 */
enum StreamType {
    /**
     * Stored in preferences by name, so a renamed constant makes saved values fall back to STREAM.
     */
    STREAM,
    DOWNLOAD
}
