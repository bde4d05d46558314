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

/**
 * Background service that loads, expands and saves one shared playlist; each step's status is kept
 * in a field and also stored in shared preferences so other components can poll it through
 * getStatus().
 */
public class Audio151923_PlaylistManager
    extends IntentService
{
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so the last loaded or expanded playlist outlives this service instance and can be
     * read by getLoadedPlaylist() and used by later EXPAND and SAVE intents.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio151923_PlaylistManager()
    {
        super(Audio151923_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.LOAD", null, context, Audio151923_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 turns off the staleness check in loadPlaylist(); without this extra,
        // onHandleIntent falls back to one day (86400000 ms).
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, has failed, is stale or throws; status is set to
     * STALE, NOT_FOUND or ERROR_LOADING on those paths, and the caller reads it from the field.
     */
    private Playlist loadPlaylist(String s, long l1)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                long l2 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age of the stored playlist; for example, now 100000 with timestamp 40000
                    // gives 60000 ms, which is rejected only when l1 is between 1 and 59999.
                    long l3 = l2 - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old (or dated in the future)
                    if (l1 > 0L && (l3 < 0L || l3 > l1))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the new playlist before the PLAYLIST_LOADED
                    // broadcast goes out from onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Static reader for the persisted status; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager", Context.MODE_PRIVATE);
        return sharedpreferences != null && sharedpreferences.contains("STATUS")
            ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playliststatus;
    }

    public static String getNamePrefix()
    {
        return "com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", s);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Uses commit() rather than apply(), so the status is on disk before this method returns and
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with the error; the file name and playlist id are only added when
     * non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loaders are not cancelled while a save is in progress, so a save that is under way is not
     * interrupted.
     */
    @Override
    public void onDestroy()
    {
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

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String s = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
            // When the extra is absent the maximum age is one day in milliseconds.
            long l1 = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (s1 != null && !"".equals(s1))
            {
                Playlist playlist = loadPlaylist(s1, l1);
                // A CANCEL that arrives during the load is reported as CANCELLED_LOADING, not as a
                // loaded or not-loaded result.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = playlist;
                            intent2.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", s1);
                            intent2.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        return;
                    }
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intent1 = new Intent();
                    intent1.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", s1);
                    broadcaster.sendBroadcast(intent1);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s1, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(s1, null);
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist that was loaded earlier; without one the request ends in
            // ERROR_EXPANDING with no id.
            Playlist playlist1 = loadedPlaylist;
            if (playlist1 != null)
            {
                String s3 = playlist1.id;
                // The four resource ids name string arrays; the default of 0 is not a valid
                // resource, so getStringArray would throw.
                int i = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int i1 = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s2 = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
                boolean flag1 = false;
                // Saving after expansion is only honoured when a non-empty file name is given; a
                // null name still passes this check and savePlaylist then rejects it.
                if (!"".equals(s2))
                {
                    flag1 = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist playlist2;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    playlist2 = null;
                    return;
                } else
                if (playlist1 != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                        if (expander != null)
                        {
                            String as[] = resources.getStringArray(i);
                            String as1[] = resources.getStringArray(j);
                            String as2[] = resources.getStringArray(k);
                            String as3[] = resources.getStringArray(i1);
                            Playlist.PlaylistExpander playlistexpander = expander;
                            playlistexpander.title = playlist1.title;
                            playlistexpander.author = playlist1.author;
                            playlistexpander.description = playlist1.description;
                            playlistexpander.artwork = playlist1.artwork;
                            playlist2 = playlistexpander.addTracks(as, as1, as2, as3).build();
                        } else
                        {
                            playlist2 = null;
                        }
                    } else
                    {
                        playlist2 = null;
                    }
                } else
                {
                    playlist2 = null;
                }
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s3);
                    return;
                }
                if (playlist2 != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is passed the expanded playlist, and loadedPlaylist is then
                    // replaced with the same one.
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null)
                    {
                        Intent intent3 = new Intent();
                        intent3.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist2;
                        intent3.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcaster.sendBroadcast(intent3);
                    }
                    if (flag1)
                    {
                        // savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast after the
                        // PLAYLIST_EXPANDED broadcast.
                        savePlaylist(playlist2, s2);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s3);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.SAVE".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.CANCEL".equals(s))
        {
            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
     * at a time and would only reach it after the running job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.CANCEL".equals(s))
            {
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any loader or expander
                // still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

}
