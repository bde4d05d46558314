/*
 * Shows one audio playlist in a RecyclerView, sends playback commands to a bound AudioService and
 * per-track caching requests to a bound AudioCacheService, and offers per-track actions for track
 * info, sharing and setting a track as ringtone, notification or alarm sound. onCreate builds the
 * playlist in one of two ways. It builds it directly from resource arrays, or it asks
 * Audio151928_PlaylistManager to load the saved file or expand it; the manager's reply arrives as
 * a local broadcast, and PlaylistManagerReceiver then hands the new playlist to the service.
 * onStart binds both services and registers three receivers, and onStop undoes all of this.
 * Control taps become intents to AudioService, and its state broadcasts drive the seek bar, labels
 * and play/pause buttons. Shuffle and repeat modes are written to and read back from one
 * SharedPreferences file.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both listeners of PlaylistAdapter,
 * which receives this activity three times in its constructor in refreshPlaylistView.
 */
public class Audio151928 extends AndromoActivity
         implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Preference keys that hold the enum name() of the shuffle and repeat modes, so getShuffleMode
	 * and getRepeatMode can turn the stored text back into the enum with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Context menu group ids. Each item gets one of these as its group and the track position as
	 * its item id, so onContextItemSelected switches on the group and reads the track index back
	 * from getItemId.
	 */
	private static final int menu_group_ringtone = 1;
	private static final int menu_group_notification = 2;
	private static final int menu_group_alarm = 3;
	private static final int menu_group_sharing = 4;
	private static final int menu_group_show_track_info = 6;
	private static final int menu_group_play_after_cache = 11;
	private static final int menu_group_cache = 12;
	private static final int menu_group_cancel_download = 13;
	private static final int menu_group_play = 14;
	private static final int menu_group_play_cached = 15;
	private static final int menu_group_pause = 16;
	private static final int menu_group_stop = 17;
	private static final int menu_group_reset_progress = 18;
	private static final int menu_group_uncache = 19;

	/**
	 * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog: one id for the finished info dialog and one for the progress dialog shown
	 * while the info is fetched.
	 */
	private static final int dialog_track_info = 2;
	private static final int dialog_get_track_info = 3;

	/**
	 * File name that the playlist manager uses in load, save and expand requests. The expiry
	 * evaluates to 86,400,000 ms and is passed as the maximum age of a saved playlist when
	 * loading.
	 */
	private static final String PLAYLIST_FILENAME = "Audio151928_playlist.json";
	private static final long PLAYLIST_EXPIRY_MILLISECS = (24 * 60 * 60 * 1000); // 1 day

	/**
	 * These three values serve both as request codes for requestPermissions and as the type stored
	 * in pendingPermissionType; onRequestPermissionsResult maps them back to RingtoneManager
	 * types. 50 is the request code for the system write-settings screen and returns through
	 * onActivityResult.
	 */
	private static final int storage_permission_ringtone = 1;
	private static final int storage_permission_notification = 2;
	private static final int storage_permission_alarm = 3;
	private static final int request_permission_write_settings = 50;

	/**
	 * Static, so every instance returns the same value from isToolbarEnabled.
	 */
	private static boolean defaultEnabled = true;

	private static ParentChecker parentChecker = new ParentChecker();

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getDefaultNameId.
	 */
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * The ringtone action and track waiting on a permission grant. -1 means nothing is pending.
	 * Both are set before any permission prompt and cleared once the grant, denial or cancel
	 * arrives.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private StreamType playerType = StreamType.STREAM;
	private Toast toast = null;

	/**
	 * Starting tint values; applyThemeColors replaces them from the toolbar theme or from the
	 * color it is given, and the icon updaters read them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;
	private Playlist playlist;

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
	 * is called, so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean blinkVisible = false;

	// Toggles the current time label on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Each tick first applies the current flag and then inverts it, so successive
				// ticks alternate. The flag starts false, so the first tick hides the label.
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the main
	 * thread. Background callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once per second while it plays. Each run updates the seek bar and time
	 * label and posts itself again after 1000 ms only if isPlaying() is still true, so the loop
	 * ends by itself on pause or stop. refreshControls starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service reports no position; the time label then shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Started when the cache service connects and cancelled in onStop, so no stale task runs after
	 * the activity stops.
	 */
	private PlaybackSyncTask loadTask;

	private int rotation = -1;

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means none. It
	 * is used by onServiceConnected or by refreshPlaylistView, whichever first finds both the
	 * service and the playlist present, and is then reset.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * trackInfoView is the inflated body of the info dialog. It is kept so that onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * pendingItem is the item whose info is being fetched and is non-null while the progress
	 * dialog is up. metadataTask is the running fetch, kept so it can be cancelled. lastBadHtml is
	 * compared in isNewTrackInfoHtml. A uri equal to it skips the remote fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	volatile String lastBadHtml;
	int trackInfoScrollY;

	/**
	 * The text shown in the info dialog's sections. It is saved in onSaveInstanceState and
	 * restored in onCreate, so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Decides whether the playlist comes from the playlist manager, through load or expand, or is
	 * built directly. It also decides whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private TrackInfoTask infoTask;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * needRefreshAction keeps or removes the refresh menu item. progressWhenReady records a
	 * spinner request made before the menu existed, so onCreateOptionsMenu can show the spinner
	 * later.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio151928_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lowercases the type name and appends the suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return defaultEnabled;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames;
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Builds share text for one item. It joins the non-empty artist, album and year in that order
	 * inside parentheses after the title; for example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". Remote items get a space and their uri appended. Without a
	 * title, the uri alone is used, and a null item leaves the text empty. The text is always
	 * passed through the listening_to format string, even when it is empty.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String desc = "";

		if(item != null)
		{
			String title = item.title;

			if((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if(hasArtist || hasAlbum || hasYear)
				{
					desc = title + " (";

					if(hasArtist)
					{
						desc += artist;

						if(hasAlbum)
						{
							desc += ", ";
							desc += album;
						}
						if(hasYear)
						{
							desc += ", ";
							desc += year;
						}
					}
					else if(hasAlbum)
					{
						desc += album;

						if(hasYear)
						{
							desc += ", ";
							desc += year;
						}
					}
					else if(hasYear)
						desc += year;

					desc += ")";
				}
				else
					desc = title;

				if(item.isRemote())
				{
					if(desc.length() > 0)
						desc += " ";

					desc += item.uri;
				}
			}
			else
			{
				String filename = item.uri;

				if((filename != null) && (filename.length() > 0))
					desc = item.uri;
			}
		}

		return getString(R.string.listening_to, desc);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Called on return from the system write-settings screen. If the permission is now granted
		// and both pending values are set, it moves on to the storage-permission step for the same
		// action and track. Otherwise it clears the pending request.
		switch(requestCode)
		{
			case request_permission_write_settings:

				if(canWriteSettings())
				{
					if(pendingPermissionType != -1)
					{
						if(pendingPermissionTrack != -1)
							requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		int id;

		if(v != null)
		{
			id = v.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Gives this activity's playlist to the service before starting it, so the
					// play intent's track index refers to this list. The index falls back to 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if(playlist != null)
						trackIndex = playlist.getCurrentIndex();

					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio151928");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is playing this playlist, the service changes the track itself.
				// Otherwise only the local cursor moves and the list is redrawn to show the new
				// selection without starting playback.
				if(isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The current mode is read back from preferences, not from the playlist, so the
				// toggle always flips the mode stored in preferences.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position >= 0)
		{
			playTrackAt(position);

			String event = getEventName();
			String activity = getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio151928");
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Builds the context menu for one row. The track position becomes each item's id, so
		// onContextItemSelected can recover it. The info item appears only when the playlist
		// returns an item, and the ringtone item only on devices with telephony.
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);

				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(menu_group_show_track_info, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if(ringtoneEnabled && hasTelephony())
					menu.add(menu_group_ringtone, position, 0, R.string.audio_context_menu_ringtone);

				if(notificationEnabled)
					menu.add(menu_group_notification, position, 0, R.string.audio_context_menu_notification_sound);

				if(alarmEnabled)
					menu.add(menu_group_alarm, position, 0, R.string.audio_context_menu_alarm_sound);

				if(shareEnabled)
					menu.add(menu_group_sharing, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int trackIndex;
		AudioItem item;

		// An item id of -1 is not a track position, so such items go straight to the base class.
		trackIndex = menuItem.getItemId();

		if(trackIndex != -1)
		{
			switch(menuItem.getGroupId())
			{
				case menu_group_show_track_info:
					if(playlist != null)
					{
						item = playlist.getItem(trackIndex);

						if(item != null)
						{
							item.type.isLiveStream();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to choose which fetch to start.
							pendingItem = item;
							showDialog(dialog_get_track_info);
						}
					}
					break;

				// Queues a download only for downloadable, non-live items. It calls the bound
				// cache service directly when connected, otherwise it starts the service with a
				// DOWNLOAD intent that has AUTOPLAY false.
				case menu_group_cache:

					if(playlist != null)
					{
						item = playlist.getItem(trackIndex);

						if((item != null) && item.isDownloadable() && !item.type.isLiveStream())
						{
							if(audioCacheService != null)
								audioCacheService.requestDownload(item.uri);
							else
							{
								Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Downloads the track and then plays it. The PLAY intent for AudioService is
				// wrapped in a PendingIntent together with a PendingIntent for the playlist
				// manager's load, so the cache service can start playback of this playlist after
				// the download.
				case menu_group_play_after_cache:

					if(playlist != null)
					{
						item = playlist.getItem(trackIndex);

						if((item != null) && item.isDownloadable() && !item.type.isLiveStream())
						{
							Intent playIntent;

							// Each PendingIntent gets its own IdGenerator request code. With flags
							// 0, getService returns an existing matching PendingIntent unchanged,
							// so a reused code could deliver an earlier set of extras.
							int requestCode = IdGenerator.next();
							Playlist playlist2 = playlist;
							String title = item.title;
							playIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

							if(playlist2 != null)
								playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID", playlist2.id);

							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX", Audio151928_PlaylistManager.getPrefix());

							if((title != null) && !title.isEmpty())
								playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", title);

							Intent loadIntent = Audio151928_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if(playbackIntent != null)
							{
								if(audioCacheService != null)
									audioCacheService.startDownload(item.uri, false, true, playbackIntent);
								else
								{
									Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT", playbackIntent);
									startService(cacheIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							String eventName = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio151928");
						}
					}

					break;

				case menu_group_play:
				case menu_group_play_cached:

					playTrackAt(trackIndex);

					String playEventName = getEventName();
					String playActivityTitle = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio151928");
					break;

				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track; otherwise the menu tap does nothing. Auto-start is
				// turned off first.
				case menu_group_pause:

					if((audioService != null) && (playlist != null))
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}

					break;

				case menu_group_stop:

					if((audioService != null) && (playlist != null))
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}

					break;

				case menu_group_uncache:

					if(playlist != null)
					{
						item = playlist.getItem(trackIndex);

						if(item != null)
						{
							if(audioCacheService != null)
								audioCacheService.deleteCachedFile(item.uri);
							else
							{
								Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				case menu_group_cancel_download:

					if((playlist != null) && (audioCacheService != null))
					{
						item = playlist.getItem(trackIndex);

						if(item != null)
							audioCacheService.cancelDownload(item.uri);
					}

					break;

				// For the current track of the playing playlist, this seeks the player to 0 and
				// zeroes the cached progress. For any other track, only the cached progress is
				// zeroed, which needs the cache service. The list redraws only when something
				// changed.
				case menu_group_reset_progress:

					int resetIndex = trackIndex;
					boolean changed = false;

					if((audioService != null) && (playlist != null))
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(resetIndex))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if(audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(resetIndex), 0);

							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(resetIndex), 0);
							changed = true;
						}
					}

					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}

					break;

				// Setting a sound is two steps. From Android M on, WRITE_SETTINGS must be granted
				// before the storage permission is asked for. requestWriteSettingsThenSet and
				// onActivityResult handle the first step, and requestStoragePermissionThenSet
				// handles the second.
				case menu_group_ringtone:
					if(ringtoneEnabled)
					{
						if(canWriteSettings())
							requestStoragePermissionThenSet(storage_permission_ringtone, trackIndex);
						else
							requestWriteSettingsThenSet(storage_permission_ringtone, trackIndex);
					}

					break;

				case menu_group_notification:
					if(notificationEnabled)
					{
						if(canWriteSettings())
							requestStoragePermissionThenSet(storage_permission_notification, trackIndex);
						else
							requestWriteSettingsThenSet(storage_permission_notification, trackIndex);
					}

					break;

				case menu_group_alarm:
					if(alarmEnabled)
					{
						if(canWriteSettings())
							requestStoragePermissionThenSet(storage_permission_alarm, trackIndex);
						else
							requestWriteSettingsThenSet(storage_permission_alarm, trackIndex);
					}

					break;

				// Shares a plain-text description of the chosen track through ACTION_SEND. The
				// fallback to the app name runs when the built text is empty. A missing playlist
				// or item only shows a toast.
				case menu_group_sharing:
					if(shareEnabled)
					{
						String track;
						int promptId;

						Intent shareIntent = null;

						if(playlist != null)
						{
							item = playlist.getItem(trackIndex);

							if(item != null)
							{
								track = buildTrackDescription(item);

								if(track.length() == 0)
									track = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");

								shareIntent.putExtra(Intent.EXTRA_TEXT, track);
							}
							else
							{
								promptId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, promptId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							promptId = R.string.error_no_playlist;
							Toast.makeText(this, promptId, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}

					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			// Any group handled above reports the item as consumed, even when its checks led to no
			// action.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The order of steps matters here. The controls are inflated from the stub before their
	 * buttons are looked up. The recycler is set up before any path that calls
	 * refreshPlaylistView. Saved state is restored before the playlist is chosen, because a
	 * restored info dialog changes the load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio151928_activity_title);

		// Replaces the stub with the music_controls layout. Passing NO_ID as the inflated id
		// leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseVisibility swaps their
		// visibility; the other buttons only need a listener.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
			accentColor = AppInfo.getDefaultNameId(this);

		// This local shadows the field. It is also set when a fetch was still in progress, that is
		// when pendingItem was restored, so that the load below passes 0 instead of one day as the
		// maximum age.
		boolean showingTrackInfo = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			Parcelable p = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingItem = (AudioItem)p;

			if(pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
				setTrackTitleText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved
		// file; the manager replies with LOADED, or with NOT_LOADED, which starts an expand. A
		// fixed playlist is built here directly from the resource arrays and shown at once.
		if(!Audio151928_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151928_track_types, R.array.Audio151928_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = PLAYLIST_EXPIRY_MILLISECS;

				if(showingTrackInfo)
					maxAge = 0L;

				startPlaylistLoad(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio151928/playlist_618747_57219_151928";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio151928_track_files, R.array.Audio151928_track_titles, R.array.Audio151928_track_descriptions, R.array.Audio151928_track_types);
				// The mode values come from preferences, so a rebuilt playlist keeps the user's
				// last shuffle and repeat choice.
				loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio151928_track_types, R.array.Audio151928_track_files);
				playlistExpandable = needRefreshAction;
			}

			if(Audio151928_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();

		// -1 tells applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The Activity creates each managed dialog once and caches it until removeDialog;
	 * onPrepareDialog then runs on every show. OK and cancel both clear showingTrackInfo, so a
	 * closed dialog is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		LayoutInflater inflater;

		switch(dialogId)
		{
			case dialog_track_info:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case dialog_get_track_info:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and discards the cached dialog.
				// This happens only while a fetch task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(dialog_get_track_info);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	/**
	 * Shows share as an always-visible action or removes it, according to shareInMenu. It keeps a
	 * reference to the refresh item for the spinner helpers. If a spinner was requested before the
	 * menu existed, it shows that spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressWhenReady)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Service unbinding happens in onStop; here the info fetch is cancelled and the references are
	 * dropped.
	 */
	@Override
	protected void onDestroy()
	{
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options items. Both shuffle choices are also passed on to the base class, because handled is
	 * set false after them. Repeat choices count as handled only when a playlist exists. Any item
	 * not handled here goes to super, and the method returns true if super handles it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id;
		String subtitle;
		boolean handled = true;

		id = item.getItemId();

		switch(id)
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.stop:

				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				// Saves the list scroll position before the playlist is rebuilt, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackPosition();
				expandPlaylist();

				String event = getEventName();
				String activity = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio151928");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;

			case R.id.share:

				// Prefers the service's now-playing text when it is prepared, skipping the
				// no_track placeholder, and appends the uri of a remote current item. Otherwise it
				// uses the local current item, and as a last resort the app name.
				String track = "";
				if((audioService != null) && audioService.isPrepared())
				{
					subtitle = audioService.getNowPlayingText();

					if((subtitle != null) && (subtitle.length() > 0) && !subtitle.equals(getString(R.string.no_track)))
						track = getString(R.string.listening_to, subtitle);

					AudioItem currentItem = audioService.getCurrentItem();

					if((currentItem != null) && currentItem.isRemote())
					{
						if(track.length() > 0)
							track += " ";

						track += currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					track = buildTrackDescription(playlist.getCurrentItem());
				}

				if(track.length() == 0)
					track = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(shareIntent);

				break;

			default:
				handled = false;
				break;
		}

		if(!handled)
			if(super.onOptionsItemSelected(item))
				return true;

		return handled;
	}

	/**
	 * Stores the first fully visible row and the current track whenever the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown. Every section with an empty value has its
	 * heading, divider and text hidden. The description branch posts the scroll restore, so it
	 * runs after the new text has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId)
		{
			case dialog_track_info:

				final ScrollView scrollView;
				View divider;
				View heading;
				TextView textView;

				if(showingTrackInfo && (trackInfoView != null))
				{
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(textView != null)
					{
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(divider != null)
							divider.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(divider != null)
							divider.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(divider != null)
							divider.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(divider != null)
							divider.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(divider != null)
							divider.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(divider != null)
							divider.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(divider != null)
							divider.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(divider != null)
							divider.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);

						if(divider != null)
							divider.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);

						if(divider != null)
							divider.setVisibility(View.GONE);

						if(textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case dialog_get_track_info:

				if(pendingItem != null)
				{
					// Live streams are fetched remotely unless their uri matches lastBadHtml, in
					// which case empty metadata is shown at once. Other tracks are read from an
					// asset file descriptor, or downloaded by uri.
					if(pendingItem.type.isLiveStream())
					{
						boolean showTrackInfo = isNewTrackInfoHtml(pendingItem.uri);

						if(showTrackInfo)
						{
							final AudioItem pending = pendingItem;
							RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener()
							{
								@Override
								public void onMetadataResult(StreamMetadata result)
								{
									showTrackInfo(pending, result);
								}

								@Override
								public void onPathResult(String path, int errCode)
								{
								}
							};

							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							metadataTask = remoteTask;
							remoteTask.execute(pendingItem.uri);
						}
						else
							showTrackInfo(pendingItem, StreamMetadata.empty());
					}
					else
					{
						final AudioItem pending = pendingItem;
						MetadataListener callback = new MetadataListener()
						{
							public void onTrackInfo(TrackMetadata result)
							{
								metadataTask = null;
								pendingItem = null;
								removeDialog(dialog_get_track_info);

								trackInfoTitle = pending.title;
								trackInfoArtist = (result != null) ? result.artist : "";
								trackInfoAlbum = (result != null) ? result.album : "";
								trackInfoYear = (result != null) ? result.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = pending.description;

								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(dialog_track_info);
								Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
							}
						};

						if(pendingItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							metadataTask = assetInfoTask;

							try
							{
								String filename;
								filename = pendingItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								// An asset path is prefixed with the playlist folder when there is
								// one; for example, folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								if((folder != null) && (!"".equals(folder)))
									filename = folder + "/" + filename;

								assetInfoTask.execute(getAssets().openFd(filename));
							}
							catch(IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								// The removal is posted instead of run directly, so it happens on
								// a later main-thread turn, after this preparation has returned.
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(dialog_get_track_info);
										}
									});
								}
							}
						}
						else
						{
							DownloadInfoTask downloadTask = new DownloadInfoTask(callback);
							metadataTask = downloadTask;
							downloadTask.execute(pendingItem.uri);
						}
					}
				}
				else
				{
					// With no pending item, nothing can be fetched, so the progress dialog is
					// removed on a later turn and the case is logged.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(dialog_get_track_info);
							}
						});
					}

					String eventCategory = "Audio";
					Analytics.trackEvent(eventCategory, "Show Track Info", "Error (AudioItem null)");
				}

				break;
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences. Any repeat mode not
	 * listed falls back to the OFF entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleItem != null)
		{
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

			if(shuffleSubmenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				int selectedId;

				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					selectedId = R.id.shuffle_mode_off;
				else
					selectedId = R.id.shuffle_mode_on;

				MenuItem selectedItem = shuffleSubmenu.findItem(selectedId);

				if(selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId;

				switch(repeatMode)
				{
					case OFF:
					default:
						selectedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subItem = subMenu.findItem(selectedId);

				if(subItem != null)
					subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the storage_permission_* type, mapped here to a RingtoneManager type.
	 * The track comes from pendingPermissionTrack, which must have been set before the request.
	 * The pending values are cleared after every result, including results for other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case storage_permission_ringtone:

				if(grantResults.length > 0)
				{
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case storage_permission_notification:

				if(grantResults.length > 0)
				{
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case storage_permission_alarm:

				if(grantResults.length > 0)
				{
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * When the activity returns from being stopped, an expandable playlist is refreshed according
	 * to the manager's status: re-expanded if it was expanded, or reloaded with the normal one-day
	 * maximum age if it was saved.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio151928_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				startPlaylistLoad(PLAYLIST_EXPIRY_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads. The dialog's scroll offset is read from the live view
	 * only while the dialog is showing. Otherwise no offset is written, and onCreate's default of
	 * 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the stream type, binds both services with BIND_AUTO_CREATE, and registers the service,
	 * ringtone and playlist receivers with the local broadcast manager. Each step is guarded by a
	 * flag or a null check that onStop resets, so each start adds each binding and receiver once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getStreamType(this);

		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent bindAudioServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null, this, AudioService.class);
			bindAudioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

			bindService(bindAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound)
			bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if(serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null)
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs before the service connects, so the controls first show the disabled placeholder
		// state until onServiceConnected refreshes them.
		refreshControls();
	}

	/**
	 * A busy manager is not asked to save again. The sync task is cancelled, the services are
	 * unbound, and the receivers are unregistered and nulled so onStart can register them again.
	 * The cached title and seek bar views are dropped, so they are looked up again next time.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio151928_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();

		// Blinking restarts in onServiceConnected after the next bind when still paused.
		stopBlinking();
	}

	/**
	 * A toolbarColor of -1 leaves the controls' background unchanged. The text color tints the
	 * controls, and -1 makes applyThemeColors derive the tint from the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * activeColor comes from the argument, or, when that is -1, from the toolbar theme's text
	 * color. inactiveColor is derived from the theme and activeColor, and equals activeColor when
	 * the theme attribute is missing. Shuffle and repeat start with the inactive tint until the
	 * icon updaters apply their mode colors.
	 */
	private void applyThemeColors(int indicatorColor)
	{
		if(indicatorColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if(themeId != 0)
			{
				int baseColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeId));
				activeColor = baseColor;
			}
		}
		else
			activeColor = indicatorColor;

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if(themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, themeId), activeColor);
		}

		ImageView view;
		view = (ImageView)findViewById(R.id.play);

		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);

		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);

		if(textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);

		if(textView != null)
			textView.setTextColor(activeColor);

		view = (ImageView)findViewById(R.id.prev);

		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.next);

		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_shuffle);

		if(view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);

		if(view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);

		if(textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Handles AudioService broadcasts. Every broadcast is ignored unless the service is playing
	 * this activity's playlist, so activity for another playlist leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String item;
			String action = intent.getAction();

			if(!isPlayingThisPlaylist())
				return;

			if("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action))
			{
				item = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

				// Preparing resets the position to 0 and shows the new title. Paused starts the
				// blinking time label, and Playing and Preparing stop it. Stopped resets the
				// position and blanks the title unless the title is the no_track placeholder. The
				// list is then redrawn so the rows reflect the new state.
				switch(AudioService.PlaybackState.valueOf(item))
				{
					case Preparing:
						if(audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());

						updatePlayPauseVisibility(true);
						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Playing:

						refreshControls();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					case Paused:

						updatePlayPauseVisibility(false);

						if(blinker != null)
							blinker.start();

						break;

					case Stopped:

						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();

						if(statusText != null)
						{
							if(!statusText.equals(getString(R.string.no_track)))
								setTrackTitleText("");
						}

						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}
			else if("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action))
			{
				// Nothing is updated until refreshControls has looked up the seek bar, and onStop
				// clears it again.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					item = TimeFormatter.format(seekPosition);
					setCurrentTimeText(item);
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				item = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder. While the service is stopped, a
				// real title is replaced by an empty string; for example, a status of "Song A"
				// with state Stopped makes the label blank.
				if((item == null) || (item.length() == 0))
					item = getString(R.string.no_track);
				else if(audioService != null)
				{
					if(audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null)
						{
							if(!statusText.equals(getString(R.string.no_track)))
								item = "";
						}
					}
				}

				setTrackTitleText(item);
			}
			else if("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action))
			{
				item = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");

				if(item != null)
					setTrackTitleText(item);

				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Runs in the background to bring the cache records into line with the files on disk and with
	 * the service's current track. It reads activity fields directly and returns whether any
	 * record changed, so onPostExecute can redraw the list.
	 */
	final class PlaybackSyncTask extends AsyncTask
	{
		Audio151928 activity;

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			int playlistSize;
			boolean playingAnythingFromList = false;
			AudioItem currentTrackInfo;
			boolean isCurrentTrack;
			boolean updated = false;

			if((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When caching is not allowed on the current network, no file is checked, isCached
				// stays false, and each examined entry is treated as not cached.
				boolean canDownloadOnCurrentNetwork = NetworkState.isCachingAllowed();
				boolean canDownloadOnAnyNetwork = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					playingAnythingFromList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// A playlist played by the service that is not this one yields an empty
					// current item, so no row here counts as the current track.
					if(playingAnythingFromList)
					{
						currentTrackInfo = activity.audioService.getCurrentItem();
					}
					else
						currentTrackInfo = AudioItem.empty();

					playlistSize = activity.playlist.size();

					for(int i = 0; (i < playlistSize) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;
							isCurrentTrack = item.isSameItem(currentTrackInfo);

							if(activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// An entry marked cached whose file is gone is unmarked. An entry
								// that reached DOWNLOADED but is not marked is marked cached if
								// its file exists, and otherwise reset to NONE.
								if(cacheItem.cached)
								{
									boolean isCached = false;

									if(canDownloadOnCurrentNetwork)
									{
										if((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
											File file = new File(fullPath);
											isCached = file.exists();
										}
									}

									if(!isCached)
									{
										activity.audioCacheService.setCached(uri, false);
										updated = true;
									}
								}
								else
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCached = false;

										if(canDownloadOnCurrentNetwork)
										{
											if((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
											{
												String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
												File file = new File(fullPath);
												isCached = file.exists();
											}
										}

										if(isCached)
											activity.audioCacheService.setCached(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

										updated = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// QUEUED downloadable, non-live items are requested again when
								// downloading is allowed. A row marked PLAYING or STREAMING that
								// is not the service's current track is set to STOPPED.
								if((status == CacheItem.CacheState.QUEUED) && canDownloadOnAnyNetwork)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.requestDownload(item.uri);
								}
								else if((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									if(!playingAnythingFromList || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's row gets STREAMING, PLAYING or PAUSED from the
							// service. When the service is neither playing nor paused, continue
							// leaves the row as it is.
							if(playingAnythingFromList && isCurrentTrack)
							{
								CacheItem.CacheState playbackStatus;

								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										playbackStatus = CacheItem.CacheState.STREAMING;
									else
										playbackStatus = CacheItem.CacheState.PLAYING;
								}
								else if(activity.audioService.isPaused())
									playbackStatus = CacheItem.CacheState.PAUSED;
								else
									continue;

								activity.audioCacheService.setStatus(uri, playbackStatus);
								updated = true;
							}
						}
					}
				}
				else
				{
					playlistSize = activity.playlist.size();

					for(int i = 0; (i < playlistSize) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item == null)
							continue;

						String uri = item.uri;

						if(activity.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if(cacheItem.cached)
							{
								boolean isCached = false;

								if(canDownloadOnCurrentNetwork)
								{
									if((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
										File file = new File(fullPath);
										isCached = file.exists();
									}
								}

								if(!isCached)
								{
									activity.audioCacheService.setCached(uri, false);
									updated = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isCached = false;

								if(canDownloadOnCurrentNetwork)
								{
									if((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
										File file = new File(fullPath);
										isCached = file.exists();
									}
								}

								if(isCached)
									activity.audioCacheService.setCached(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

								updated = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			Boolean result = new Boolean(updated);
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the list only for a task that is not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object statusArg)
		{
			Boolean status = (Boolean)statusArg;
			if(!isCancelled())
			{
				if(status)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect, this refreshes the controls and restarts the blinking label if this playlist is
	 * paused. It then synchronizes playlists: a service with no playlist, or an empty one, is
	 * given this one; if it holds the same playlist, this activity adopts the service's instance,
	 * so the current position and order are shared. A pending auto-play runs last: an explicit
	 * track first, otherwise track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder;
			serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			refreshControls();

			if(audioService != null)
			{
				if(isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if(blinker != null)
						blinker.start();
				}
			}

			if((playlist != null) && (audioService != null))
			{
				Playlist newPlaylist = audioService.getPlaylist();

				if((newPlaylist == null) || (newPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSamePlaylist(newPlaylist))
				{
					playlist = newPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if(adapter != null)
						adapter.setPlaylist(newPlaylist);
				}

				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only clears serviceBound; the last audioService reference is kept.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Selects the common cache file before merging this playlist's own file into it. It then
	 * starts the sync task, which does nothing unless a playlist already exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder;
			serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio151928_cache.dat");

			loadTask = new PlaybackSyncTask();
			loadTask.activity = Audio151928.this;
			loadTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			infoTask = null;
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.action.LOAD", null, this, Audio151928_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track where possible
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Nothing changes unless the service and the new playlist both exist. If the service's
		// playlist does not match the old local one, it must be the same playlist as the new one,
		// otherwise the service is left alone. The service keeps its own index while that index
		// still points at its current item. Otherwise the item is found in the new list, first as
		// an item and then by uri. For example, service index 3 playing "b.mp3", which is now at
		// 5, gives 5.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist temp = audioService.getPlaylist();

			if(temp != null)
			{
				Playlist.checkConsistency();

				if(!temp.matches(playlist))
				{
					if(!temp.isSamePlaylist(newPlaylist))
						return;

					int currentIndex = temp.getCurrentIndex();

					if((currentIndex == -1) || !AudioItem.areSame(temp.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();

						if(currentTrack != null)
						{
							currentIndex = newPlaylist.indexOf(currentTrack);
							if(currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							currentIndex = -1;
					}

					if(newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Copies the service state into the new playlist so that savePlaybackPosition and
				// the rows see the real player state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * playlist, apply the mode values from preferences, and give it to the service. NOT_LOADED
	 * starts an expand. Of the errors, only an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced. It is true when the service has
				// no playlist or holds the old local one, and it can only be true when
				// audioService was non-null, so the later setPlaylist call is reached only with a
				// service.
				boolean autoSave = false;
				if(audioService != null)
				{
					Playlist temp = audioService.getPlaylist();
					autoSave = ((temp == null) || (temp.isSamePlaylist(playlist)));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio151928_PlaylistManager.getLoadedPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the just-loaded playlist back through the manager. An expanded
					// playlist is not saved here, because the expand request already asks the
					// manager to save afterwards.
					savePlaylist();

					if(autoSave)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshControls();

					if(audioService != null)
					{
						if(isPlayingThisPlaylist())
						{
							if(audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if(blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoSave = false;
				if(audioService != null)
				{
					Playlist temp = audioService.getPlaylist();
					autoSave = ((temp == null) || (temp.isSamePlaylist(playlist)));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio151928_PlaylistManager.getLoadedPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(autoSave)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshSpinner();
			}
			else if("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String type;
				type = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");

				if(type != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(type);

					switch(status)
					{

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Setting a sound requires mounted external storage, a valid track index, a track that is not
	 * a live stream, and telephony when the target is the ringtone. SetRingtoneService does the
	 * work and reports back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType)
	{
		AudioItem item;
		String unsupportedError;

		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				item = null;

				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						unsupportedError = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, unsupportedError, Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			unsupportedError = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, unsupportedError, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		int textId;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(textId);
	}

	/**
	 * The pending values are recorded first, because the grant arrives later in
	 * onRequestPermissionsResult, which reads the track from them. When a rationale is due, a
	 * confirm dialog comes first, and OK requests the permission with the pending type as the
	 * request code. With the permission already held, the action runs immediately and the pending
	 * values are cleared.
	 */
	private void requestStoragePermissionThenSet(int type, int index)
	{
		String message;

		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				message = getString(R.string.file_save_permission_request);
				android.content.DialogInterface.OnClickListener dialogListener = new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio151928.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(message, dialogListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch(type)
			{
				case storage_permission_ringtone:
					setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case storage_permission_notification:
					setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case storage_permission_alarm:
					setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Before API 23 (M) there is no runtime check, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
			canWrite = true;

		return canWrite;
	}

	/**
	 * Opens the system write-settings screen for this package. The result returns to
	 * onActivityResult under request_permission_write_settings, and the grant is checked again
	 * there.
	 */
	private void requestWriteSettingsThenSet(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		String message = getString(R.string.write_settings_permission_request);
		android.content.DialogInterface.OnClickListener dialogListener = new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
						startActivityForResult(intent, request_permission_write_settings);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(message, dialogListener, cancelListener);
	}

	/**
	 * One listener receives both buttons and tells them apart by `which`. Closing the dialog with
	 * back reaches only the cancel listener, and that also clears the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * May be called from a fetch callback, so it only clears the fetch state directly and posts
	 * the dialog work to the main thread. Metadata that is null, or the same object as
	 * StreamMetadata.empty(), shows the item's title alone. Otherwise the song title is appended
	 * after a blank line, and the trackInfoShoutcast section gets one line each for status,
	 * listeners, peak, maximum and bitrate. Artist, album and year are cleared.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		metadataTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(dialog_get_track_info);

					if((metadata == null) || (metadata == StreamMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String nl = System.getProperty("line.separator");
						String metaTitle = metadata.getSongTitle();

						if(metaTitle.length() > 0)
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						String onlineStatus = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenerStatus = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakStatus = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxStatus = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrateStatus = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast =
								onlineStatus + nl +
										listenerStatus + nl +
										peakStatus + nl +
										maxStatus + nl +
										bitrateStatus;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(dialog_track_info);

					String shownInfo;
					if(isNewTrackInfoHtml(item.uri))
						shownInfo = "Valid 7.html";
					else
						shownInfo = "Invalid 7.html";

					String eventCategory = "Audio";
					Analytics.trackEvent(eventCategory, "Show Track Info", shownInfo);
				}
			});
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
	 * repeat-one icon, and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeatIcon != null)
		{
			switch(repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorForStyle = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(colorForStyle);
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only re-tints the icon and keeps its current drawable; the other cases reset the
	 * drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleIcon != null)
		{
			switch(shuffleMode)
			{
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and commits the
	 * preference synchronously. getRepeatMode reads preferences first, so the new value is what it
	 * returns immediately afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();

			if(prefEditor != null)
			{
				prefEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefEditor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if((text != null) && (text.length() > 0))
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Reshuffles the local playlist when turning shuffle on. The service's copy is reshuffled only
	 * when its order differs from the local one; when both are the same instance, the local
	 * shuffle already changed it, and hasSameOrder prevents a second shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = null;

		if(audioService != null)
			audioServicePlaylist = audioService.getPlaylist();

		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean createNewOrder = true;

				if(playlist != null)
					createNewOrder = !audioServicePlaylist.hasSameOrder(playlist);

				if(createNewOrder)
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();

			if(prefEditor != null)
			{
				prefEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				prefEditor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * One private preferences file shared by the mode getters and setters.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL. Enum.valueOf never returns null and throws on an
	 * unknown name, so the fallback chain below runs only if getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		String modeText;

		if(prefs != null)
		{
			modeText = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default stored name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.RepeatMode repeatMode = null;
		String modeText;

		if(prefs != null)
		{
			modeText = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeText);
		}

		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, in this activity's own
	 * preferences, where refreshPlaylistView reads listIndex back. The player state and current
	 * track are added when a playlist exists.
	 */
	private void savePlaybackPosition()
	{
		if(layoutManager != null)
		{
			int index;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();

				if(prefEditor != null)
				{
					prefEditor.putInt("listIndex", index);

					if(playlist != null)
					{
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing. The receivers, the prev/next buttons
	 * and the controls depend on this check.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if(audioService != null)
		{
			if(playlist != null)
				return playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * The intent carries only the file name, so the playlist object is handed to the manager
	 * through setLoadedPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.action.SAVE", null, this, Audio151928_PlaylistManager.class);
		saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio151928_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; otherwise a phone type of NONE means
	 * no telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if(tm != null)
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return result;
	}

	/**
	 * Moves the local cursor first and then takes the item from the adapter. Without an item or a
	 * service, nothing plays, but the cursor has already moved. trackTitleView is cleared so the
	 * next title update finds the view again. An unbound service is bound with the same play
	 * intent.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;

		if(adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.retryCount = 0;
				audioService.setAutoStart(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);

				startService(serviceIntent);
				trackTitleView = null;

				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshControls();
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built from the expander, carrying path, origin, modes and
	 * owner, and asks the manager to fill it from the four resource arrays and save it afterwards.
	 * The reply arrives as PLAYLIST_EXPANDED or ERROR, and both paths hide the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151928_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio151928/playlist_618747_57219_151928";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio151928_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151928_track_files);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151928_track_titles);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151928_track_descriptions);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151928_track_types);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter once and on later calls only swaps its playlist, then scrolls back to
	 * the saved row. A pending auto-play needs the service; without one, the request stays for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		SharedPreferences prefs;

		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151928);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			RecyclerView.Adapter temp = recyclerView.getAdapter();
			PlaylistAdapter adapter = (PlaylistAdapter)temp;
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if(playlist != null)
		{
			if(audioService != null)
			{
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a paused session of this playlist is not replaced. autoPlayTrack is
				// cleared even when nothing is played.
				if(autoPlayTrack >= 0)
				{
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

					if(audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
						playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
				}
				else if(autoPlayPending)
				{
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

					if(audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
						playTrackAt(0);
				}
				else
					return;

				autoPlayPending = false;
			}
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isNewTrackInfoHtml(String uri)
	{
		boolean retval = false;

		if(uri != null)
			if(!uri.equals(lastBadHtml))
				retval = true;

		return retval;
	}

	/**
	 * Collapses the refresh item's action view when the menu exists, and always drops any pending
	 * spinner request.
	 */
	private void hideRefreshSpinner()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/**
	 * Expands the refresh item's action view as a spinner. If the menu has not been created yet,
	 * the request is remembered and onCreateOptionsMenu shows it.
	 */
	private void showRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Looks up the seek bar again on every call. When this playlist is playing in a prepared
	 * service, the seek bar gets the duration as its maximum, position and total time labels are
	 * filled, and progressUpdater starts if the service is playing. Without a service or with
	 * another playlist, the controls reset to disabled placeholders.
	 */
	private void refreshControls()
	{
		String selectedTrack;
		int currentPosition;

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the label has not been looked
					// up yet, or shows nothing or the placeholder, so error or custom text already
					// shown is kept.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						selectedTrack = audioService.getNowPlayingText();
						setTrackTitleText(selectedTrack);
					}

					currentPosition = audioService.getPosition();

					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						selectedTrack = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						selectedTrack = "0:00";
					}

					setCurrentTimeText(selectedTrack);
					currentPosition = audioService.getDuration();

					if(currentPosition != -1)
						selectedTrack = TimeFormatter.format(currentPosition);
					else
						selectedTrack = "0:00";

					setTotalTimeText(selectedTrack);

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only seeks the service while it is still playing this playlist; the time label
				// follows the user's drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);

							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * statusText mirrors the label even when the view cannot be found, so it is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * A request to show the playing state is downgraded when the service is not playing this
	 * playlist. Playing shows only pause, and otherwise only play is shown.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		if(playing)
			playing = isPlayingThisPlaylist();


		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
		{
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
		{
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing until the time label has been looked up. Afterwards it stops the blinker and
	 * makes the label visible, so a stop during a hidden phase does not leave it invisible.
	 */
	private void stopBlinking()
	{
		if(blinker != null)
		{
			if(currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
