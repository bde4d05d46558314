/*
 * Each download request runs one path on the worker: it skips the request if it is cancelled, or
 * reports success at once if the target exists and overwrite is off. Otherwise it checks the HTTP
 * status and MIME type, streams into a ".part" file, then renames that file onto the target.
 * Cancels are recorded on the main thread into cancelTimes, and the worker checks that map by URI
 * and request timestamp before, during and after the transfer. Each download request ends with a
 * CANCELLED, DOWNLOADED or ERROR broadcast, while cancel requests themselves broadcast nothing.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a path per request, one request at a time on a worker thread, and reports
 * by local broadcast. A CANCEL request is acted on in onStartCommand: it stops every download of
 * that URI requested before it, whether running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel intents also reach the worker queue, but onHandleIntent ignores them; only
     * onStartCommand acts on them.
     */
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps060.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps060.FileDownloader.broadcast.ERROR";

    /**
     * Progress broadcasts are throttled to at most one per half second while reading, plus one
     * final broadcast after the loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * The same limit applies separately to connecting and to each read, so a slow but steady
     * download never times out as a whole.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * URI to the time of its last cancel request; written on the main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is handled here rather than on the worker, because IntentService runs one request
        // at a time: a cancel queued behind a running download would only be seen after that
        // download had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without a timestamp uses the current time, so it covers every request
                // for that URI made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.KEYS.EXTRA_TIMESTAMP,
                        System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued by super, which is why onHandleIntent has to skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel covers requests stamped at or before it. With a cancel at 1500, a request
        // stamped 1000 or 1500 is cancelled, but one stamped 2000 goes ahead, so a fresh download
        // after a cancel is not blocked.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel requests are handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(AudioCacheService.KEYS.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                AudioCacheService.KEYS.EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(AudioCacheService.KEYS.EXTRA_OVERWRITE, false);
        // A request without a timestamp counts as 0, so any cancel ever recorded for its URI stops
        // it.
        long timestamp = intent.getLongExtra(AudioCacheService.KEYS.EXTRA_TIMESTAMP, 0);
        if (fromUri == null || toPath == null) {
            broadcastError(intent, getString(R.string.download_error_no_file));
            return;
        }
        // A cancel that arrived while this request waited in the queue ends it here, before any
        // connection is opened.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        File file = new File(toPath);
        // A finished download is renamed into place, so a file already there is whole.
        if (!overwrite && file.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        // Bytes go to a side file so the target path only ever appears complete, which the
        // existence check above relies on.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL makes this cast fail with a RuntimeException, which the catch below
            // turns into an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Only 200 is accepted, so any other status, including other 2xx codes, becomes an
            // error carrying the code and message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, responseCode,
                        connection.getResponseMessage()));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int separator = mimeType.indexOf(';');
                // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The list must therefore hold bare lower-case types, and a
                // missing content type is never rejected.
                mimeType = (separator >= 0 ? mimeType.substring(0, separator) : mimeType).trim().toLowerCase(
                        Locale.US);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.download_error_mime_type, mimeType));
                    return;
                }
            }
            // 0 when the server does not say
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytesRead = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel is checked before each chunk is written, and the break leaves the
                    // part file to be deleted by the check after the loop.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    long now = System.currentTimeMillis();
                    // Because lastProgressTime starts at 0, the first chunk always sends a
                    // progress broadcast.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, bytesRead, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // This covers both the break above and a cancel that lands after the last read.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // This final report gives listeners the full byte count even when the last chunks fell
            // inside the throttle interval; the total is 0 if the server sent no length.
            broadcastProgress(intent, bytesRead, totalBytes);
            // A failed rename is thrown as an IOException, so the catch deletes the part file and
            // reports the error.
            if (!partFile.renameTo(file)) {
                throw new IOException(getString(R.string.download_error_no_file));
            }
            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // The part file is removed on every failure, so a later request never finds a stale
            // fragment.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // This runs on every exit from the try, including the early returns for a bad status
            // or MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast names the URI, the path and the cache file the request came with.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are copied from the request, so receivers can match each broadcast to its
        // download without any state kept here.
        intent.putExtra(AudioCacheService.KEYS.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.KEYS.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.KEYS.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.KEYS.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.KEYS.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.KEYS.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long bytesRead, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.KEYS.EXTRA_PROGRESS_BYTES, bytesRead);
        intent.putExtra(AudioCacheService.KEYS.EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        // Only DOWNLOADED broadcasts carry the autoplay extras; this covers both a real download
        // and a target file that already existed.
        putAutoplay(intent, request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A finished download's broadcast carries on whether to play it and the intent that plays it
     * (this one's and AudioCacheUpdater's).
     */
    static void putAutoplay(Intent broadcast, Intent request) {
        // A request without the flag passes false, and the pending intent is only copied when the
        // request has one.
        broadcast.putExtra(AudioCacheService.KEYS.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.KEYS.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.KEYS.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcast.putExtra(AudioCacheService.KEYS.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        // The message is either a formatted resource string or an exception's toString, so
        // receivers get text, not a code.
        intent.putExtra(AudioCacheService.KEYS.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
