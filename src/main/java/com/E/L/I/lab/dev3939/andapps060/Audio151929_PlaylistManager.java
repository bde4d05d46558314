/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so static helpers such as isExpanding can answer from
 * any component without a service instance. The playlist produced by a successful load or expand
 * is kept in a static field, which later expand and save requests read and getLoadedPlaylist
 * exposes. A cancel request is handled in onStartCommand on the main thread, where it sets flags
 * that the worker checks after loading or expanding.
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

/**
 * Loads, expands and saves the current Playlist in a background service
 *
 */
public class Audio151929_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for their status
	 * extra, and the cancel and destroy paths read it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this class, so it stays set for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared with other components; a
	 * successful load or expand overwrites it.
	 */
	private static Playlist loadedPlaylist;
	
	// Intent actions
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Intent extras use their own prefix
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.";
	
	// Intent error and status extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Intent digest extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Resource ids of four string arrays read with getStringArray in the expand branch; when an
	 * extra is missing its id defaults to 0, so callers supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Intent control extras
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Asks the expand branch to write the expanded playlist to EXTRA_FILENAME afterwards; an empty
	 * filename turns this off.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Shared preferences
	private static final String PREFS = "com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name that getStoredStatus turns back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
	 * a filename or playlist id, and NOT_LOADED and ERROR also carry the status name.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/* Create the loader service intent */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// Explicit intent naming this class, so it starts this service directly whatever intent
		// filters exist.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio151929_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 = never treat the saved playlist as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/* Load the playlist from file */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the moment the load started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without a new status; onHandleIntent then sees
				// loader.isCancelled and reports CANCELLED_LOADING, while a failed load records
				// ERROR_LOADING.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				} else {
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
					// now, the age is over the limit and STALE is returned as null; a negative
					// age, from a timestamp later than now, is also stale, and a limit of 0 skips
					// the check.
					final long age = now - loader.timestamp;
					// Is the saved playlist stale?
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the
				// not-loaded broadcast lets receivers tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/* Get the playlist status */
	static PlaylistStatus getStoredStatus(final ContextWrapper wrapper) {
		// Reads preferences instead of the field, so it works from any ContextWrapper even when no
		// service instance exists; a stored string that is not a PlaylistStatus name makes valueOf
		// throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/* Get the action and broadcast prefix */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/* Set the current playlist */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio151929_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/* Save current playlist to file */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// SAVING is recorded before the write because cancel and onDestroy skip the loader
			// while status is SAVING, so the save is not interrupted.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(loadedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/* Set the saved playlist status preference */
	private void setStatus(final PlaylistStatus status) {
		// Updates both copies; commit writes synchronously, so getStoredStatus sees the new value
		// as soon as this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/* Broadcast an error */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_ERROR);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers run setStatus first to report why the
		// request ended.
		cancelledIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			cancelledIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			cancelledIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}
	
	/* Get the currently loaded playlist */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/* Check if playlist is expanding */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (getStoredStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/* Check if playlist is loading or expanding */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStoredStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/* Check if playlist is currently saving or expanding */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStoredStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Constructor
	public Audio151929_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio151929_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		// Runs before any request is handled, so the broadcast manager used by every reporting
		// path is ready.
		super.onCreate();
		
		// Local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop loading
		final boolean saving = (status == PlaylistStatus.SAVING);
		// While status is SAVING the loader is left alone so a save can finish; otherwise a loader
		// still loading or saving is marked CANCELLED, which loadPlaylist treats as a null result.
		if (!saving) {
			if (loader != null) {
				if ((loader.isLoading()) || (loader.isSaving())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Stop expanding
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/* Handle load, expand and save requests in the background */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to 86,400,000 ms, one day; buildLoadIntent
				// always passes 0, which turns the staleness check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Stop if cancelled
					if ((cancelled) || (loader != null && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						// Cancellation wins over a loaded result: even a playlist that was read is
						// dropped, and CANCELLED_LOADING is broadcast as an error.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// Broadcast playlist not loaded
					if (playlist == null) {
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						// Broadcast playlist loaded
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers can fetch the playlist through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the expand parameters
				final Playlist tempPlaylist = loadedPlaylist;
				Playlist expandPlaylist = null;
				String playlistId = null;
				// Expanding works on the playlist from the last successful load or expand; without
				// one it fails at once with ERROR_EXPANDING.
				if (tempPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = tempPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander keeps the current id and name, and addTracks takes the
							// arrays in order: files, titles, descriptions, track types.
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
							if (expander != null) {
								// Carry the playlist details over to the expanded playlist
								expander.description = tempPlaylist.description;
								expander.category = tempPlaylist.category;
								expander.author = tempPlaylist.author;
								expander.artwork = tempPlaylist.artwork;
								expandPlaylist = expander.addTracks(res.getStringArray(filesResId),
										res.getStringArray(titlesResId),
										res.getStringArray(descriptionsResId),
										res.getStringArray(trackTypesResId)).build();
							}
						}
					}
					// Checked after building because onStartCommand can cancel the expander from
					// the main thread while addTracks runs.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Set the loaded playlist to the expanded version
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the audio service about the expanded playlist
					AudioService.onPlaylistExpanded(expandPlaylist);

					// Broadcast playlist expanded
					if (expandPlaylist != null) {
						// AudioService has already been given the expanded playlist; the static
						// field then switches to it so later save requests write the expanded
						// version.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandPlaylist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}

					// Save the expanded playlist
					if (saveAfterExpanding) {
						// Runs after EXPANDED has been broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING with its own broadcast.
						savePlaylist(expandPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel takes effect while
		// an earlier request is still on the worker; the cancel intent still reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A loader doing a save is left running.
				if ((loader != null) && (status != PlaylistStatus.SAVING)) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
