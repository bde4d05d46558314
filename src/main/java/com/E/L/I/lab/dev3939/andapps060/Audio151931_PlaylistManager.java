/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It writes each
 * phase as a status string to private SharedPreferences, so other components can poll it through
 * the static is* helpers, and it reports results as local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and checks how old it is. EXPAND builds a new playlist from the static
 * current playlist plus four string-array resources, and can then save it. SAVE writes the current
 * playlist. CANCEL is caught in onStartCommand on the main thread, which sets flags that
 * onHandleIntent checks after each stage.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151931_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each short-lived service instance. Successful LOAD and EXPAND replace
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status that setStatus also persists. It supplies the STATUS extra in
     * broadcasts and lets cancellation skip an active save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio151931_PlaylistManager() {
        super("Audio151931_PlaylistManager");
    }

    /**
     * Action and broadcast strings in this class begin with this prefix. Extra keys use a shorter
     * prefix without the Audio151931 segment.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so callers see the latest committed phase even from another
     * component. A missing key yields UNKNOWN. Only setStatus writes the key, using enum names, so
     * valueOf gets a valid constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each helper rereads preferences rather than the instance field, because callers hold no
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
     * onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(context, Audio151931_PlaylistManager.class);
        intent.setAction(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.LOAD");
        intent.putExtra(
                "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING to match. A cancelled,
     * non-failed load sets no status and returns null; onHandleIntent then detects it through
     * storage.isCancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader cancelled mid-load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load so load time is not counted in the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    long millisSinceSaved = (now - storage.timestamp);
                    // Example: with a max age of 86400000 and a file saved 7200000 ms before now,
                    // the age is within range and the result is FRESH. A timestamp later than now
                    // gives a negative age, which is STALE.
                    if ((maxAgeMillis <= 0) || ((millisSinceSaved >= 0)
                            && (millisSinceSaved <= maxAgeMillis))) {
                        result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent updates
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING must be set before storage is replaced, because CANCEL and onDestroy leave the
        // loader alone only while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(
                        "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                // PLAYLIST_SAVED carries the filename so receivers can tell which file was
                // written.
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so a following broadcastError reports this status. commit() writes
     * synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so every caller sets the failure status
     * first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path sends through it.
        // Broadcasts stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destruction a running load is marked cancelled, but a save is left alone so the file
        // write is not cut off.
        if ((this.status != PlaylistStatus.SAVING) && (storage != null) &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = null;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is committed before validation so pollers see that work has begun even if
            // the filename turns out to be missing.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
            );
            if ((filename == null) || ("".equals(filename))) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Three separate checks catch a cancel of the service flag, of the loader, or of an
            // expander left over from an earlier EXPAND. Each one overrides whatever status
            // loadPlaylist set.
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ((storage != null) && (storage.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ((expander != null) && (expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent receiverIntent = new Intent();
                    receiverIntent.setAction(
                            "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast so receivers reading
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = loadedPlaylist;
                    receiverIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                            filename);
                    receiverIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(receiverIntent);
                }
            } else {
                // The STATUS extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent receiverIntent = new Intent();
                receiverIntent.setAction(
                        "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                receiverIntent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS",
                        status.name());
                receiverIntent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                        filename);
                this.broadcastManager.sendBroadcast(receiverIntent);
            }
        } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.EXPAND".equals(action)){
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static current playlist, so a successful LOAD or a
            // setCurrentPlaylist call must come first. Otherwise it ends with ERROR_EXPANDING and
            // no ids.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            Playlist expandedPlaylist = null;
            // The four resource ids name string arrays that are passed to addTracks in this order:
            // files, titles, descriptions, track types.
            int filesResId = intent.getIntExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID",
                    0);
            int titlesResId = intent.getIntExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID",
                    0);
            int descResId = intent.getIntExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            int trackTypesResId = intent.getIntExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            filename = intent.getStringExtra(
                    "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename other than "". A null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean save = (!"".equals(filename)) &&
                    intent.getBooleanExtra(
                            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    );
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // Published in the field before building so CANCEL can call cancel() while
                    // addTracks or build is running.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Album metadata is copied from the source so the expanded playlist keeps
                        // it.
                        expander.year = sourcePlaylist.year;
                        expander.albumArtUri = sourcePlaylist.albumArtUri;
                        expander.artist = sourcePlaylist.artist;
                        expander.album = sourcePlaylist.album;
                        expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel takes precedence over a built result, so an expanded playlist is discarded
            // if its expander was cancelled.
            if ((expander != null) && (expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and
                // PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent receiverIntent = new Intent();
                    receiverIntent.setAction(
                            "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    receiverIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(receiverIntent);
                }
                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING to SAVED or ERROR_SAVING.
                if (save) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.SAVE".equals(action)) {
            // When no playlist has been loaded, savePlaylist receives null and reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(
                            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME")
            );
        } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.CANCEL".equals(action)) {
        /* Handled in onStartCommand() */
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy. The loader is left alone during SAVING. super still
     * queues the CANCEL intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if ((storage != null) && (this.status != PlaylistStatus.SAVING)) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
