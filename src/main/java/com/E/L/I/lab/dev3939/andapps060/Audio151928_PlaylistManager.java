/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through in-process broadcasts and a status value kept in SharedPreferences. onHandleIntent picks
 * a branch by action: LOAD reads a file through Playlist.PlaylistLoader into the static
 * loadedPlaylist, EXPAND builds a new playlist from that one plus four string-array resources and
 * can then save it, and SAVE writes loadedPlaylist to a file. After construction, every status
 * change goes through setStatus, which updates the volatile field and commits it to preferences so
 * the static getStatus helpers can read it from any context. CANCEL is handled in onStartCommand
 * on the main thread, so it can flag a loader or expander while onHandleIntent is still running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio151928_PlaylistManager extends IntentService {
   /**
    * Thread name handed to the IntentService constructor.
    */
   private static final String name = "Audio151928_PlaylistManager";

   private static final String prefix = "com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.";
   /**
    * prefix already ends with ".", so the conditional adds nothing and this yields prefix +
    * "broadcast."; the action constants below likewise become prefix + "action.LOAD" and so on.
    */
   private static final String BROADCAST_PREFIX =
         prefix + (prefix.endsWith(".") ? "" : ".") + "broadcast.";

   private static final String ACTION_LOAD_PLAYLIST_ACTION =
         prefix + (prefix.endsWith(".") ? "" : ".") + "action." + "LOAD";
   private static final String ACTION_SAVE_PLAYLIST_ACTION =
         prefix + (prefix.endsWith(".") ? "" : ".") + "action." + "SAVE";
   private static final String ACTION_EXPAND_PLAYLIST_ACTION =
         prefix + (prefix.endsWith(".") ? "" : ".") + "action." + "EXPAND";
   private static final String ACTION_CANCEL_ACTION =
         prefix + (prefix.endsWith(".") ? "" : ".") + "action." + "CANCEL";

   public static final String ACTION_PLAYLIST_LOADED_BROADCAST =
         BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_SAVED_BROADCAST =
         BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
         BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
         BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String ACTION_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

   /**
    * Extras use a different prefix from actions (no "Audio151928."), so receivers must use these
    * constants rather than building keys from getPrefix().
    */
   private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   /**
    * Preferences file holding the single "STATUS" key that setStatus writes and getStatus reads.
    */
   private static final String PREFERENCES_NAME =
         "com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager";

   /**
    * Static, so it is shared by all instances and the static accessors and outlives the service;
    * LOAD and EXPAND replace it, and SAVE reads it.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by CANCEL and not reset afterwards, so it stays true for the rest of this service
    * instance's life.
    */
   private volatile boolean cancelled;

   /**
    * Assigned in onCreate, which runs before any onHandleIntent call.
    */
   private android.support.v4.content.LocalBroadcastManager broadcaster;

   /**
    * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast put its
    * name into EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio151928_PlaylistManager() {
      super(Audio151928_PlaylistManager.name);
   }

   /**
    * Sets a maximum age of 0, which disables the staleness check in loadPlaylist; intents without
    * that extra get a one-day default in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(
            Audio151928_PlaylistManager.ACTION_LOAD_PLAYLIST_ACTION, null, context,
            Audio151928_PlaylistManager.class);
      intent.putExtra(Audio151928_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio151928_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   /**
    * Returns the read playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; if the
    * loader was cancelled it also returns null but leaves the status as set by the caller. On
    * success it notifies AudioService before returning.
    */
   private Playlist loadPlaylist(final String filename, final long maxage) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // Taken before loading so the age is measured from when the request started.
            final Long now = Long.valueOf(System.currentTimeMillis());
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: with maxage 86400000 and a stored timestamp 90000000 ms before now, age
               // is 90000000 > maxage, so STALE; a negative age (timestamp in the future) also
               // counts as stale, and maxage 0 or below skips the check.
               final long age = now.longValue() - this.loader.timestamp;
               if (maxage > 0 && (age < 0 || age > maxage)) {
                  // The stored playlist is older than the allowed maximum age.
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }
               playlist = this.loader.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (final FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the persisted value, so it works even when the service is not running; returns UNKNOWN
    * when no status was ever stored.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs =
            context.getSharedPreferences(Audio151928_PlaylistManager.PREFERENCES_NAME,
                  Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   public static String getPrefix() {
      return Audio151928_PlaylistManager.prefix;
   }

   static void setLoadedPlaylist(final Playlist playlist) {
      Audio151928_PlaylistManager.loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    * broadcast, as does an IOException from save.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null)
            return;
         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio151928_PlaylistManager.ACTION_PLAYLIST_SAVED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
            // Returning here keeps the success path from reaching the error handling below.
            return;
         } catch (final IOException e) {
            e.printStackTrace();
         }
      }
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so a getStatus call made right after this returns sees the new
    * value.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;

      final SharedPreferences prefs =
            this.getSharedPreferences(Audio151928_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = null;
      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * EXTRA_STATUS comes from the current status field, so callers set the error status before
    * calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio151928_PlaylistManager.ACTION_ERROR_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   static Playlist getLoadedPlaylist() {
      return Audio151928_PlaylistManager.loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = Audio151928_PlaylistManager.getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = Audio151928_PlaylistManager.getStatus(context);
      // EXPANDING counts as loading here, and as saving in isSavingOrExpanding, because an expand
      // can end with a save.
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = Audio151928_PlaylistManager.getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
      this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Interrupt loader if playlist is not being saved.
      if (this.status != PlaylistStatus.SAVING &&
            this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      // Cancel the expander if it is still active.
      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
         this.expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService calls this on its worker thread, one queued intent at a time.
      if (intent != null) {
         final String action = intent.getAction();
         Intent broadcastIntent;
         if (Audio151928_PlaylistManager.ACTION_LOAD_PLAYLIST_ACTION.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio151928_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(Audio151928_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                  86400000l);// A day in milliseconds.
            if (filename != null && !"".equals(filename)) {
               final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after the load returns; an expander cancelled by an
               // earlier EXPAND on this instance also makes the load count as cancelled.
               if (cancelled ||
                     (this.loader != null && this.loader.isCancelled()) ||
                     (this.expander != null && this.expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio151928_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before the broadcast so receivers calling
                        // getLoadedPlaylist see the new playlist.
                        Audio151928_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     // Reached for STALE, NOT_FOUND or ERROR_LOADING; EXTRA_STATUS tells receivers
                     // which one.
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction(Audio151928_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
            } else {
               // Reached when no filename or an empty filename was given.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if (Audio151928_PlaylistManager.ACTION_EXPAND_PLAYLIST_ACTION.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Resources res;
            // Reads the static once, so the rest of the branch works on one playlist even if
            // setLoadedPlaylist replaces it.
            final Playlist current_playlist = Audio151928_PlaylistManager.loadedPlaylist;
            if (current_playlist != null) {
               final String current_playlistId = current_playlist.id;
               int filesid = 0;
               int titlesid = 0;
               int descssid = 0;
               int trackTypesid = 0;
               boolean saveAfterExpanding = false;
               String filename = null;
               // All four resource ids are required, because each one is passed to getStringArray
               // below.
               filesid =
                     intent.getIntExtra(Audio151928_PlaylistManager.EXTRA_FILES_RES_ID, 0);
               titlesid =
                     intent.getIntExtra(Audio151928_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
               descssid =
                     intent.getIntExtra(Audio151928_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesid =
                     intent.getIntExtra(Audio151928_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
               filename =
                     intent.getStringExtra(Audio151928_PlaylistManager.EXTRA_FILENAME);
               // A null filename passes this check, so saving can be requested without a name;
               // savePlaylist then reports ERROR_SAVING.
               if (!"".equals(filename) &&
                     intent.getBooleanExtra(Audio151928_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))
                  saveAfterExpanding = true;
               if (cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current_playlist.id);
                  return;
               } else
               if (current_playlist != null && (res = this.getResources()) != null) {
                  // The expander takes id and name from the current playlist, then copies the
                  // other metadata fields below, and gets its tracks from the four arrays.
                  this.expander =
                        new Playlist.PlaylistExpander(
                              current_playlist.id, current_playlist.name);
                  if (this.expander != null) {
                     final String[] files = res.getStringArray(filesid);
                     final String[] titles = res.getStringArray(titlesid);
                     final String[] descrs = res.getStringArray(descssid);
                     final String[] trackTypes = res.getStringArray(trackTypesid);
                     this.expander.description = current_playlist.description;
                     this.expander.category = current_playlist.category;
                     this.expander.author = current_playlist.author;
                     this.expander.imageName = current_playlist.imageName;
                     playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                  }
               }
               // A CANCEL can arrive while addTracks or build is running; that result is thrown
               // away.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current_playlistId);
                  return;
               }
               if (playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Passes the expanded playlist, the same one the broadcast and loadedPlaylist
                  // get.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction(Audio151928_PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replacing loadedPlaylist makes later SAVE intents write the expanded
                     // playlist.
                     Audio151928_PlaylistManager.loadedPlaylist = playlist;
                     broadcastIntent.putExtra(Audio151928_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                     this.savePlaylist(playlist, filename);
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, current_playlistId);
               }
            } else {
               // With no loaded playlist there is nothing to expand.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if (Audio151928_PlaylistManager.ACTION_SAVE_PLAYLIST_ACTION.equals(action)) {
            // savePlaylist sets SAVING again and does all validation and reporting.
            this.setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = Audio151928_PlaylistManager.loadedPlaylist;
            final String filename = intent.getStringExtra(Audio151928_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
         } else if (Audio151928_PlaylistManager.ACTION_CANCEL_ACTION.equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread when the intent arrives, before it is queued, so CANCEL can reach
      // work already in progress; every intent is still passed to super, which queues it.
      if (intent != null) {
         final String action = intent.getAction();
         if (Audio151928_PlaylistManager.ACTION_CANCEL_ACTION.equals(action)) {
            this.cancelled = true;
            // A save in progress is not cancelled, matching the rule in onDestroy.
            if (this.loader != null && this.status != PlaylistStatus.SAVING)
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
               this.expander.cancel();
            // stopSelf without a start id asks to stop the service even if intents are still
            // queued, which leads to onDestroy.
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
