package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService placed in its map group under the file name, on a worker
 * thread, and reports by local broadcast. It is started as a foreground service, so it shows a
 * notification on the cache's channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps060.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the calling thread for every start, before the intent is queued. A service
        // started as foreground has to reach startForeground promptly, so it cannot wait for the
        // worker.
        showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts the worker, started as a foreground service, in the foreground with its notification on
     * the cache's channel (this one and AudioCacheUpdater).
     */
    static void showSavingNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache)).setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
        // The saver and the updater both post under this one notification id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        // When no map is registered under the name, nothing is saved. The ERROR broadcast still
        // goes out, so whoever asked for the save hears back.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent with either outcome, so receivers can tell which save the
        // broadcast is about.
        broadcast.putExtra(AudioCacheService.KEYS.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
