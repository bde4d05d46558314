/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, and
 * cancels them from the main thread. Each job records its progress with setStatus, which keeps the
 * volatile status field and a SharedPreferences copy in step, so the static readStatus helpers can
 * query it from outside this instance. Outcomes go out as local broadcasts through broadcaster, so
 * onCreate must have run first. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read. onStartCommand and onDestroy cancel running
 * work by flagging the shared worker and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio151927_PlaylistManager extends IntentService {

	/**
	 * Also used as the SharedPreferences file name for the status and, with a trailing dot,
	 * returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager";
	
	private static final String ACTION_LOAD =
			ACTION_PREFIX + ".action.LOAD";
    
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + ".action.EXPAND";
	
	private static final String ACTION_SAVE =
			ACTION_PREFIX + ".action.SAVE";
	
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + ".action.CANCEL";
	
	
	public static final String BROADCAST_PREFIX =
			ACTION_PREFIX + ".broadcast";
	
	
	/**
	 * Extra keys use a prefix other than the one for actions, so senders must use these constants
	 * rather than building keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX =
			"com.E.L.I.lab.dev3939.andapps060.PlaylistManager";
	
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * Carries a PlaylistStatus name, so a receiver can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + ".ERROR";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	
	/**
	 * The status is stored under key STATUS in a private preferences file named after
	 * ACTION_PREFIX, so any ContextWrapper in the app can read it.
	 */
	private static final String STATUS_PREF_NAME =
			ACTION_PREFIX;
	
	private static final String STATUS_PREF_KEY =
			"STATUS";
	
	
	/**
	 * Gives UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				ctx.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY))
			result = PlaylistStatus.valueOf(
					prefs.getString(
							STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * Each helper reads the persisted status once per call and tests it against its pair of
	 * states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Serves both loading and saving; savePlaylist replaces it, dropping any earlier loader.
	 */
	private volatile Playlist.PlaylistLoader worker;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and cleared nowhere here, so after a cancel every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist checks age only when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx,
				Audio151927_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Audio151927_PlaylistManager() {
		super("Audio151927_PlaylistManager");
	}
	
	/**
	 * Returns null on cancel, failure, a missing file, an I/O error or a stale file; in each of
	 * these cases except cancel, status already tells which one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		// The new loader is published in the field before loading so onStartCommand can cancel it
		// mid-load.
		worker = new Playlist.PlaylistLoader();
		if (worker == null)
			return result;
		
		try {
			// The time is taken before loading. Example: with the default limit of 86,400,000 ms,
			// a file stamped 25 hours earlier gives ageMillis 90,000,000, which is over the limit,
			// so the result is STALE. A stamp in the future gives a negative age and is STALE too.
			long nowTimestamp = System.currentTimeMillis();
			
			worker.load(this, filename);
			if (worker.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without setting a status, so the caller spots it
			// through worker.isCancelled().
			if (worker.isCancelled() || worker.hasFailed())
				return result;
			
			long ageMillis = nowTimestamp - worker.timestamp;
			if (maxAgeMillis > 0)
				if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			
			// Only this path sets FRESH, and it tells AudioService before the caller sends its
			// broadcast.
			result = worker.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist plist) {
		currentPlaylist = plist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Missing input gives ERROR_SAVING and an error broadcast carrying no playlist id.
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the loader is created, so onStartCommand and onDestroy leave an
		// ongoing write alone.
		setStatus(PlaylistStatus.SAVING);
		worker = new Playlist.PlaylistLoader(playlist);
		if (worker == null)
			return;
		
		try {
			worker.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences prefs =
				getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it stands, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path relies on this instance being set here.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole job.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default 24*60*60*1000 = 86,400,000 ms applies only when the extra is missing,
			// and it fits in an int; createLoadIntent always sends 0.
			long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns, so a cancel overwrites whatever status loading
			// had set, for example STALE, with CANCELLED_LOADING.
			if (cancelled ||
					((worker != null) && worker.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status sent here is the one loadPlaylist recorded: NOT_FOUND, STALE or
			// ERROR_LOADING.
			if (playlist==null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist oldPlaylist = getCurrentPlaylist();
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = oldPlaylist.id;
			
			// Each of the four string-array resource ids defaults to 0 when its extra is absent.
			int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs both the flag and a filename that is not empty. A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding =
					(!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expander keeps the old id and name, plus the annotation, info, creator
					// and image copied below, so the expanded playlist keeps its identity while
					// addTracks adds the resource tracks.
					expander = new Playlist.PlaylistExpander(
							oldPlaylist.id,
							oldPlaylist.name);
					if (expander != null) {
						String[] files    = res.getStringArray(filesResId);
						String[] titles   = res.getStringArray(titlesResId);
						String[] descrs   = res.getStringArray(descriptionsResId);
						String[] types    = res.getStringArray(trackTypesResId);
						
						expander.annotation = oldPlaylist.annotation;
						expander.info = oldPlaylist.info;
						expander.creator = oldPlaylist.creator;
						expander.image = oldPlaylist.image;
						
						newPlaylist = expander.addTracks(files, titles, descrs, types)
								.build();
					}
				}
			}
			// A cancel that arrives during addTracks is found only here, after the build.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after AudioService is told about the new
					// playlist.
					currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				
				// Saving follows the EXPANDED broadcast, so the status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		
		} else if (ACTION_SAVE.equals(action)) {
			// A null current playlist becomes ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing here, cancellation is handled in onStartCommand.
		}
		
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL reaches a running job at
		// once. The loader is not flagged while SAVING, so a file write can finish.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if ((worker != null) && (status != PlaylistStatus.SAVING)) {
				worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        // The superclass queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		// Work still running at teardown is cancelled the same way, and a save is again spared.
		if ((status != PlaylistStatus.SAVING) &&
				(worker != null) &&
				(worker.isLoading() || worker.isSaving()))
			worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
				expander.cancel();
		
		super.onDestroy();
	}
	
	

}
