/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the instance
 * and in private SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper without holding the service. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. A loaded or expanded playlist becomes the static current
 * playlist that a later expand or save works from. Cancel requests are caught in onStartCommand
 * before queuing, so they can reach work that is already running.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps060.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps060.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151919_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the request actions and the broadcast actions; receivers can get it through
	 * getActionPrefix to build their filters.
	 */
	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps060.Audio151919.PlaylistManager.";
	/**
	 * Extras use their own prefix, separate from the action names.
	 */
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_MANAGER_PREFS =
    		"com.E.L.I.lab.dev3939.andapps060.Audio151919.PlaylistManager";
    private static final String STATUS = "STATUS";
	/**
	 * Used only when a load intent has no max-age extra; intents built by createLoadIntent always
	 * carry 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Static so it outlives each service instance: set after a successful load or expand, or
	 * through setCurrentPlaylist, and read as the base for expanding and the source for saving.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and read or
	 * change them while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so after that every later load or expand
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast can
	 * use it.
	 */
	private LocalBroadcastManager localBroadcaster;

	public Audio151919_PlaylistManager() {
		super("Audio151919_PlaylistManager");
	}
	
	// Builds an intent that loads the given playlist file without any age
	// limit on the stored data.
	static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                        context, Audio151919_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Zero is the value loadPlaylist treats as no age limit; without this extra onHandleIntent
        // would fall back to the default max age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }

	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		// Load playlistFileName if the stored data is not older than
		// maxAgeMillis (no age limit if maxAgeMillis <= 0).
		Playlist playlist = null;
		
		// The new loader is kept in the store field so that a cancel from the main thread can mark
		// it cancelled while load runs.
		if ((store = new PlaylistLoader()) != null) {
			try {
				long loadStartMillis = System.currentTimeMillis();
				
				store.load(this, playlistFileName);
				
				if (!store.isCancelled() && !store.hasFailed()) {
					// Age of the stored data measured from the loader's timestamp to the moment
					// this load started.
					long elapsedMillis = loadStartMillis -
							store.timestamp;
					
					// For example, with maxAgeMillis 1000 and a start time of 5000, a timestamp of
					// 4500 gives 500 and is accepted; a timestamp of 3000 gives 2000 and a
					// timestamp of 6000 gives -1000, and both end as STALE.
					if (maxAgeMillis <= 0 || elapsedMillis >= 0 &&
							elapsedMillis <= maxAgeMillis) {
						
						playlist = store.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service hears about a fresh playlist before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Requested data is older or younger than maxAgeMillis.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed()) {
					// A load that was cancelled without failing sets no status here;
					// onHandleIntent detects it and records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, which the not-loaded broadcast passes on in
				// its status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null unless the data passed the age check; the reason is left in the status.
		return playlist;
	}
	
	/**
	 * Reads the status written by setStatus, returning UNKNOWN when nothing has been stored yet;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains(STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves through a new loader built from the playlist. A null playlist, a null or empty file
	 * name, or an IOException ends in ERROR_SAVING and an error broadcast; success sets SAVED and
	 * broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ((playlist != null) && (playlistFileName != null) &&
				(!"".equals(playlistFileName))) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
			
			if (store == null) {
				return;
			}
			
			try {
				store.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast the saved status:
                Intent statusIntent = new Intent();
                statusIntent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                localBroadcaster.sendBroadcast(statusIntent);
                
				// Returning here skips the error broadcast below, which every other path reaches.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Broadcast the error status:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Writing the status to preferences with a synchronous commit lets the static query methods
	 * see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// Update the status in the current instance of this class and in
		// persistent storage:
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancellation happened,
	 * so the status must be set before calling; a null file name or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent statusIntent = new Intent();
        statusIntent.setAction(BCAST_ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
		localBroadcaster.sendBroadcast(statusIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the stored status, so they reflect the last status written by any instance, even
	 * one already destroyed.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStoredStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; a loader that is still loading, or saving while the
		// status is not SAVING, is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (!(store == null)) &&
				((store.isLoading() || store.isSaving() == true))) {
    		store.state = PlaylistLoader.LoaderState.CANCELLED;
        }
		
		// The expander is cancelled only while it is pending or running.
		if ((expander != null) && ((expander.isPending() ||
				expander.isRunning() == true))) {
			expander.cancel();
		}

    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillis;
		String action;
		String playlistFileName;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so even a rejected request
				// reports loading until the error status replaces it.
				setStatus(PlaylistStatus.LOADING);
				playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; the 0 from
				// createLoadIntent turns the age check off.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				if ((playlistFileName != null) &&
						(!"".equals(playlistFileName))) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					
					// Checked after loading returns, because a cancel from the main thread can
					// mark the loader cancelled mid-load, and a cancel then outranks any playlist
					// that was read; an expander left cancelled by an earlier expand in this
					// instance also counts.
					if (cancelled || (!(store == null) && (store.isCancelled())) ||
							((!(expander == null) && (expander.isCancelled())))) {
						// The load was cancelled:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else {
						if (playlist != null) {
							// Broadcast the loaded playlist:
							
							if (playlist != null) {
			                    Intent statusIntent = new Intent();
			                    statusIntent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
			                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The loaded playlist becomes the base for later expand and save
			                    // requests.
			                    currentPlaylist = playlist;
			                    statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                    localBroadcaster.sendBroadcast(statusIntent);
							}
						}
						else {
							// Broadcast the unloaded playlist status:
			                Intent statusIntent = new Intent();
			                statusIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
			                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The status tells receivers why nothing was loaded, for example STALE
			                // when the data failed the age check or NOT_FOUND when the file was
			                // missing.
			                statusIntent.putExtra(EXTRA_STATUS, status.name());
			                statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			                localBroadcaster.sendBroadcast(statusIntent);
						}
					}
				}
				else {
					// Broadcast the error status:
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null or empty file name skips loading entirely.
					broadcastError(playlistFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the static current playlist; with none set it fails
				// with ERROR_EXPANDING and no id.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				Playlist expandedPlaylist = null;
				
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					
					// The four ids name string-array resources whose arrays go to addTracks in
					// this order: files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					boolean saveAfterExpanding = false;
					Resources res = null;
					
					// A null file name still reads the flag, because only the empty string is
					// excluded; savePlaylist then rejects the null name as ERROR_SAVING.
					if (!"".equals(expandedPlaylistFilename)) {
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
					
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						if (basePlaylist != null) {
							res = this.getResources();
	
							if (res != null) {
								// Kept in the field so onStartCommand or onDestroy can cancel it
								// while tracks are being added.
								expander =
										new PlaylistExpander(basePlaylist.id,
										basePlaylist.name);
								
								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions =
											res.getStringArray(descriptionsResId);
									trackTypes =
											res.getStringArray(trackTypesResId);
			
									// Copy the playlist details from
									// basePlaylist to the expander:
									expander.creator = basePlaylist.creator;
									expander.info = basePlaylist.info;
									expander.annotation = basePlaylist.annotation;
									expander.image = basePlaylist.image;
									
									// The result of build is the expanded playlist; a null result
									// is reported below as ERROR_EXPANDING.
									expandedPlaylist = expander.addTracks(files, titles,
											descriptions,
											trackTypes).build();
								}
							}
						}
					}
					
					// Checked after build so that a cancel during track adding outranks any
					// playlist produced.
					if ((!(expander == null) && (expander.isCancelled()))) {
						// The expansion was cancelled:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							// Update status:
							setStatus(PlaylistStatus.EXPANDED);
							
							// Broadcast the expanded playlist:
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
			                    Intent statusIntent = new Intent();
			                    statusIntent.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
			                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The expanded playlist replaces the base as current, so a later
			                    // expand or save starts from it.
			                    currentPlaylist = expandedPlaylist;
			                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                    localBroadcaster.sendBroadcast(statusIntent);
							}
							
							// Saving runs after the expanded broadcast, so receivers see the
							// expanded broadcast first and then the saved one or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedPlaylistFilename);
							}
						}
						else {
							// Broadcast the error status:
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
				else {
					// Broadcast the error status:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored first so that a cancel arriving during the save does not mark
				// the loader cancelled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent takes intents one at a
		// time and would only see it after the running work had finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (!(store == null) && (status != PlaylistStatus.SAVING)) {
	    		store.state = PlaylistLoader.LoaderState.CANCELLED;
	        }
			
			if (!(expander == null)) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued like any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
