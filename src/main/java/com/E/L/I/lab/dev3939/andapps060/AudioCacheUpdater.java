package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps060.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one: the map in
 * memory if that file is loaded, else the file as read (or a new map if there is none yet), and
 * writes the file. It is started as a foreground service, so it shows a notification while it
 * runs.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_PATH);
        String action = BROADCAST_ERROR;
        try {
            // The map already in memory is changed when there is one. A map read from the file
            // instead would lose this change at that map's next save.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The status is set last, so a status listener told DOWNLOADED already finds the path
            // and the cached flag in place.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            cacheMap.save(this, fileName);
            action = BROADCAST_SAVED;
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.KEYS.EXTRA_KEY, key);
        broadcast.putExtra(AudioCacheService.KEYS.EXTRA_PATH, path);
        FileDownloader.putAutoplay(broadcast, intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
