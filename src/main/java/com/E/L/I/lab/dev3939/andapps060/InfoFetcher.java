package com.E.L.I.lab.dev3939.andapps060;

/**
 * Changes of a cache item that clients ask the cache service for.
 */
public interface InfoFetcher {
    /**
     * Each change is addressed by the cache key, the track URI.
     */
    void setStatus(String key, CacheItem.CacheState state);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);
}
