/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. The last loaded or expanded playlist sits in the static loadedPlaylist, so EXPAND and SAVE
 * work on whatever an earlier LOAD or setLoadedPlaylist left there. Each step writes its status
 * both to a volatile field and to shared preferences under "STATUS", which is how the static query
 * methods answer without a service instance. Outcomes go out as local broadcasts, so onCreate must
 * set up broadcaster before any intent is handled. CANCEL is acted on in onStartCommand on the
 * main thread: it sets a flag, marks the current loader and expander cancelled, and stops the
 * service.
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

public class Audio151923_PlaylistManager
    extends IntentService
{
    /**
     * Replaced on every load and save and read from the main thread by onStartCommand and
     * onDestroy, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus, and broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so a playlist loaded while handling one intent is still there for later EXPAND and
     * SAVE intents and for new service instances in the same process.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio151923_PlaylistManager()
    {
        super(Audio151923_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, which turns off the
     * age check in loadPlaylist because only a positive maximum rejects a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.LOAD", null, context, Audio151923_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING; if the loader was cancelled without failing, it returns null and the status
     * stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The clock is read before load(), so the time spent loading is not counted in the
                // playlist's age.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age of the stored playlist; for example, now 100000 with timestamp 40000
                    // gives 60000 ms, which is rejected only when maxAgeMillis is between 1 and 59999.
                    long ageMillis = startMillis - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old (or dated in the future)
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is only read after it has passed the age check, so a stale one
                    // is never read.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Reached when the loader was cancelled or failed; only a failure changes the
                // status.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported apart from other I/O errors, so receivers can tell
                // them apart.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch branches end here, so an exception always leaves an error status behind.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status from preferences, so any component with a context can query it; UNKNOWN is
     * returned when nothing was stored yet, and valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")
            ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * The action and broadcast names used in this class all start with this prefix.
     */
    public static String getNamePrefix()
    {
        return "com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE intents work on, without a
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; an IOException takes the same path, and success ends with SAVED and a
     * PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error status and the broadcast below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcastError can read it; commit() writes synchronously, so a
     * getStatus call made straight afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status always goes in the broadcast; the filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used by callers to tell whether a load or an expansion is still under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every path in onHandleIntent ends in a broadcast, so this must run first; IntentService
        // calls onCreate before it hands out any intent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving or loading is marked cancelled, unless the status is SAVING, so
        // that a save in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isSaving())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } else
            if (loader.isLoading())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            // An expander is cancelled whether it is still pending or already running.
            if (expander.isPending())
            {
                expander.cancel();
            } else
            if (expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles LOAD, EXPAND and SAVE in turn; CANCEL has already
     * taken effect in onStartCommand by the time it arrives here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
            // An intent without this extra defaults to one day (24 × 60 × 60 × 1000 ms), while
            // createLoadIntent always supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancellation from any source (the flag, the loader or the expander) turns the
                // outcome into CANCELLED_LOADING, even if a playlist was loaded.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getLoadedPlaylist see it.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null or empty filename gives ERROR_LOADING without touching the loader.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so the rest of the expansion keeps using the same playlist even if the
            // static field changes.
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist != null)
            {
                String playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // The save flag is read only when the filename is not empty; a null filename still
                // reads it, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFilename))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist;
                // A CANCEL that arrived before the expansion began stops it before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else
                if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the source playlist's id and name, and the lines
                        // below copy its title, author, description and artwork, so the expanded
                        // playlist keeps the same identity.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.title = sourcePlaylist.title;
                            currentExpander.author = sourcePlaylist.author;
                            currentExpander.description = sourcePlaylist.description;
                            currentExpander.artwork = sourcePlaylist.artwork;
                            // Tracks are built from the four string arrays taken together, one
                            // entry per track.
                            expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // A cancellation during addTracks or build takes priority over any result they
                // produced.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is passed the expanded playlist, and loadedPlaylist is then
                    // replaced with the same one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the loaded one before the broadcast, so
                        // later EXPAND and SAVE intents work on it.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
                    // status then replaces EXPANDED.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, saveFilename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // Reached when nothing has been loaded, so there is no playlist to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVING is also set here, so the status is not left unchanged when savePlaylist
            // rejects its arguments at once.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, so CANCEL takes effect at once instead
     * of waiting in the queue; stopSelf() leads to onDestroy, and the intent is still passed on to
     * super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // A loader in the middle of a save is left running, as in onDestroy.
                if (loader != null && status != PlaylistStatus.SAVING)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
