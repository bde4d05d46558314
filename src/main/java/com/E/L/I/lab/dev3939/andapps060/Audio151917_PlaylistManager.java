/*
 * Runs playlist work as a queued intent service: it loads a playlist file, expands the current
 * playlist with tracks listed in string-array resources, or saves it to a file. Each request moves
 * a status through stages such as LOADING, EXPANDING or SAVING to an outcome. The status is kept
 * in a field and also persisted in shared preferences, so static helpers can read it from any
 * context. The loaded or expanded playlist sits in a static field shared with callers, and results
 * go out as local broadcasts. Cancel requests are handled in onStartCommand, before queueing, by
 * flagging and cancelling the live loader or expander.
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

public class Audio151917_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * 86,400,000 ms is 24 hours. It applies when a load intent has no max-age extra; a max age of
	 * zero or less turns the freshness check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_FILENAME = "com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand or
	 * through setCurrentPlaylist, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. Once set, cancelled stays set for this instance, so later queued
	 * loads and expands end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the value setStatus last stored; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio151917_PlaylistManager() {
		super("Audio151917_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, so the file is accepted at any age, because the age check only runs
	 * for positive values.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio151917_PlaylistManager.class);
		loadIntent
				.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the file loads, isn't cancelled and passes the age check.
	 * Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, or leaves the
	 * status unchanged after a plain cancellation.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader == null) {
			return null;
		}

		try {
			// Taken before the read so that age is measured from when the request started.
			long timeStarted = System.currentTimeMillis();
			// Load playlist
			this.loader.load(this, filename);
			// Return if loading was cancelled or failed
			if(this.loader.isCancelled() || this.loader.hasFailed()) {
				if(this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Check if playlist is fresh enough to use
			long fileAge = timeStarted - this.loader.timestamp;
			// Example: a start at 10,000 and a file timestamp of 4,000 give an age of 6,000, which
			// is stale under a 5,000 max age. A timestamp later than the start gives a negative
			// age, which is also treated as stale.
			if (maxAgeMillis > 0) {
				if(fileAge < 0 || fileAge > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// On success the status becomes FRESH and AudioService.onPlaylistLoaded gets the
			// playlist, before onHandleIntent sends the loaded broadcast.
			playlist = this.loader.readPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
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
	 * Reads the status persisted by setStatus, or UNKNOWN if none has been stored yet. This lets
	 * other components query progress without holding a reference to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = Enum.valueOf(PlaylistStatus.class, statusName);
		}
		return status;
	}

	/**
	 * Returns the common prefix of the action and broadcast names above, including the trailing
	 * dot.
	 */
	public static String getActionPrefix() {
		return ("com.E.L.I.lab.dev3939.andapps060.Audio151917.PlaylistManager".concat("."));
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * The error flag is cleared only after save returns. So a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean error = true;

		if (pl != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				this.loader = new Playlist.PlaylistLoader(pl);
				if(this.loader == null) {
					return;
				}

				// Save playlist
				try {
					this.loader.save(this, filename);
					error = false;
					// SAVED is stored before the broadcast, so a receiver that reads the persisted
					// status sees the outcome.
					setStatus(PlaylistStatus.SAVED);
					Intent data = new Intent();
					data.setAction(BROADCAST_PLAYLIST_SAVED);
					data.addCategory("android.intent.category.DEFAULT");
					data.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so static readers such as readStatus see the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences saveStatus = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (saveStatus != null) {
			SharedPreferences.Editor editor = saveStatus.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status name, so callers set the failure status first. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent data = new Intent();
		data.setAction(BROADCAST_ERROR);
		data.addCategory("android.intent.category.DEFAULT");
		data.putExtra(EXTRA_STATUS, this.status.name());
		if(fileName != null) {
			data.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(data);
	}

	static Playlist getCurrentPlaylist() {
		return Audio151917_PlaylistManager.currentPlaylist;
	}

	/**
	 * These static checks read the persisted status, so they reflect the last value any instance
	 * stored, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING? true: false);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status != PlaylistStatus.LOADING) {
			if(status != PlaylistStatus.EXPANDING) {
				return false;
			}
		}
		return true;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status != PlaylistStatus.SAVING) {
			if(status != PlaylistStatus.EXPANDING) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this manager, and onCreate runs before any
		// intent is handled.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled, except while the status is
		// SAVING, so a save in progress is left to finish. The expander is cancelled if it is
		// running or pending.
		if(this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(this.expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the IntentService worker thread, one queued intent at a time; a null intent is
		// ignored.
		if(intent == null) {
			return;
		}

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check, so isLoadingOrExpanding reports true
			// for the whole request.
			this.setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// buildLoadIntent always sends 0 here; only intents without the extra get the 24-hour
			// default.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if(filename != null && !"".equals(filename)) {
				// Initialize playlist from a file
				playlist = loadPlaylistFile(filename, maxAgeMillis);
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// Checked after the read, so a cancel that arrives during loading wins over any
			// result.
			if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// The playlist becomes the shared current playlist only on success, and the broadcast
			// carries both the filename and the playlist id.
			if (playlist != null) {
				if(playlist != null) {
					Intent data = new Intent();
					data.setAction(BROADCAST_PLAYLIST_LOADED);
					data.addCategory("android.intent.category.DEFAULT");
					Audio151917_PlaylistManager.currentPlaylist = playlist;
					data.putExtra(EXTRA_FILENAME, filename);
					data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(data);
				}
			}
			else {
				// The status tells receivers why loading failed, for example STALE, NOT_FOUND or
				// ERROR_LOADING as set in loadPlaylistFile.
				Intent data = new Intent();
				data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				data.addCategory("android.intent.category.DEFAULT");
				data.putExtra(EXTRA_STATUS, this.status.name());
				data.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(data);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Expansion builds a new playlist from the current one's id, name and metadata, plus
			// the tracks named in four string-array resources.
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Load from current playlist
			Playlist currentPlaylist = Audio151917_PlaylistManager.currentPlaylist;
			if(currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String currentPlaylistId = currentPlaylist.id;
			// All four resource ids must be supplied. 0 is not a valid resource id, so
			// getStringArray would throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Save playlist after expanding flag
			String filename = intent.getStringExtra(Audio151917_PlaylistManager.EXTRA_FILENAME);
			boolean saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A null filename passes this test, since only the empty string is rejected.
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) && saveFile) {
				saveFile = true;
			} else {
				saveFile = false;
			}

			// A cancel received before this point ends the request before anything is built.
			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			else if(currentPlaylist != null) {
				Resources res = getResources();
				if(res != null) {
					this.expander = new Playlist.PlaylistExpander(currentPlaylistId,
							currentPlaylist.name);
					if(this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						this.expander.description = currentPlaylist.description;
						this.expander.genre = currentPlaylist.genre;
						this.expander.artwork = currentPlaylist.artwork;
						this.expander.language = currentPlaylist.language;

						playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if(this.expander != null) {
				// A cancel that arrives while tracks are being added discards the playlist just
				// built.
				if(this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
					return;
				}
			}

			if(playlist != null) {
				// EXPANDED is stored before the optional save, which then moves the status on to
				// SAVED or ERROR_SAVING.
				this.setStatus(PlaylistStatus.EXPANDED);
				// The listener, the broadcast and the shared field all get the newly built
				// playlist.
				AudioService.onPlaylistExpanded(playlist);
				if(playlist != null) {
					Intent data = new Intent();
					data.setAction(BROADCAST_PLAYLIST_EXPANDED);
					data.addCategory("android.intent.category.DEFAULT");
					Audio151917_PlaylistManager.currentPlaylist = playlist;
					data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(data);
				}
				if (saveFile) {
					this.savePlaylist(playlist, filename);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, currentPlaylistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			// Saves whatever the static field holds. If nothing has been loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			// Save current playlist
			Playlist playlist = Audio151917_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// The cancel work was already done in onStartCommand when this intent arrived.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while an earlier request is still running on the worker thread.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// The loader is left alone while saving, as in onDestroy.
				if (loader != null && this.status != PlaylistStatus.SAVING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent is still passed to super here and queued, and onHandleIntent then
		// returns without doing anything for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
