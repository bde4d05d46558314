/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-app receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so the static queries can read the
 * latest state from any ContextWrapper without a service instance. A loaded or expanded playlist
 * goes into a static field that later expand and save requests read, so those requests need a
 * prior load or a setCurrentPlaylist call. Cancel intents are caught in onStartCommand and flag
 * the running work, which the worker checks after its step returns.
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

public class Audio151921_PlaylistManager
extends IntentService  {

   /**
    * Builds a load request for the given file with a maximum age of 0. That turns off the
    * staleness check in loadPlaylist, so a playlist of any age is read. Without this extra,
    * onHandleIntent would default to one day (86400000 ms).
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent is = new Intent(Audio151921_PlaylistManager.ACTION_LOAD, null, context, Audio151921_PlaylistManager.class);
      is.putExtra(Audio151921_PlaylistManager.LOCAL_PLAYLIST_FILE, fileName);
      is.putExtra(Audio151921_PlaylistManager.MAX_AGE_MILLISECS, 0l);
      return is;
   }

   /**
    * Reads the status last written by setStatus from shared preferences and falls back to UNKNOWN
    * when none has been stored yet. Only setStatus writes this key, always as an enum name, so
    * valueOf gets a name it knows. Because it reads the stored value rather than the field, it
    * works from any component.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
      PlaylistStatus ps = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = cw.getSharedPreferences(Audio151921_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null && sp.contains(Audio151921_PlaylistManager.PREF_STATUS))
         ps = PlaylistStatus.valueOf(sp.getString(Audio151921_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      return ps;
   }

   /**
    * Common prefix for the action and broadcast names below; receivers must match the full strings
    * built from it.
    */
   public static String getActionPrefix() {
      return "com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Audio151921_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
    * hence volatile. Once true it stays true for the life of this instance.
    */
   private volatile boolean cancelled;
   /**
    * The loader and expander of the current request are kept in fields so onStartCommand and
    * onDestroy can mark them cancelled from the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last value passed to setStatus. onStartCommand and onDestroy compare it with
    * SAVING, and the broadcasts copy its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Shared by all instances and read by expand and save requests. It is replaced only after a
    * successful load or expand, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Set in onCreate, so every broadcast sent from onHandleIntent goes through this in-process
    * manager.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;  

   private static final String ACTION_CANCEL =  Audio151921_PlaylistManager.getActionPrefix() + "action.CANCEL";
   private static final String ACTION_EXPAND =  Audio151921_PlaylistManager.getActionPrefix() + "action.EXPAND";
   private static final String ACTION_LOAD =  Audio151921_PlaylistManager.getActionPrefix() + "action.LOAD";
   private static final String ACTION_SAVE = Audio151921_PlaylistManager.getActionPrefix() + "action.SAVE";

   /**
    * Intent extra keys. The four resource id extras each name a string array resource used by an
    * expand request, and each reads as 0 when absent.
    */
   private static final String DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID";
   private static final String LOCAL_PLAYLIST_FILE = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME";
   private static final String MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String PLAYLIST_BROADCAST_ACTION_ERROR = Audio151921_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
   private static final String PLAYLIST_BROADCAST_ACTION_EXPANDED = Audio151921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_BROADCAST_ACTION_LOADED = Audio151921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_BROADCAST_ACTION_NOT_LOADED = Audio151921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID";
   private static final String PLAYLIST_BROADCAST_ACTION_SAVED = Audio151921_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   private static final String SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String STATUS = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS";
   private static final String TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID";

   private static final String TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   // shared preferences file and key holding the last status
   private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   /**
    * The name passed to super names the IntentService worker thread.
    */
   public Audio151921_PlaylistManager() {
      super("Audio151921_PlaylistManager");
   }

   /**
    * Reads fileName through a new loader and returns the playlist, or null with the status set to
    * the reason. On success the status is FRESH and AudioService is told before the caller
    * broadcasts.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist pl = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {  
         try {
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // Returns null, setting ERROR_LOADING on failure, so onHandleIntent's cancel check or its
            // not-loaded broadcast reports the outcome.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
               if (this.loader.hasFailed())
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               return pl;
            }
            // Age is measured from the time taken before load. Example: maxAgeMillis of 86400000
            // and a timestamp two days earlier give an age of 172800000, above the limit, so STALE
            // and null. A timestamp later than now gives a negative age, which is also STALE. A
            // maxAgeMillis of 0 or less skips this check.
            long age = now - this.loader.timestamp;
            if (maxAgeMillis > 0) {
               if (age < 0 || age > maxAgeMillis) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }
            // AudioService learns of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            pl = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return pl;
   }

   /**
    * Writes the playlist to the named file and broadcasts SAVED with the file name. A null
    * playlist, a null or empty file name, or an IOException sets ERROR_SAVING and falls through to
    * an error broadcast. Success returns early, so each call sends exactly one broadcast.
    */
   private void savePlaylist(Playlist playlist, String localPlaylistFile) {
      if (playlist == null || localPlaylistFile == null || "".equals(localPlaylistFile))
         this.setStatus(PlaylistStatus.ERROR_SAVING);
      else {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so a cancel arriving now sees this loader. onStartCommand
         // and onDestroy leave it alone while the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }
         else {
            try {
               this.loader.save(this, localPlaylistFile);
               this.setStatus(PlaylistStatus.SAVED);
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(Audio151921_PlaylistManager.PLAYLIST_BROADCAST_ACTION_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(Audio151921_PlaylistManager.LOCAL_PLAYLIST_FILE, localPlaylistFile);
               this.broadcastManager.sendBroadcast(broadcastIntent);
               return;
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
            }
         }
      }
      this.broadcastError(localPlaylistFile, null);
   }

   /**
    * Updates the field and persists the name with commit, which writes synchronously. A getStatus
    * call made right after therefore sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sp = this.getSharedPreferences(Audio151921_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString(Audio151921_PlaylistManager.PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends the error broadcast with the current status name, so receivers tell failures apart by
    * status. The file and playlist id extras are added only when non-null.
    */
   private void broadcastError(String localPlaylistFile, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio151921_PlaylistManager.PLAYLIST_BROADCAST_ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Audio151921_PlaylistManager.STATUS, this.status.name());
      if (localPlaylistFile != null)
         broadcastIntent.putExtra(Audio151921_PlaylistManager.LOCAL_PLAYLIST_FILE, localPlaylistFile);
      if (playlistId != null)
         broadcastIntent.putExtra(Audio151921_PlaylistManager.PLAYLIST_ID, playlistId);
      this.broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist() {
      return Audio151921_PlaylistManager.currentPlaylist;
   }

   /**
    * These three checks read the persisted status, so any component holding a ContextWrapper can
    * call them.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return Audio151921_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = Audio151921_PlaylistManager.getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = Audio151921_PlaylistManager.getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Obtained once per service creation. onHandleIntent, savePlaylist and broadcastError all
      // use it, and onCreate runs before any intent is handled.
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader still loading or saving is marked cancelled, except while the status is SAVING.
      if (this.status != PlaylistStatus.SAVING) {
         if (this.loader != null &&
             (this.loader.isLoading() || this.loader.isSaving())) { 
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      // A running or pending expander is cancelled too; onHandleIntent checks isCancelled after
      // build and reports CANCELLED_EXPANDING.
      if (this.expander != null) {
         if (this.expander.isRunning() || this.expander.isPending()) {
            this.expander.cancel();
         }
      }
      super.onDestroy();
   }

   /**
    * This method is invoked on the worker thread with a request to process.
    * Only one Intent is processed at a time, but the processing happens on a
    * worker thread that runs independently from other application logic.
    * So, if this code takes a long time, it will hold up other requests to
    * the same IntentService, but it will not hold up anything else.
    * When all requests have been handled, the IntentService stops itself,
    * so you should not call {@link #stopSelf}.
    *
    * @param intent The value passed to {@link
    *               android.content.Context#startService(Intent)}.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         // For a load, LOADING is stored first, so isLoadingOrExpanding is true for the whole
         // load.
         if (ACTION_LOAD.equals(action)) {
            Playlist pl = null;
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(LOCAL_PLAYLIST_FILE);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // passes 0.
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            if (fileName != null && !"".equals(fileName)) {
               pl = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation wins over the result. If any of these flags is set, a playlist that
               // did load is dropped and an error broadcast with CANCELLED_LOADING is sent
               // instead.
               if (this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
               else if (pl == null) {
                  final Intent intent1 = new Intent();
                  intent1.setAction(Audio151921_PlaylistManager.PLAYLIST_BROADCAST_ACTION_NOT_LOADED);
                  intent1.addCategory(Intent.CATEGORY_DEFAULT);
                  intent1.putExtra(Audio151921_PlaylistManager.STATUS, this.status.name());
                  intent1.putExtra(Audio151921_PlaylistManager.LOCAL_PLAYLIST_FILE, fileName);
                  this.broadcastManager.sendBroadcast(intent1);
               }
               else if (pl != null) {
                  final Intent intent1 = new Intent();
                  intent1.setAction(Audio151921_PlaylistManager.PLAYLIST_BROADCAST_ACTION_LOADED);
                  intent1.addCategory(Intent.CATEGORY_DEFAULT);
                  // The static playlist is replaced before broadcasting, so receivers that query
                  // getCurrentPlaylist see the new one.
                  currentPlaylist = pl;
                  intent1.putExtra(Audio151921_PlaylistManager.LOCAL_PLAYLIST_FILE, fileName);
                  intent1.putExtra(Audio151921_PlaylistManager.PLAYLIST_ID, pl.id);
                  this.broadcastManager.sendBroadcast(intent1);
                  return;
               }
            }
            else {
               // A null or empty file name fails at once with ERROR_LOADING, without any load
               // attempt.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // Expand works on the current playlist. Without one it ends with ERROR_EXPANDING and
            // an error broadcast lacking both file and id.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = null;
            int resIdDescriptions;
            int resIdFiles;
            int resIdTitles;
            int resIdTrackTypes;
            Playlist currentPlaylist = Audio151921_PlaylistManager.getCurrentPlaylist();
            String playlistId;
            if (currentPlaylist != null) {
               playlistId = currentPlaylist.id;
               resIdFiles =  intent.getIntExtra(FILES_RES_ID, 0);
               resIdTitles =  intent.getIntExtra(TITLES_RES_ID, 0);
               resIdDescriptions =  intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
               resIdTrackTypes =  intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
               String localPlaylistFile = intent.getStringExtra(LOCAL_PLAYLIST_FILE);
               // A null file name passes the empty test, so the boolean extra alone decides.
               // savePlaylist then rejects the null name with ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(localPlaylistFile) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, currentPlaylist.id);
                  return;
               }
               else if (currentPlaylist != null){
                  Resources resources = this.getResources();
                  if (resources != null) {
                     String[] urls = null;
                     String[] titles;
                     String[] descriptions;
                     String[] trackTypes;
                     // The expander starts from the current playlist's id, name, title, base URL,
                     // file name and items. addTracks then gets the four resource arrays, and
                     // build returns the result.
                     this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                     if (this.expander != null) {
                        urls = resources.getStringArray(resIdFiles);
                        titles = resources.getStringArray(resIdTitles);
                        descriptions = resources.getStringArray(resIdDescriptions);
                        trackTypes = resources.getStringArray(resIdTrackTypes);
                        expander.title = currentPlaylist.title;
                        expander.baseUrl = currentPlaylist.baseUrl;
                        expander.fileName = currentPlaylist.fileName;
                        expander.items = currentPlaylist.items;
                        pl = this.expander
                        .addTracks(urls, titles, descriptions, trackTypes)
                        .build();
                     }
                  }
               }
               // A cancel during build discards the result, even a non-null one, and reports
               // CANCELLED_EXPANDING with the playlist id.
               if (expander != null && expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
               // On success AudioService is told, the static playlist is replaced and an EXPANDED
               // broadcast is sent before any save. Receivers learn of the expansion even if the
               // save then fails.
               if (pl != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(pl);
                  if (pl != null) {
                     Intent intent1 = new Intent();
                     intent1.setAction(Audio151921_PlaylistManager.PLAYLIST_BROADCAST_ACTION_EXPANDED);
                     intent1.addCategory(Intent.CATEGORY_DEFAULT);
                     Audio151921_PlaylistManager.currentPlaylist = pl;
                     intent1.putExtra(Audio151921_PlaylistManager.PLAYLIST_ID, pl.id);
                     this.broadcastManager.sendBroadcast(intent1);
                  }
                  if (saveAfterExpanding) {
                     // The save sends its own SAVED or error broadcast.
                     this.savePlaylist(pl, localPlaylistFile);
                     return;
                  }
               }
               else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
               return;
            }
            else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Save works on whatever getCurrentPlaylist holds; a null playlist or file name ends
            // as ERROR_SAVING in savePlaylist.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist pl = Audio151921_PlaylistManager.getCurrentPlaylist();
            final String localPlaylistFile = intent.getStringExtra(LOCAL_PLAYLIST_FILE);
            this.savePlaylist(pl, localPlaylistFile);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Any intent other than cancel is passed straight to IntentService, which queues it for
      // onHandleIntent.
      if (intent == null || !Audio151921_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
         return super.onStartCommand(intent, flags, startId);
      }
      // Marks all running work but a save as cancelled; the worker thread checks these flags after
      // its step returns.
      this.cancelled = true;
      if (this.loader != null && this.status != PlaylistStatus.SAVING)
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
         this.expander.cancel();
      // Requests that the service stop. The cancel intent is still passed to super below, and if
      // it reaches onHandleIntent it does nothing there.
      this.stopSelf();
      return super.onStartCommand(intent, flags, startId);
   }
}
