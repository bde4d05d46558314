/*
 * Runs playlist work on a background worker. LOAD, EXPAND and SAVE intents are handled one at a
 * time in onHandleIntent. CANCEL is caught in onStartCommand on the main thread, where it flips
 * volatile flags that the worker checks afterwards. Each step records a PlaylistStatus through
 * setStatus, which also writes it to shared preferences so the static is* helpers can answer from
 * any context. The static currentPlaylist links the actions: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it. Results go out as local broadcasts carrying the filename, playlist id
 * or status name.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151920_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service; set by a successful load, a successful expand or
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. It is only ever
     * set to true, so after a cancel every later LOAD or EXPAND this instance handles is treated
     * as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN in memory only; nothing is persisted until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast sent by this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio151920_PlaylistManager() {
        super("Audio151920_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns the staleness check
     * in loadPlaylist off, whereas a LOAD intent without that extra gets a one-day default of
     * 86400000 ms.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.action.LOAD", null, context, Audio151920_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist file and returns it, or returns null with the reason left in status.
     * ERROR_LOADING means the loader failed or threw IOException, NOT_FOUND means the file is
     * missing, and STALE means it is too old. A loader cancellation returns null without changing
     * status. On success status becomes FRESH and AudioService is told before the caller sees the
     * result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAgeMilliSecs 86400000 with a timestamp two days before startTime
                // gives an age of 172800000, which exceeds the limit, so the result is STALE. A
                // timestamp later than startTime gives a negative age, which is also STALE.
                long age = startTime - this.loader.timestamp;
                // A non-positive maximum age disables the staleness check
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, so it hears about the playlist even if
                // onHandleIntent then reports the load as cancelled.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any context without a running service. An
     * absent preferences file or key gives UNKNOWN, and a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return result;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action and broadcast names in this class start with this string; the extra keys use a
     * different prefix.
     */
    public static String prefix() {
        return "com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a fresh PlaylistLoader wrapping the playlist. A null playlist, or a null or
     * empty filename, skips the write and reports ERROR_SAVING via the ERROR broadcast. Otherwise
     * status moves from SAVING to SAVED and PLAYLIST_SAVED is sent, or to ERROR_SAVING plus ERROR
     * if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here makes it the target of a later cancel, which onStartCommand and
        // onDestroy skip while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the failure status
     * first; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, so they reflect the last status written, not whether
     * a service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only if it is loading or saving and status is not SAVING; a
        // running or pending expander is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist loadedPlaylist;
        Playlist expandedPlaylist;
        String action = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so the is* helpers see the load
            // at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSecs = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation is checked before the result, so a cancel wins even when a playlist was
            // read. The check covers the service flag and both the loader and any expander from
            // earlier work.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (loadedPlaylist == null) {
                intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", this.status.name());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } else if (loadedPlaylist != null) {
                intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = loadedPlaylist;
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } else {
                return;
            }
        } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion works on the shared currentPlaylist; with none, it falls through to
            // ERROR_EXPANDING with neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);
            loadedPlaylist = getCurrentPlaylist();
            if (loadedPlaylist != null) {
                String id = loadedPlaylist.id;
                int filesResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
                // A save is requested only when the flag is set and the filename is not empty. A
                // null filename still passes this test and then fails inside savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander copies id, name, title, author, description and genre from
                        // the current playlist, then adds tracks from four string-array resources
                        // and builds the result in one chain.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (this.expander != null) {
                            String[] filenames = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            this.expander.title = loadedPlaylist.title;
                            this.expander.author = loadedPlaylist.author;
                            this.expander.description = loadedPlaylist.description;
                            this.expander.genre = loadedPlaylist.genre;
                            expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives from onStartCommand while tracks are being added is
                // detected here, after build, and takes precedence over a built result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (expandedPlaylist != null) {
                    // On success the status is persisted, AudioService is told, the expanded
                    // playlist replaces the shared one and PLAYLIST_EXPANDED is sent, all before
                    // any save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        intent = new Intent();
                        intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    // A null build result, or missing Resources, ends as ERROR_EXPANDING with the
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or turns it into ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME"));
            return;
        } else {
            // Cancel requests are handled in onStartCommand
            "com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.action.CANCEL".equals(action);
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach work
        // already running on the worker. The CANCEL intent is still passed to super and later
        // ignored by onHandleIntent.
        if (intent != null && "com.E.L.I.lab.dev3939.andapps060.Audio151920.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null && this.status != PlaylistStatus.SAVING) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then repeats the cancellation of any active
            // loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
