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

// Manages a Playlist on a background thread by saving the current Playlist to the device
// and loading a new Playlist; broadcasts related Intents so responses can be scheduled by
// other threads like the main thread
public class Audio151916_PlaylistManager extends IntentService {
    // Intent data/types for the background tasks of this PlaylistManager
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Intents for broadcasts
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Intent extras
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS";
    // State management for the PlaylistManager and related information
    private static final String SHARED_PREFERENCES_FILENAME = "com.E.L.I.lab.dev3939.andapps060.Audio151916" + ".PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    // Max age for playlists to auto-load them (1 day [in ms])
    private static final long MAX_AGE_DEFAULT = 86400000L;

    // State management
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the currently known status
    // Broadcaster
    private LocalBroadcastManager broadcaster;
    // The current Playlist of the PlaylistManager
    private static Playlist currentPlaylist;
    // Expander for Playlists and loader/saver of Playlist files
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    // Used when deciding whether to handle a request or not
    private volatile boolean cancelled;


    public Audio151916_PlaylistManager() {
        super("Audio151916_PlaylistManager");
    }

    // Return an Intent that starts this service loading sourceFile with a maxAge of 0
    // (no age limit)
    static Intent createLoadIntent(Context context, String sourceFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFile);
        // A max age of 0 makes loadPlaylist accept the playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Return the Playlist loaded from sourceFile, or null if it could not be loaded or is too old
    private Playlist loadPlaylist(String sourceFile, long maxAgeMillis) {
        Playlist result = null;
        // Create a PlaylistLoader to get the Playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startAtMillis = System.currentTimeMillis();
                loader.load(this, sourceFile);
                // Unless the load was cancelled or aborted, load the Playlist result from the input source
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the number of milliseconds from the Playlist timestamp to when
                    // the load was started
                    long ageMillis = startAtMillis - loader.timestamp;
                    // Keep the Playlist unless a positive max age was given and the age is
                    // negative or exceeds it
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // The playlist is only built when the age check passes. A cancelled
                        // load leaves the result null without changing the status.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    // Return the most recent PlaylistStatus from any Intent currently being processed by this
    // IntentService
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        // Default status to return
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Read from persistent memory to determine the actual status to return
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFERENCE_STATUS)) {
            // The status is read from shared preferences so other components can query it without
            // binding to the service. valueOf throws if the stored name is not a PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    // Return the prefix of the PlaylistManager's action and broadcast Intent names
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.";
    }

    // Setter/getter for the current Playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save a Playlist to a local file and broadcast the result
    private void savePlaylist(Playlist playlistToSave, String sourceFile) {
        // Do not save if we have not been provided any playlist or sourceFile
        PlaylistStatus statusToSet = null;
        // A null playlist or an empty or null file name skips the save and is reported as
        // ERROR_SAVING.
        if (playlistToSave != null && sourceFile != null && !"".equals(sourceFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a PlaylistLoader to save the current Playlist
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, sourceFile);
                statusToSet = PlaylistStatus.SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_SAVING;
            }
        } else {
            statusToSet = PlaylistStatus.ERROR_SAVING;
        }

        // Check to see if there was no error
        if (statusToSet != PlaylistStatus.ERROR_SAVING) {
            // Store the new status in the state var and shared preferences
            setStatus(statusToSet);
            // Notify that the playlist has been saved
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, sourceFile);
            broadcaster.sendBroadcast(intent);
        } else {
            // Otherwise broadcast that there was an error while saving
            setStatus(statusToSet);
            broadcastError(sourceFile, null);
        }
    }

    // Set the internal status state and the shared preferences related to that value
    private void setStatus(PlaylistStatus newStatus) {
        // Try to store the latest status in the state var and shared preferences
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus called from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast an error message to the application
    private void broadcastError(String newSourceFile, String newPlaylistId) {
        // Prepare an Intent to broadcast an error with the last known status and
        // any extra string data
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The last status is sent along so receivers can tell a cancellation from a failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (newSourceFile != null) {
            intent.putExtra(EXTRA_FILENAME, newSourceFile);
        }
        if (newPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
}

    // Return the current Playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // TRUE if string array resources are currently being expanded into a Playlist
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // TRUE if a Playlist is currently being loaded
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus statusBeRead = readStatus(context);
        // EXPANDING counts as loading and also as saving, so both checks return true during an
        // expand.
        return (statusBeRead == PlaylistStatus.LOADING || statusBeRead == PlaylistStatus.EXPANDING);
    }

    // TRUE if a Playlist is currently being saved
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus statusBeRead = readStatus(context);
        return (statusBeRead == PlaylistStatus.SAVING || statusBeRead == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to exist before any intent is handled, because every path that
        // reports a result uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading/expanding activities that are running
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a new Playlist
                setStatus(PlaylistStatus.LOADING);
                // Load the Playlist from the file provided;
                // specify the max age of a Playlist for auto-loading, or 0 for no age limit
                final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_DEFAULT);
                if (sourceFile != null && !"".equals(sourceFile)) {
                    // Load the new data from the provided sourceFile string
                    Playlist pl = loadPlaylist(sourceFile, maxAge);
                    // Any cancel, whether from the flag, the loader or the expander, turns the
                    // result into CANCELLED_LOADING even when a playlist was built.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                // Store the newly loaded Playlist and broadcast about it
                                // so subscribers can process the new data
                                Intent intentx = new Intent();
                                intentx.setAction(ACTION_PLAYLIST_LOADED);
                                intentx.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful load.
                                // Failures leave the previous one in place.
                                currentPlaylist = pl;
                                intentx.putExtra(EXTRA_FILENAME, sourceFile);
                                intentx.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcaster.sendBroadcast(intentx);
                            }
                            return;
                        }

                        //--- did not reset current loaded playlist as that may still be usable ---

                        Intent intentx = new Intent();
                        intentx.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentx.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason (STALE, NOT_FOUND or ERROR_LOADING) set
                        // inside loadPlaylist.
                        intentx.putExtra(EXTRA_STATUS, status.name());
                        intentx.putExtra(EXTRA_FILENAME, sourceFile);
                        broadcaster.sendBroadcast(intentx);
                        return;
                    } else {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the cancellation
                        broadcastError(sourceFile, null);
                        return;
                    }
                }
                // Could not handle the LOAD intent request, update the internal status before broadcast
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(sourceFile, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand string array resources into a new Playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                //--- Make sure we actually HAVE a playlist to expand into ---
                if (sourcePlaylist != null) {
                    // Expand string array resources into a Playlist that will
                    // replace the current playlist upon completion.
                    String playlistId = sourcePlaylist.id;

                    // Get the remaining data from the intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean saveAfterExpanding = (!"".equals(sourceFile)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist result;

                    // Check for cancellation first
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        result = null;
                        Resources res = getResources();
                        if (res != null) {
                            // Create a PlaylistExpander for the current Playlist's id and name
                            // and expand the resource data into a new Playlist
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // Get the string arrays to expand into the Playlist
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy the current Playlist's settings into the expander
                                expander.format = sourcePlaylist.format;
                                expander.category = sourcePlaylist.category;
                                expander.description = sourcePlaylist.description;
                                expander.options = sourcePlaylist.options;
                                // Expand the data and then get the expanded Playlist from
                                // the PlaylistExpander object
                                Playlist.PlaylistExpander x = expander
                                        .addTracks(files, titles, descriptions, trackTypes);
                                result = x.build();
                            }
                        }
                    } else {
                        result = null;
                    }

                    // A cancel that arrives during expand is reported even when a result was
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the AudioService with the Playlist that was expanded
                        AudioService.onPlaylistExpanded(result);
                        // Store the newly expanded Playlist and broadcast about it
                        // so subscribers can process the new data
                        if (result != null) {
                            Intent intentx = new Intent();
                            intentx.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentx.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the save, so a
                            // following ACTION_SAVE writes the expanded version.
                            currentPlaylist = result;
                            intentx.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(intentx);
                        }
                        // Now that we have sent a broadcast that the expanded
                        // playlist exists, check to see if it also needs saving
                        if (saveAfterExpanding) {
                            savePlaylist(result, sourceFile);
                        }
                    } else {
                        // Expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current version of the Playlist as specified by sourceFile
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is already handled in the onStartCommand override, just acknowledge
                // the command here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // See if there is a cancel request first that will promptly stop
        // the playlist out of any state that it may be in
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stop the loader and expander and mark this object as cancelled so that
            // the work being handled checks the cancel variable and stops
            cancelled = true;
            if (loader != null && status != PlaylistStatus.SAVING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy once the queue is handled, which also cancels a loader
            // that is still active.
            stopSelf();
        }
        // The CANCEL intent is still queued through the superclass, and onHandleIntent treats it
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
