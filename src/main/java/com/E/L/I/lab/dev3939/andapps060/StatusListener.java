package com.E.L.I.lab.dev3939.andapps060;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface StatusListener {
    /**
     * The key names the item in the AudioCacheMap, and the state is its new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
