/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the latest result in a static field shared with the rest of the app.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader with an age
 * check, EXPAND builds a new playlist from the shared one plus four string-array resources through
 * a PlaylistExpander and may then save it, and SAVE writes the shared playlist. Each step persists
 * a status name in shared preferences, which the static query helpers read, and reports its
 * outcome as a local broadcast. CANCEL is acted on in onStartCommand, before it is queued, so it
 * can reach work that is already running.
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

public class Audio151925_PlaylistManager extends IntentService {
	/**
	 * Written by a successful LOAD or EXPAND and by setSharedPlaylist; EXPAND and SAVE read it as
	 * their source, so one of those writers must run first.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the cancel checks
	 * read this copy rather than preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above zero.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		String STR_ACTION_PREFIX = Audio151925_PlaylistManager
				.getActionPrefix();
		Intent intent = new Intent(STR_ACTION_PREFIX + "action.LOAD", null,
				context, Audio151925_PlaylistManager.class);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
				playlistFilename);
		intent.putExtra(
				"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or aborted, when the file is stale or missing, or on
	 * I/O error; each case except cancel also sets a status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark the running load as
		// cancelled.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Time is taken before the read, so age is measured from when the load started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// Load cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a limit of 86400000 ms, a file stamped 1000 ms ago passes, while
				// one stamped 90000000 ms ago, or with a future stamp giving a negative age, is
				// reported as STALE.
				long playlistAge = currentTime - loader.timestamp;
				if (maxAgeMillis > 0
						&& ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent updates sharedPlaylist and sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context whether or not the service is
	 * running; it gives UNKNOWN if nothing was stored. A stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio151925_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Audio151925_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different prefix
	 * without the class number.
	 */
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.";
	}

	/**
	 * Lets other code supply the source for a later EXPAND or SAVE without a LOAD.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING; broadcastError leaves
		// out the filename only when it is null.
		if ((playlist == null) || (playlistFilename == null)
				|| "".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
			return;
		}
		// SAVING is set before the loader is replaced, so cancel requests from onStartCommand and
		// onDestroy leave this save alone.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
								playlistFilename);
				// PLAYLIST_SAVED is sent only when save returns without an IOException.
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFilename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Status is updated before any broadcast that follows, since broadcastError reads this
		// field.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the static helpers see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR carrying the current status name; filename and id are added only when non-null,
	 * so receivers must handle their absence. Callers set the status first.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS",
				status.name());
		if (playlistFilename != null) {
			broadcastIntent
					.putExtra(
							"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
							playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers read the persisted status, not the field, so they reflect the last status
	 * written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast paths use this manager; onCreate runs before any intent is delivered.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the queue empties or after stopSelf from a CANCEL; running work is cancelled
	 * through the same flags that onStartCommand uses.
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			// The expander is cancelled only while pending or running; a finished one is left as
			// it is.
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents are handled strictly one after another.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports it for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms, 24 hours; buildLoadIntent
				// sets 0, which turns the limit off.
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist = null;
				if ((playlistFilename != null)
						&& !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				// Cancellation is checked after the read returns and wins over any result, because
				// loadPlaylist returns null on cancel without setting a status.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers calling getSharedPlaylist get the new one.
						sharedPlaylist = playlist;
						broadcastIntent
								.putExtra(
										"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
										playlistFilename);
						broadcastIntent
								.putExtra(
										"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					// Reached for stale, missing or failed reads; the STATUS extra tells which,
					// for example STALE when the file is older than the limit.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS",
									status.name());
					broadcastIntent
							.putExtra(
									"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
									playlistFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if ("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setSharedPlaylist cannot change the source
				// partway through.
				final Playlist srcPlaylist = sharedPlaylist;
				String srcPlaylistId = null;
				Playlist destPlaylist = null;
				if (srcPlaylist != null) {
					srcPlaylistId = srcPlaylist.id;
					// Each of the four ids must name a string-array resource, since all four are
					// passed to getStringArray.
					final int filesResId = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String destPlaylistFilename = intent
							.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING; an empty one skips saving altogether.
					final boolean savePlaylist = (!"".equals(destPlaylistFilename))
							&& intent
									.getBooleanExtra(
											"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// A cancel that arrives before the build starts skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL can reach the expander while addTracks
							// and build are running.
							this.expander = new Playlist.PlaylistExpander(
									srcPlaylist.id, srcPlaylist.name);
							if (this.expander != null) {
								String[] fileValues = resources
										.getStringArray(filesResId);
								String[] titleValues = resources
										.getStringArray(titlesResId);
								String[] descriptionValues = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeValues = resources
										.getStringArray(trackTypesResId);
								this.expander.title = srcPlaylist.title;
								this.expander.author = srcPlaylist.author;
								this.expander.description = srcPlaylist.description;
								this.expander.imageName = srcPlaylist.imageName;
								// The four arrays are handed over together, after the source's
								// title, author, description and image name have been copied.
								destPlaylist = this.expander
										.addTracks(fileValues, titleValues,
												descriptionValues,
												trackTypeValues).build();
							}
						}
					}
					// A cancel during the build wins over a built playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylistId);
						return;
					} else if (destPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, before the shared playlist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(destPlaylist);
						if (destPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = destPlaylist;
							broadcastIntent
									.putExtra(
											"com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID",
											destPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving after the EXPANDED broadcast moves the persisted status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							this.savePlaylist(destPlaylist, destPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, srcPlaylistId);
					}
				} else {
					// With no shared playlist there is no source id, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				return;
			} else if ("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again after its own null and empty checks, or sets
				// ERROR_SAVING when those checks fail.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
				this.savePlaylist(sharedPlaylist, playlistFilename);
				return;
			} else if ("com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// CANCEL does its work in onStartCommand; by the time it reaches this queue there
				// is nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "com.E.L.I.lab.dev3939.andapps060.Audio151925.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			// cancelled is only ever set here and never reset, so it stays true for the rest of
			// this service instance.
			cancelled = true;
			// A save in progress is left to finish, matching onDestroy.
			if ((this.loader != null) && (status != PlaylistStatus.SAVING)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
