/*
 * Loads a saved AudioCacheMap from an app-private file named by the intent, stores it with
 * AudioCacheService.putCacheMap under that file name, and reports the result by local broadcast.
 * The broadcast carries the file name and merge flag back, so a receiver can tell which request
 * finished.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap on a worker thread and places it in
 * AudioCacheService's map group under the file name before it reports by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Every broadcast uses exactly one of these three actions.
     */
    private static final String BROADCAST_LOADED = "com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_FILENAME);
        // The flag is not used for loading; it is only passed back in the broadcast.
        boolean merge = intent.getBooleanExtra(AudioCacheService.KEYS.EXTRA_MERGE_AND_DELETE, false);
        String action;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
            // The map is stored only after a complete read, so a failed load leaves the group
            // unchanged.
            AudioCacheService.putCacheMap(fileName, cacheMap);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            // An unknown file version or state name is raised as IOException, so it reports ERROR.
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.KEYS.EXTRA_FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.KEYS.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
