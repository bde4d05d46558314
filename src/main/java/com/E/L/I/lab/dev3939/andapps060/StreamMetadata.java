package com.E.L.I.lab.dev3939.andapps060;

/**
 * Listener statistics of a Shoutcast stream, as its 7.html page gives them. empty() stands for
 * "nothing usable came back"; callers compare with it by identity.
 */
final class StreamMetadata {
    /**
     * There is a single shared instance so identity comparison works. A separately built all-zero
     * object does not count as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * The title is kept untrimmed, so it may start with the spaces that follow the sixth comma.
     */
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; an empty string when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
