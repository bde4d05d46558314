/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * step's status is written to private shared preferences, and outcomes go out as local broadcasts.
 * A load reads a saved playlist file and, if it is young enough or the age check is off, hands it
 * to AudioService and keeps it as the static current playlist. An expand builds a new playlist
 * from that current playlist plus string-array resources, and a save writes the current playlist
 * to a file. Cancel intents are acted on in onStartCommand on the calling thread, so they can flag
 * a request that is already running.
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

public class Audio151924_PlaylistManager extends IntentService {
  /**
   * Prefix for action and broadcast names, also handed out by getPrefix so receivers can build
   * matching filters.
   */
  private static final String PREFIX =
      "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.";
  /**
   * Preferences file whose only key used here is "STATUS", shared by setStatus and readStatus.
   */
  private static final String PREFS_NAME =
      "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager";
  private static final String EXTRA_PREFIX =
      "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Used only when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
   * onDestroy read it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and save, so the cancel paths act on whichever loader ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Never reset, so once a cancel arrives every later load or expand handled by this instance
   * reports cancelled.
   */
  private volatile boolean cancelRequested;
  /**
   * Static, so it outlives this service instance; set by a successful load or expansion or by
   * setCurrentPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist;

  public Audio151924_PlaylistManager() {
    super("Audio151924_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, so any file that reads without error is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio151924_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on a stale, missing, unreadable or cancelled load, leaving the matching status
   * behind; only the fresh path notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus newStatus;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before reading, so the age is measured from when the request started, not from
        // when reading finished.
        long startTime = System.currentTimeMillis();

        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Age of the saved data in ms; negative if timestamp is later than the start time, and a
          // negative age counts as stale unless the check is disabled.
          long loadTime = startTime - loader.timestamp;

          // With the one-day default, a timestamp 2 hours before start gives 7,200,000 ms and is
          // fresh, while 25 hours gives 90,000,000 ms and is stale.
          if (maxAgeMillis <= 0L || (loadTime >= 0L && loadTime <= maxAgeMillis)) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          } else
            setStatus(PlaylistStatus.STALE);
        } else if (!loader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled loader reaches here with a null playlist and the status left as LOADING.
        return playlist;
      } catch (FileNotFoundException e) {
        // FileNotFoundException must be caught before IOException, its superclass, or a missing
        // file would be reported as ERROR_LOADING.
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }

      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Lets other components query progress without a service instance; gives UNKNOWN if no status
   * was ever written, and valueOf throws IllegalArgumentException if the stored string names no
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);

    if (preferences != null && preferences.contains("STATUS"))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
    // tail, as does an IOException; only success returns early.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so onDestroy and cancel can see it, but both leave it alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field, then writes the preference with commit, which writes synchronously, so
   * readStatus elsewhere sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which step failed; filename and id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the stored preference, so they report the last status any instance wrote,
   * even after that instance is gone.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set up before any intent is handled, since every broadcast path uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is not cancelled during SAVING, so a file write is allowed to finish; a running
    // or pending expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports busy
        // immediately.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always passes 0, so the one-day default applies only to intents built
        // elsewhere.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Checked after loadPlaylist returns, which leaves LOADING on cancellation; this replaces
        // it with CANCELLED_LOADING. A cancelled expander left over from an earlier expand also
        // ends up here.
        if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent loadedIntent = new Intent();

            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before the broadcast so a receiver calling getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        } else {
          Intent notLoadedIntent = new Intent();

          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Status here is STALE, NOT_FOUND or ERROR_LOADING, which tells the receiver why no
          // playlist came back.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static playlist; with none, the request ends at
        // ERROR_EXPANDING with neither filename nor id.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving; a null one passes this test, but savePlaylist then
          // ends with ERROR_SAVING.
          boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist newPlaylist = null;

          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Copies the original's key, source, tag and source type, so only the tracks
                // differ from the id and name given to the constructor.
                expander.key = playlist.key;
                expander.source = playlist.source;
                expander.tag = playlist.tag;
                expander.sourceType = playlist.sourceType;
                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked after building, because a cancel can arrive while tracks are being added.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);

            return;
          }

          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // This receives the expanded playlist, and the broadcast below carries the new
            // playlist's id.
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              Intent expandedIntent = new Intent();

              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(newPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          }
          return;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts an error.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (loader != null && status != PlaylistStatus.SAVING)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // Stopping leads to onDestroy, which repeats the cancellation for a loader or expander
        // that is still active.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
