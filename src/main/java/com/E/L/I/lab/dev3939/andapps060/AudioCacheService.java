/*
 * Keeps one active audio cache map, named by `currentFileName`, and runs downloads, loads and
 * saves for it by starting helper services with intents, then reacting to the local broadcasts
 * those services send back. A static registry keyed by file name holds loaded maps so that other
 * components and later service instances in the same process can reach them. Status changes stamp
 * `lastActivityTime`, and saves compare it with `lastSaveTime` to skip writes when nothing
 * changed. While any foreground download is counted, a progress notification keeps the service in
 * the foreground. Loads queued by name start only after the running save reports back.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.E.L.I.lab.dev3939.andapps060.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service. The three overridden setters near the middle forward straight to the
 * current `cacheMap`, so callers see the map that the latest `selectCache` or load made current.
 */
public class AudioCacheService extends Service implements InfoFetcher {

    // Cache maps...
    private static Map<String, AudioCacheMap> cacheMaps;

    // Current file names...
    private String currentFileName = "";
    /**
     * Holds the name of the running save, or empty when none is running. `startSaver` will not
     * start a second save of the same name while it is set, and each saver outcome clears it. It
     * stays null until `onCreate` registers the saver receiver.
     */
    private String savingFileName; // Finished if empty...
    /**
     * Holds the name of the running load, or empty when none is running. `startLoader` skips a
     * name that is already loading, and the loader receiver clears it for a non-merge result with
     * the matching name.
     */
    private String loadingFileName; // Finished if empty...
    /**
     * Names a file to load once the running save finishes. The saver receiver starts the loader
     * for it, and it is cleared when a load for that name starts or completes.
     */
    private String queuedFileName = "";

    // Save loaded cache maps in map group to ensure persistence...
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. The map is created lazily, and a null `cacheMap`
        // removes the entry instead of storing null, which `ConcurrentHashMap` would reject.
        // Because the registry is static, it outlives a single service instance within the
        // process.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    // Last save and last activity...
    private long lastSaveTime;
    /**
     * Stamped by the status callback and after each load; `hasUnsavedChanges` compares it with
     * `lastSaveTime`.
     */
    private long lastActivityTime;
    /**
     * Recorded when a save is started and copied into `lastSaveTime` only on SAVED, so edits made
     * while the save runs still count as unsaved. Example: a save starts at 100, a status change
     * at 150, SAVED arrives at 200; `lastSaveTime` becomes 100, which is below 150, so a later
     * check saves again.
     */
    private long saveStartTime;

    /**
     * Saves the current map under `currentFileName`. `startSaver` ignores an empty name, so
     * nothing is written before a cache file has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records a file as missing under the key `notfound_<fileName>` in private preferences named
     * after this class. `isFileNotFound` reads the same key, so `mergeCache` will not ask the
     * loader for that file again. `apply` writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound" + "_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a save stamped at the same millisecond as the last activity counts as
     * up to date.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    // Notification...
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that hold the service in the foreground. It goes up once per started
     * download and down on each finishing event for a foreground download. It is clamped at zero,
     * and reaching zero triggers a save and removes the notification.
     */
    private int activeDownloads;


    // Pending downloads...
    private Set<String> pendingDownloads;

    // Interface...
    private StatusListener listener;

    /**
     * Handles downloader events. An event is acted on if it is tagged with the current cache file
     * name, or if the current map already knows the URI. Events for other cache files are also
     * handed to the updater after a download finishes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra(KEYS.EXTRA_AUDIO_CACHE_FILENAME);
            // `startDownload` and `cancelDownload` tag their intents with `currentFileName`. A
            // download started before a cache switch therefore arrives as not current, and falls
            // back to the `contains` check.
            boolean current = fileName != null && fileName.equals(currentFileName);
            // Marks the item as downloading and records it as pending, so later finishing events
            // treat it as foreground even when it no longer matches the current file name.
            if ("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(KEYS.EXTRA_TO_PATH);
                        // Save status if status changed...
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        // Pending is tracked by URI, and the set ignores duplicate adds, so
                        // repeated DOWNLOADING events for one URI are harmless.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Marks the item cached before the status change. Listeners woken by the DOWNLOADED
            // status then already see `isCached` true.
            if ("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(KEYS.EXTRA_TO_PATH);
                        // Update cache item to state to loaded...
                        cacheMap.setCached(fromUri, true);
                        // Save status if status changed...
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // Autoplay...
                        boolean autoplay = intent.getBooleanExtra(KEYS.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(KEYS.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay intent is dropped silently, and the
                                    // rest of the completion handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Handle downloads...
                        boolean fg = current || isPending(fromUri);
                        // Remove from pending downloads...
                        removePendingDownload(fromUri);
                        // Broadcast...
                        broadcastDownloaded(fromUri, toPath);
                        // `fg` is read before `removePendingDownload`, because afterwards
                        // `isPending` would be false and the counter would not be decremented.
                        if (fg) {
                            activeDownloads--;
                            // Clamping keeps the counter from going negative when more finishing
                            // events arrive than downloads this instance started.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true removes the progress notification as well as
                                // leaving the foreground state.
                                stopForeground(true);
                            }
                        }
                    }
                    // Merge if this is another file
                    if (!current) {
                        // The downloaded file belongs to another cache file, so the updater
                        // records it there. All original extras are copied, so autoplay flags
                        // travel along. Its outcome comes back through
                        // `AudioCacheUpdaterReceiver`.
                        String toPath = intent.getStringExtra(KEYS.EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent intent2 = new Intent(
                                            "com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        intent2.putExtras(intent.getExtras());
                                    }
                                    intent2.putExtra(KEYS.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                                    intent2.putExtra(KEYS.EXTRA_KEY, fromUri);
                                    intent2.putExtra(KEYS.EXTRA_PATH, toPath);
                                    // Started as a foreground service because this receiver may
                                    // run while the app is in the background.
                                    ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                                }
                            }
                        }
                    }
                }
            }
            // Only the notification is updated here; the cache map is not touched by progress
            // events.
            if ("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        long bytesRead = intent.getLongExtra(KEYS.EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(KEYS.EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(KEYS.EXTRA_TO_PATH);
                        String text = "";
                        if (toPath != null) {
                            text = toPath;
                            // Extract last from...
                            int lastSeparatorIndex = text.lastIndexOf('/');
                            // Falls back to a backslash when the path has no slash. For example,
                            // "/files/audio/track.mp3" yields "track.mp3", and a name with no
                            // separator is shown whole.
                            if (lastSeparatorIndex < 0) {
                                lastSeparatorIndex = text.lastIndexOf('\\');
                            }
                            if (lastSeparatorIndex >= 0) {
                                text = text.substring(lastSeparatorIndex + 1);
                            }
                        }
                        // Update notification builder
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) totalBytes,
                                (int) bytesRead, false).build();
                        // Uses the same id as `startForeground`, so this replaces the foreground
                        // notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Same bookkeeping as a completed download, without marking the item cached or
            // broadcasting.
            if ("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        // Save status if status changed...
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        // Remove from pending downloads...
                        boolean fg = current || isPending(fromUri);
                        removePendingDownload(fromUri);
                        if (fg) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The status becomes ERROR before listeners are told. A non-empty message is sent in
            // the `EXTRA_FILE` extra; otherwise `broadcastError` sends an empty one.
            if ("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String error = null;
                        // Save status if status changed...
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        // log error
                        error = intent.getStringExtra(KEYS.EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(KEYS.EXTRA_FILE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Remove from pending downloads...
                        boolean fg = current || isPending(fromUri);
                        removePendingDownload(fromUri);
                        if (fg) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every saver outcome matching the running save clears `savingFileName` and then starts any
     * queued load, so a queued load waits on a save that is in flight. Only SAVED advances
     * `lastSaveTime`.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time, not now, for the reason given at `saveStartTime`.
                    lastSaveTime = saveStartTime;
                    // Broadcast
                    broadcastSaved(fileName);
                    // Mark finished
                    savingFileName = "";
                    // Load any queued...
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast
                    broadcastCancelled(fileName);
                    // Mark finished
                    savingFileName = "";
                    // Load any queued...
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast error
                    broadcastError();
                    // Mark finished
                    savingFileName = "";
                    // Load any queued...
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with the merge flag comes from `mergeCache`, and without the flag from `startLoader`.
     * Merge loads never set `loadingFileName`, so their outcomes are handled apart from it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                // For a merge, the loaded map is expected in the registry under its own file name;
                // if it is absent nothing happens and nothing is broadcast.
                boolean merge = intent.getBooleanExtra(KEYS.EXTRA_MERGE_AND_DELETE, false);
                boolean handled = false;
                if (merge) {
                    // Merging the current file into itself is skipped, which also keeps the delete
                    // below from removing the active file.
                    if (fileName != null && fileName.length() > 0 && (!fileName.equals(currentFileName))) {
                        AudioCacheMap loadedMap = getCacheMap(fileName);
                        if (loadedMap != null) {
                            // Merge
                            if (loadedMap != null) {
                                // Don't wait for a save, rather DELETE immediately...
                                // Now make cacheMap ref loaded...
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusCallback;
                                // Entries of the current map are merged into the loaded map, and
                                // the loaded map then becomes current. Callbacks are reattached
                                // first, so status changes made during the merge reach this
                                // service.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // Save in map group...
                                putCacheMap(currentFileName, cacheMap);
                                // Delete cache image asap...
                                File file = getFileStreamPath(fileName);
                                // The merged file's stored copy is deleted in the background. The
                                // result is ignored, because the data now lives in the current
                                // map.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteTask task = new DeleteTask(new DeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result is ignored.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Mark as NOT_FOUND in shared preferences...
                                markNotFound(AudioCacheService.this, fileName);
                                // Leave cacheMap with loaded file name and remove now...
                                putCacheMap(fileName, null);
                                // Besides the delete, the merged name is marked not found and
                                // dropped from the registry, so later `mergeCache` calls skip it.
                                handled = true;
                            }
                        }
                    }
                    // Stamping activity makes the merged map count as unsaved, so the next
                    // `saveIfChanged` persists it under the current name.
                    if (handled) {
                        lastActivityTime = System.currentTimeMillis();
                        // Broadcast
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A load result counts only while its name is still current. A load for a file
                    // that was switched away from in the meantime is ignored, and
                    // `loadingFileName` stays set.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // With save true, `switchCache` adopts the loaded map from the registry
                        // and merges into it any entries gathered in the previous map.
                        switchCache(fileName, true);
                        // If cache is queued...
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        // Broadcast
                        broadcastLoaded(fileName);
                        // Remove loading status
                        loadingFileName = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Sends the same cancelled broadcast as a cancelled save, so receivers tell the
                // two apart only by file name.
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast
                    broadcastCancelled(fileName);
                    // Remove loading status
                    loadingFileName = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing merge source is only remembered, so later merges skip it. A missing
                // regular load is reported as an error.
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(KEYS.EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // Mark as NOT_FOUND in shared preferences...
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast
                    broadcastError();
                    // Remove loading status
                    loadingFileName = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(KEYS.EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast
                    broadcastError();
                    // Remove loading status
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles outcomes of the SET_DOWNLOADED hand-off. Only keys still pending here affect the
     * foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(KEYS.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(KEYS.EXTRA_PATH);
                    // Autoplay...
                    boolean autoplay = intent.getBooleanExtra(KEYS.EXTRA_AUTOPLAY, false);
                    // Autoplay runs here as well, because the copied downloader extras carry the
                    // autoplay flag and intent.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(KEYS.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Handle downloaded or merged...
                    if (isPending(key)) {
                        // Pending is removed before the counter changes, as in the downloader
                        // receiver.
                        removePendingDownload(key);
                        // Broadcast
                        broadcastDownloaded(key, path);
                        // Remove
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(KEYS.EXTRA_KEY);
                // Cancel and error outcomes for non-pending keys need no action, because they
                // never held the foreground.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove
                    removePendingDownload(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(KEYS.EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove
                    removePendingDownload(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public AudioCacheService() {

    }

    /**
     * Assigned in `onCreate`, so every broadcast helper below depends on `onCreate` having run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by cancelled saves and cancelled loads. Both send the `SAVED_CANCELLED` action with
     * the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_SAVED_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FROM_URI, fromUri);
        intent.putExtra(KEYS.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FROM_URI, fromUri);
        intent.putExtra(KEYS.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FROM_URI, fromUri);
        intent.putExtra(KEYS.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty `EXTRA_FILE`, unlike `broadcastErrorMessage`, which puts the key in
     * `EXTRA_FILE` and the text in `EXTRA_ERROR_MESSAGE`.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(KEYS.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEYS.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves whatever map is current, even when `fileName` is not `currentFileName`, as can happen
     * with an explicit save action.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * A name already loading is ignored. Starting a load also clears the queue entry for the same
     * name, so the saver receiver does not start it again.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent dbIntent = new Intent(this, AudioCacheLoader.class);
                dbIntent.putExtra(KEYS.EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(dbIntent);
                // If cache is queued...
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is first stored in the registry under that
     * name, making it reachable through `getCacheMap`. A second save of the same name is ignored
     * while one runs.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent dbIntent = new Intent(this, AudioCacheSaver.class);
                // NOTE: We save the same reference, not tied to cacheMap...
                putCacheMap(fileName, cacheMap);
                dbIntent.putExtra(KEYS.EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // Started in the foreground so the save can run while the app is in the
                // background.
                ContextCompat.startForegroundService(this, dbIntent);
            }
        }
    }

    /**
     * Built once and reused, so each caller's content text and progress persist on the shared
     * builder until they are changed. For that reason `startDownload` resets the text to empty.
     * The channel id matches the one created in `onCreate`.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(
                    getString(R.string.status_downloading)).setCategory(
                    Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker(
                    "").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Reports file deletions that the map performs, turning each result into a deleted or error
     * broadcast.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                // Broadcast
                broadcastDeleted(key, path);
            } else {
                // Broadcast
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Fields initialise in order, so `deleteCallback` above is already set here, while
     * `statusCallback` below is still null. `onCreate` attaches the status listener for that
     * reason.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each status change stamps `lastActivityTime`, which is what `hasUnsavedChanges` relies on.
     * It then broadcasts the key and state and passes them to any attached listener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            // Last event
            lastActivityTime = System.currentTimeMillis();
            // Broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels by enum name, so receivers must turn it back with
            // `CacheState.valueOf`.
            intent.putExtra(KEYS.EXTRA_STATUS, state.name());
            intent.putExtra(KEYS.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            // Notify...
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Ignored when no map exists, for example after `onDestroy` has cleared it.
     */
    @Override
    public final void setStatus(String key, CacheState state) {
        if (cacheMap != null) {
            // Just ask map to invoke logic to change status...
            cacheMap.setStatus(key, state);
        }
    }

    @Override
    public final void setCached(String key, boolean state) {
        if (cacheMap != null) {
            // Just ask map to invoke logic to change cached...
            cacheMap.setCached(key, state);
        }
    }
    /**
     * Progress goes to the map only; no notification is updated here.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            // Just ask map to invoke logic to change progress...
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Switch cache...
     */
    private void switchCache(String fileName, boolean save) {
        // Save on load, if not loaded...
        AudioCacheMap loadedMap = getCacheMap(fileName);
        // No registry map means the file has not been loaded yet. A map is registered under the
        // name right away and the loader is started; the later LOADED event for the current name
        // then calls back with save true.
        if (loadedMap == null) {
            // New, unless the previous entries are to be merged into the map being loaded...
            if (!save || cacheMap == null) {
                // A fresh map is made when save is false or no map exists. Otherwise the current
                // entries stay in the map registered for the new name.
                cacheMap = new AudioCacheMap(deleteCallback);
            }
            cacheMap.statusListener = statusCallback;
            putCacheMap(fileName, cacheMap);
            // A map is registered before the load starts, so the registry is never empty for a
            // file that is loading.
            startLoader(fileName);
        } else {
            // Used...
            loadedMap.deleteCallback = deleteCallback;
            loadedMap.statusListener = statusCallback;
            // When the registry map was already current, the merge is skipped so a map is never
            // merged into itself.
            if (save && (cacheMap != null && loadedMap != cacheMap)) {
                loadedMap.merge(cacheMap);
            }
            cacheMap = loadedMap;
        }
        // Set last, so the load started above runs while `currentFileName` still names the
        // previous file.
        currentFileName = fileName;
    }

    /**
     * Three cases. Re-selecting the current name does nothing. With no name selected yet,
     * `switchCache` runs with save true, so entries gathered before a file existed carry into it.
     * Otherwise the current map is registered and saved under its old name, then the new file is
     * switched in with a fresh map.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // If same item...
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // Save cacheMap
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cacheMap);
                    // Save to store...
                    saveCache(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            // Reached after the old map was saved, or when no map exists; save false avoids
            // merging the old file's entries into the new one.
            switchCache(fileName, false);
        }
    }

    /**
     * Merge cache from file name...
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            // Files already known to be missing are not requested again; `markNotFound` is their
            // only marker.
            if (!isFileNotFound(fileName)) {
                if (!fileName.equals(currentFileName)) {
                    // The merge flag sends the result to the merge branch of the loader receiver,
                    // which folds the file into the current map and then deletes it.
                    Intent dbIntent = new Intent(this, AudioCacheLoader.class);
                    dbIntent.putExtra(KEYS.EXTRA_FILENAME, fileName);
                    dbIntent.putExtra(KEYS.EXTRA_MERGE_AND_DELETE, true);
                    startService(dbIntent);
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for names that were never marked.
     */
    private boolean isFileNotFound(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                boolean notfound = prefs.getBoolean("notfound" + "_" + fileName, false);
                return notfound;
            }
        }
        return false;
    }

    /**
     * A null set means nothing is pending, and a null key is never pending.
     */
    final boolean isPending(String key) {
        if (pendingDownloads != null) {
            if (key != null) {
                return pendingDownloads.contains(key);
            }
        }
        return false;
    }

    /**
     * The set is created lazily and dropped when empty, so null and empty mean the same here.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once empty, which is why `isPending` and `addPendingDownload` check for null.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Reports the map's cached flag only, without checking that the file exists on disk.
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Only queued or downloading items are sent to the downloader; the status change comes back as
     * a CANCELLED broadcast. The intent is tagged with the current file name, so the cancel counts
     * as current.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheState state = cacheMap.getStatus(key);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(KEYS.EXTRA_FROM_URI, key);
                    intent.putExtra(KEYS.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(KEYS.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Plain download request with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * A key already pending returns true without starting anything. The count and foreground start
     * come with a started download only, so the other return paths leave them as they were.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        // Get destination...
        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached item whose file exists is reported ready with its path. If the file is
            // gone, the method falls through to download it again. Overwrite skips this check
            // entirely.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                boolean exists = file.exists();
                if (exists) {
                    cacheMap.setStatus(key, CacheState.READY);
                    // Broadcast that the file is already in cache.
                    localBroadcastManager.sendBroadcast(
                            new Intent(BROADCAST_ALREADY_IN_CACHE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(
                                    KEYS.EXTRA_FROM_URI, key).putExtra(KEYS.EXTRA_TO_PATH, path));
                    return true;
                }
            }
            // Offline returns false and leaves the status unchanged.
            if (NetworkState.isConnected()) {
                // Set status queued
                cacheMap.setStatus(key, CacheState.QUEUED);
                // Make sure folder exists...
                new File(cacheMap.getDirectory()).mkdirs();
                // Set path
                String toPath = cacheMap.createPath(key);
                // The path is created and stored before the intent is built, so the intent and the
                // map agree on the destination.
                cacheMap.setPath(key, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(KEYS.EXTRA_FROM_URI, key);
                intent.putExtra(KEYS.EXTRA_TO_PATH, cacheMap.getPath(key));
                intent.putExtra(KEYS.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(KEYS.EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(KEYS.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(KEYS.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(KEYS.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // False is passed here whatever `overwrite` was; the argument only decides whether
                // the cached check above is skipped.
                intent.putExtra(KEYS.EXTRA_OVERWRITE, false);
                // Add text/html to not acceptable mime types...
                ArrayList<String> not = new ArrayList<>();
                not.add("text/html");
                intent.putStringArrayListExtra(KEYS.EXTRA_UNACCEPTABLE_MIME_TYPES, not);
                // Start as foreground to show it is a possibly long operation...
                Notification notification;
                notification = getNotificationBuilder().setContentText("").build();
                // The counter is raised with each foreground start. Its matching decrement happens
                // in the receivers, only for events judged foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marking the key pending makes repeat calls return true at once and lets
                // finishing events be counted.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is marked cached, even when deletion is still running in the
     * background or the path is empty. The deletion outcome arrives only as a broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            (new DeleteTask(new DeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    // On success, cached is cleared before the status becomes
                                    // READY, so status listeners already see the item as not
                                    // downloaded.
                                    if (result) {
                                        // Mark as not downloaded
                                        cacheMap.setCached(key, false);
                                        // Status -> READY (will receive broadcast)
                                        cacheMap.setStatus(key, CacheState.READY);
                                        // Broadcast
                                        broadcastDeleted(key, path);
                                    } else {
                                        // Broadcast
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(path);
                        } else {
                            // Mark as not downloaded
                            cacheMap.setCached(key, false);
                            // Status READY -> (will receive broadcast)
                            cacheMap.setStatus(key, CacheState.READY);
                            // A file already missing from disk is treated as deleted without a
                            // deleted broadcast.
                            return true;
                        }
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Returns `CacheItem.empty()` instead of null when no map exists.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }



    /**
     * Each bind returns a new `ServiceBinder` holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call `onRebind` when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the map and the four receivers. The
     * helpers must not be called before this runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the local broadcast manager...
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notify...
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. Low importance, no lights,
        // vibration or badge, and secret on the lock screen keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int priority = NotificationManager.IMPORTANCE_LOW;
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(
                    R.string.audio_manager_notification_channel), priority);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared empty map with a private one so that status changes are never
        // written into the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Attached here because the field initialiser ran before `statusCallback` existed.
        cacheMap.statusListener = statusCallback;
        // Receiver !!!
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Save...
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Saver Receiver !!!
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Save...
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save marker when the receiver is registered, so a save from an
                // earlier instance does not block new saves.
                savingFileName = "";
            }
        }
        // Loader Receiver !!!
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Save...
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise resets the load marker so new loads are not blocked.
                loadingFileName = "";
            }
        }
        // Updater Receiver !!!
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Save...
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent action. The start action and any unknown action do nothing. Save
     * and load fall back to `currentFileName` when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With only-if-changed set, the save is skipped unless activity is newer than the
                // last confirmed save.
                boolean has = intent.getBooleanExtra(KEYS.EXTRA_ONLY_IF_CHANGED, false);
                if (!has || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(KEYS.EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                startLoader(fileName);

            } else if (action.equals(ACTION_SET_ITEM)) {

            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(KEYS.EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(KEYS.EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(KEYS.EXTRA_AUTOPLAY_INTENT);
                // Unlike `requestDownload`, this path passes overwrite and the autoplay data
                // through.
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(KEYS.EXTRA_FROM_URI);
                deleteCachedFile(fromUri);
            }
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the final save, so this instance never sees that save's
     * result. Callbacks are then cleared so the registry map holds no reference to this service.
     */
    @Override
    public void onDestroy() {
        // Unregister receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Last save if needed...
        saveIfChanged();
        // Remove references to outer class...
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        // Done...
        super.onDestroy();
    }

    /**
     * A null receiver field means it is not registered; `onCreate` and `onDestroy` test these
     * fields to avoid registering twice or unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Broadcast actions

    public static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_AUDIO_CACHE_SAVED = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.SAVED";
    /**
     * Sent for both cancelled saves and cancelled loads.
     */
    public static final String BROADCAST_AUDIO_CACHE_SAVED_CANCELLED = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_AUDIO_CACHE_LOADED = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_AUDIO_CACHE_DELETED = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.DELETED";
    /**
     * The error text or key travels in `EXTRA_FILE`, or in `EXTRA_ERROR_MESSAGE` for delete
     * failures.
     */
    public static final String BROADCAST_AUDIO_CACHE_ERROR = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.ERROR";
    /**
     * Sent by `startDownload` with the URI and the existing path instead of starting a download.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.E.L.I.lab.dev3939.andapps060.AudioCache.broadcast.ALREADY_IN_CACHE";

    // KEYS

    public static class KEYS {
        /**
         * PARCELABLE
         */
        public static final String EXTRA_AUTOPLAY_INTENT = "com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT";


        public static final String EXTRA_TIMESTAMP = "com.E.L.I.lab.dev3939.andapps060.extra.TIMESTAMP";
        /**
         * Names the cache file a download belongs to, so receivers can tell current downloads from
         * others.
         */
        public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.E.L.I.lab.dev3939.andapps060.extra.AUDIO_CACHE_FILENAME";

        public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps060.extra.STATUS";
        public static final String EXTRA_FROM_URI = "com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI";
        public static final String EXTRA_TO_PATH = "com.E.L.I.lab.dev3939.andapps060.extra.TO_PATH";
        /**
         * Carries the item key in status and delete-error broadcasts, and error text in errors
         * forwarded from the downloader.
         */
        public static final String EXTRA_FILE = "com.E.L.I.lab.dev3939.andapps060.extra.FILE";
        public static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE";
        public static final String EXTRA_AUTOPLAY = "com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY";
        public static final String EXTRA_OVERWRITE = "com.E.L.I.lab.dev3939.andapps060.extra.OVERWRITE";
        public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.E.L.I.lab.dev3939.andapps060.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String EXTRA_ACCEPT_HEADER = "com.E.L.I.lab.dev3939.andapps060.extra.ACCEPT_HEADER";
        public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps060.extra.FILENAME";
        public static final String EXTRA_ONLY_IF_CHANGED = "com.E.L.I.lab.dev3939.andapps060.extra.ONLY_IF_CHANGED";
        /**
         * Marks loader requests from `mergeCache`, routing their results to the merge handling.
         */
        public static final String EXTRA_MERGE_AND_DELETE = "com.E.L.I.lab.dev3939.andapps060.extra.MERGE_AND_DELETE";

        /**
         * Downloads;
         */
        public static final String EXTRA_KEY = "com.E.L.I.lab.dev3939.andapps060.extra.KEY";
        /**
         * Paired with `EXTRA_KEY` in updater intents; the key is the source URI and this is the
         * local path.
         */
        public static final String EXTRA_PATH = "com.E.L.I.lab.dev3939.andapps060.extra.PATH";
        public static final String EXTRA_PROGRESS_BYTES = "com.E.L.I.lab.dev3939.andapps060.extra.PROGRESS_BYTES";
        public static final String EXTRA_TOTAL_BYTES = "com.E.L.I.lab.dev3939.andapps060.extra.TOTAL_BYTES";
    }

    // Intent actions...

    private static final String ACTION_START = "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START";

    /**
     * Private, so only this class knows these actions; `onStartCommand` compares them with
     * `equals`.
     */
    private static final String ACTION_SAVE_CACHE = "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.SET_ITEM";
    /**
     * Handled by reading URI, overwrite and autoplay extras and passing them to `startDownload`.
     */
    private static final String ACTION_DOWNLOAD = "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD";
    /**
     * Handled by `deleteCachedFile` using the `EXTRA_FROM_URI` extra.
     */
    private static final String ACTION_DELETE = "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE";
}
