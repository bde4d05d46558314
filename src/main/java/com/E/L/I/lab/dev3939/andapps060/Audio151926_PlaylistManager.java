/*
 * Loads, expands and saves a single playlist on a background worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action, while ACTION_CANCEL is caught earlier in onStartCommand on the main thread so it can
 * stop a loader or expander that is already running. The playlist from a successful load or
 * expansion lives in the static currentPlaylist, which EXPAND and SAVE read, so those actions need
 * an earlier successful load or a setCurrentPlaylist call. Every setStatus call also writes the
 * status name to shared preferences, where readStatus and the is* helpers read it.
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

public class Audio151926_PlaylistManager extends IntentService {
	/**
	 * Shared by all action and broadcast names; the extras use EXTRA_PREFIX, which has a different
	 * base string.
	 */
	private static final String ACTION_PREFIX						= "com.E.L.I.lab.dev3939.andapps060.Audio151926.PlaylistManager.";
	
	public static final String ACTION_LOAD							= ACTION_PREFIX+"action.LOAD",
															   ACTION_EXPAND						= ACTION_PREFIX+"action.EXPAND",
															   ACTION_SAVE							= ACTION_PREFIX+"action.SAVE",
															   ACTION_CANCEL						= ACTION_PREFIX+"action.CANCEL",
															   
															   BROADCAST_ACTION_PLAYLIST_LOADED		= ACTION_PREFIX+"broadcast.PLAYLIST_LOADED",
															   BROADCAST_ACTION_PLAYLIST_NOT_LOADED	= ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
															   BROADCAST_ACTION_PLAYLIST_EXPANDED	= ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED",
															   BROADCAST_ACTION_PLAYLIST_SAVED		= ACTION_PREFIX+"broadcast.PLAYLIST_SAVED",
															   BROADCAST_ACTION_ERROR				= ACTION_PREFIX+"broadcast.ERROR",
													   
															   EXTRA_PREFIX							= "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.",
															   EXTRA_FILENAME						= EXTRA_PREFIX+"FILENAME",
															   EXTRA_STATUS							= EXTRA_PREFIX+"STATUS",
															   EXTRA_FILES_RES_ID					= EXTRA_PREFIX+"FILES_RES_ID",
															   EXTRA_TITLES_RES_ID					= EXTRA_PREFIX+"TITLES_RES_ID",
															   EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
															   EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX+"TRACK_TYPES_RES_ID",
															   EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",
															   EXTRA_PLAYLIST_ID					= EXTRA_PREFIX+"PLAYLIST_ID",
															   EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	
	/**
	 * Name of the shared preferences file; under the key STATUS it holds the enum name written by
	 * setStatus.
	 */
	private static final String STATUS_PREFS						= "com.E.L.I.lab.dev3939.andapps060.Audio151926.PlaylistManager",
															   STATUS								= "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; a later instance handling EXPAND or SAVE finds it here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later load and expansion in this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate () {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// The loader is cancelled by setting its state directly, but not while status is SAVING,
		// so a save already under way runs to the end.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {playlistExpander.cancel();}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches the running job at
		// once instead of waiting behind it; the cancel intent is still queued, and onHandleIntent
		// ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if ((playlistLoader != null) && (status != PlaylistStatus.SAVING)) {playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
			if (playlistExpander != null) {playlistExpander.cancel();}
			// Without a start id this stops the service even with intents still queued; onDestroy
			// then repeats the cancellation checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio151926_PlaylistManager () {
		// IntentService uses this name for its worker thread.
		super(Audio151926_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {return;}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A missing or empty filename fails at once with ERROR_LOADING; a max age of 0 or
			// less, as createLoadIntent passes, disables the age check in loadPlaylist.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after loadPlaylist returns because a cancel can arrive while it runs; a
			// cancelled expander left over from an earlier EXPAND in this instance also ends the
			// load here.
			if ((cancelled) || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is replaced only on success, so a failed or stale load keeps
					// the previous playlist.
					currentPlaylist = playlist;
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					localBroadcastManager.sendBroadcast(broadcast);
				}
				
				return;
			}
			
			// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS carries the
			// reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
			final Intent broadcast = new Intent();
			
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(broadcast);
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local so the whole expansion works on one playlist even if
			// setCurrentPlaylist is called meanwhile.
			final Playlist originalPlaylist = currentPlaylist;
			
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String originalPlaylistId = originalPlaylist.id;
			
			// Each id names a string array resource read below; a missing extra reads as 0.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			Playlist expandedPlaylist;
			
			boolean saveAfterExpanding = false;
			// A null filename also passes this test, so the flag is still read; savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if ( ! "".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before addTracks runs so onStartCommand and onDestroy
					// can cancel it mid-build; it starts with the original playlist's id and name.
					if ((playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name)) != null) {
						final String[] filenames = resources.getStringArray(filesResourceId),
									   titles = resources.getStringArray(titlesResourceId),
									   descriptions = resources.getStringArray(descriptionsResourceId),
									   trackTypesStr = resources.getStringArray(trackTypesResourceId);
						
						// Title, author, description and cover art are copied from the original
						// onto the expander before the tracks are added.
						playlistExpander.title = originalPlaylist.title;
						playlistExpander.author = originalPlaylist.author;
						
						playlistExpander.description = originalPlaylist.description;
						playlistExpander.coverArt = originalPlaylist.coverArt;
						
						expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypesStr).build();
					}
				}
			}
			
			// A cancel during addTracks or build is caught here, before the result is used.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			
			// The expanded playlist is passed here, not the one as it was before expanding.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null) {
				final Intent broadcast = new Intent();
				
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The expanded playlist replaces the original, so a later SAVE writes the expanded
				// one.
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				
				localBroadcastManager.sendBroadcast(broadcast);
			}
			
			// Saves to the filename from this EXPAND intent; on success a SAVED broadcast follows
			// the EXPANDED one.
			if (saveAfterExpanding) {savePlaylist(expandedPlaylist, filename);}
			
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			// SAVING is set first so a cancel arriving during the save leaves the loader alone in
			// onStartCommand and onDestroy.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
		}
		
		// Already acted on in onStartCommand, so nothing is left to do here.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the data is
	 * fresh enough; otherwise it returns null, with status set to ERROR_LOADING, STALE or
	 * NOT_FOUND, or, on a cancel, left as LOADING for the caller to replace. Example: started
	 * 1,000,000 and timestamp 900,000 give an age of 100,000, inside the one-day default of
	 * 86,400,000, so the status becomes FRESH.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Kept in the field so a cancel from onStartCommand or onDestroy can reach it during the
		// load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {return null;}
		
		try {
				// Taken before the load so the age is measured from when loading began.
				final long started = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {return null;}
				if (playlistLoader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING); return null;}
				
				// A timestamp in the future gives a negative age, which is treated as stale,
				// the same as too old.
				final long age = (started - playlistLoader.timestamp);
				if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise it writes through a new loader that wraps the playlist.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		// Set again here because the EXPAND path calls this method without going through
		// ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field; because status is already SAVING, cancel requests skip this
		// loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {return;}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcast = new Intent();
			
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory status, then persists its name; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs == null) {return;}
		
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {return;}
		
		editor.putString(STATUS, newStatus.name());
		editor.commit();
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancel occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		final Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix () {return ACTION_PREFIX;}
	
	static Intent createLoadIntent (Context context, String filename) {
		// A max age of 0 turns off the staleness check, so a saved playlist loads whatever its
		// timestamp.
		return new Intent(ACTION_LOAD, null, context, Audio151926_PlaylistManager.class)
							.putExtra(EXTRA_FILENAME, filename)
							.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	static PlaylistStatus readStatus (ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		// A missing key gives UNKNOWN; otherwise the name written by setStatus is turned back into
		// its enum constant.
		return ((prefs == null) || ! prefs.contains(STATUS) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())));
	}
	
	/**
	 * These helpers read the persisted status, not the field, so other components can call them
	 * whether or not this service is running.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Plain static accessors with no locking; setCurrentPlaylist also changes what a later EXPAND
	 * or SAVE works on.
	 */
	static Playlist getCurrentPlaylist () {return currentPlaylist;}
	static void setCurrentPlaylist (Playlist playlist) {currentPlaylist = playlist;}
}
