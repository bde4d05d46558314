package com.E.L.I.lab.dev3939.andapps060;

/**
 * One entry of the download cache, keyed by the track URI in an AudioCacheMap. The file name is
 * relative to the cache directory; AudioCacheMap.getPath turns it into a full path.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PAUSED, PLAYING, STOPPED, STREAMING
    }

    /**
     * Every caller of empty() gets this one instance, so its fields are shared by all missing
     * keys.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Empty rather than null until a file is assigned.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;

    /**
     * Shared item for keys that are not in the cache; it is never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
