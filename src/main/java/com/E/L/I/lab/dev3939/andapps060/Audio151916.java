package com.E.L.I.lab.dev3939.andapps060;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio151916 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Builds the share text: the title, up to three non-empty details in parentheses joined by ", ",
   * then the URL when it is shareable. Example: "Song", "Artist" and "" give "Song (Artist)". A
   * track without a title falls back to its URL, and a null item gives the template with an empty
   * name.
   */
  private String buildListeningText(AudioItem audioItem) {
    String trackName = "";
    if (audioItem != null) {
      String name = audioItem.title;
      if (name != null && name.length() > 0) {
        // Build list with all of the tracks extra text
        String trackExtra1 = audioItem.artist;
        String extra1 = trackExtra1;
        String trackExtra2 = audioItem.album;
        String extra2 = trackExtra2;
        String trackExtra3 = audioItem.year;
        String extra3 = trackExtra3;

        boolean hasExtra1 = (extra1 != null) && (extra1.length() > 0);
        boolean hasExtra2 = (extra2 != null) && (extra2.length() > 0);
        boolean hasExtra3 = (extra3 != null) && (extra3.length() > 0);

        // Show track title with extra info in parenthesis
        if (hasExtra1 || hasExtra2 || hasExtra3) {
          name = name + " (";
          if (hasExtra1) {
            name = name + extra1;
            if (hasExtra2) {
              name = name + ", " + extra2;
            }
            if (hasExtra3) {
              name = name + ", " + extra3;
            }
          } else if (hasExtra2) {
            name = name + extra2;
            if (hasExtra3) {
              name = name + ", " + extra3;
            }
          } else if (hasExtra3) {
            name = name + extra3;
          }
          name = name + ")";
        }

        // Add the link if it can be shared
        if (audioItem.isRemote()) {
          String url = audioItem.uri;
          if (name.length() > 0) {
            name = name + " ";
          }
          name = name + url;
        }

        trackName = name;
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          trackName = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackName);
  }

  int defaultColor = -1;
  private static boolean defaultEnabled = true;
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  private int pendingPermissionRequestCode = -1;
  private int pendingPermissionTrackType = -1;

  /**
   * Stores the request and track before anything else, because the permission callbacks read them
   * back from the fields. If WRITE_EXTERNAL_STORAGE is already granted, the ringtone is set at
   * once and the pending pair is cleared. Otherwise the work continues in
   * onRequestPermissionsResult.
   */
  private void requestPermissionAndSet(int requestCode, int trackType) {
    pendingPermissionRequestCode = requestCode;
    pendingPermissionTrackType = trackType;
    if (ContextCompat.checkSelfPermission(Audio151916.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio151916.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an explanation to the user asynchronously, then request the permission
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored field rather than the parameter, because this click runs
                    // later. The field still holds the same value unless another request has
                    // replaced it in the meantime.
                    ActivityCompat.requestPermissions(Audio151916.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequestCode);
                    break;
                  // The negative button and any other button share this path. Both clear the
                  // pending pair, so a later settings result does not replay the request.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Permission denied
                    pendingPermissionRequestCode = -1;
                    pendingPermissionTrackType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Audio151916.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission already granted
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setRingtone(trackType, TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION:
          setRingtone(trackType, TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM:
          setRingtone(trackType, TYPE_ALARM);
          break;
      }
      pendingPermissionRequestCode = -1;
      pendingPermissionTrackType = -1;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio151916_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private int lastRotation = -1;

  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private StreamType shareMode = StreamType.STREAM;

  private static final int TYPE_RINGTONE = 1;
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 4;

  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  private int activeColor = 0xDFFFFFFF; // Semi-transparent white
  private int inactiveColor = 0xDFFFFFFF; // Semi-transparent white

  //
  // Service connection
  //

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareAction = true;

  String infoComment;
  String infoDescription;
  private boolean currentTimeHidden = false;

  // Toggles the current time view to make it blink
  private BlinkController blinkHelper = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (currentTimeHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        currentTimeHidden = !currentTimeHidden;
      }
    }
  });

  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;

  private TextView trackTitleView;
  //
  // UI
  //

  private ImageButton playButton;

  private ImageButton pauseButton;
  private String statusText;

  private void setTrackTitleText(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  //
  // Track information
  //

  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoGenre;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  volatile String errorFileName;

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private Toast toast = null;

  private boolean playlistExpandable;
  private int toolbarColor;
  private boolean autoPlayPending;
  private boolean retainingInstance;

  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private TrackInfoTask trackInfoTaskHolder;
  // UI
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSyncTask cacheSyncTask;

  /**
   * The manager reuses the stored playlist file when it is younger than maxAge milliseconds. A
   * maxAge of 0 forces a reload.
   */
  private void startPlaylistManagerLoad(long maxAge) {
    // Create intent
    Intent service = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.action.LOAD",
        null, this, Audio151916_PlaylistManager.class);
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151916_playlist.json");
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    // Start service
    startService(service);
  }

  /**
   * The playlist is handed over through a static setter before the service starts, so the SAVE
   * action writes this instance.
   */
  private void savePlaylist() {
    // Create intent
    Intent saveService = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.action.SAVE",
        null, this, Audio151916_PlaylistManager.class);
    saveService.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151916_playlist.json");
    Audio151916_PlaylistManager.setCurrentPlaylist(playlist);

    // Start service
    startService(saveService);
  }

  /** The info lookup has answered: nothing is pending any more. */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** onPrepareDialog fills the views from the fields; new info starts at the top. */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** The next show of the track info dialog creates it afresh from the fields. */
  void prepareTrackInfoDialog() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Called from the info tasks. It clears the pending task and item, then posts the UI work to the
   * main thread. The shoutcast section is filled only when real metadata arrives, and artist,
   * album and year are always blanked for this path.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutcast = "";
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String line = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            // Example: a stream title "Radio" and a metadata title "Song" give "Radio", a blank
            // line, then "Song". An empty metadata title leaves just "Radio".
            infoTitle = (title.length() > 0) ? ((audioItem.title + line)
                + line) + metadata.getSongTitle() : audioItem.title;
            shoutcast = getString(metadata.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + line + getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners)
                + line + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + line + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + line + getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            infoTitle = audioItem.title;
          }
          infoComment = shoutcast;
          infoArtist = "";
          infoAlbum = "";
          infoGenre = "";
          infoDescription = audioItem.description;
          trackInfoScrollY = 0;
          trackInfoReady = true;
          showDialog(DIALOG_TRACK_INFO);
          Analytics.trackEvent("Audio", "Show Track Info",
              differsFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE keeps whatever drawable the view already has and only changes the tint.
        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Both the activity playlist and the service playlist get the mode. When the two have the same
   * order, the service list is not reshuffled again, which keeps them in step. The choice is
   * persisted under PLAYLIST_MODE, which getShuffleMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    // Update current playlists
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true) {
          activePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences appPrefs = getPrefs();
    if (appPrefs != null) {
      SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
      if (appPrefsEditor != null) {
        appPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        appPrefsEditor.commit();
      }
    }

    // Show toast
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * default is listed with OFF, so any unknown mode shows the inactive plain repeat icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        default:
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // This tint is replaced straight away by the SRC_IN filter on the next line, so
          // activeColor is what shows.
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The repeat mode goes to the player, the playlist and the preferences under REPEAT_MODE.
   * getRepeatMode reads that key first, so the indicator and menus follow the stored value.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    // Update player
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // Update playlist
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences appPrefs = getPrefs();
    if (appPrefs != null) {
      SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
      if (appPrefsEditor != null) {
        appPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
        appPrefsEditor.commit();
      }
    }

    // Show toast
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create();
    dialog.show();
  }

  /**
   * Grant results are empty when the request is cancelled, so only a non-empty array with a first
   * entry of PERMISSION_GRANTED sets the sound. The pending pair is cleared on every path,
   * including codes passed on to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrackType, TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrackType, TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrackType, TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionRequestCode = -1;
    pendingPermissionTrackType = -1;
  }

  /**
   * Replaces the service playlist with a freshly loaded one. When the service is already playing a
   * different playlist from the same source, the currently playing track is kept selected. A
   * playlist from a different source leaves the service untouched, because of the early return.
   */
  private void mergePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.checkConsistency();
        if (!currentPlaylist.matches(playlist)) {
          // Only take over a playlist coming from the same source
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Find the current track
          int currentTrack = currentPlaylist.getCurrentIndex();
          if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              // First find the item itself
              currentTrack = newPlaylist.indexOf(audioItem);
              if (currentTrack == -1) {
                // Then find with the item's URL
                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }

          // An index that is still -1, or is out of range, is ignored. In that case the new
          // playlist keeps its own current index.
          if (newPlaylist.isValidIndex(currentTrack)) {
            // Select the same track as currently active
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The player state is copied even when the playlists are the same, so the saved playlist
        // reflects whether playback was running.
        newPlaylist.playerState = audioService.getState();
      }

      // Set the new playlist
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Passing -1 takes the active colour from the toolbar theme's text colour. If the theme has no
   * toolbar_theme, the previous activeColor is kept. The inactive colour is always derived from
   * the active one, so the two stay in step.
   */
  private void applyTheme(int activeColor2) {
    // Update colors
    if (activeColor2 == -1) {

      // Get toolbar theme
      int toolbarId = ThemeUtils.getAttrResourceId(this,
          R.attr.toolbar_theme);
      if (toolbarId != 0) {
        activeColor2 = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarId));

        this.activeColor = activeColor2;
      }
    } else {
      activeColor = activeColor2;
    }
    activeColor2 = activeColor;
    inactiveColor = activeColor;

    int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarId), activeColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(activeColor2, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(activeColor2, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor2);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor2);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeColor2, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeColor2, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor2);
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * plainColor -1 means there is no toolbar colour to apply. removePalette is passed on as the
   * active colour, where -1 again means "derive from the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int plainColor, int removePalette) {
    // Update toolbar color
    if (plainColor != -1) {
      toolbarColor = plainColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    // Update colors
    applyTheme(removePalette);
  }

  private final Handler handler = new Handler();

  /**
   * Reschedules itself every 1000 ms only while the service reports playing. After a pause or stop
   * it ends on its own. A position of -1 resets the time label to 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // Retrieve current playback position.
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            // Displays the elapsed time so far.
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Repeat after 1 second while music is playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Once bound, the activity and service playlists are reconciled. An empty service list receives
   * this playlist; a service list from the same source is adopted by the activity. Any pending
   * autoplay runs only after that, so playTrack sees the final list.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlayerControls();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist == null || activePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        } else {
          // Take over the active playlist if it comes from the same source
          if (playlist.isSamePlaylist(activePlaylist)) {
            playlist = activePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(activePlaylist);
            }
          }
        }

        // An explicit AutoPlayTrack index wins over autoPlayPending, which starts at track 0. Both
        // flags are cleared so the playback is not started a second time by refreshList.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  int trackInfoScrollY;
  boolean trackInfoReady;

  /**
   * True for any non-null URL that differs from errorFileName. A null URL always gives false, so a
   * stream without a URL shows empty metadata instead of starting a remote query.
   */
  private boolean differsFromLastBad(String url) {
    return url != null && !url.equals(errorFileName);
  }

  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Checks the cache entries of the playlist against the files on disk and the player state, off
   * the UI thread. It returns true when any entry changed, so that only then is the list rebound.
   * The field audio must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio151916 audio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void... args) {
      boolean updated = false;
      if (audio.playlist != null && audio.audioCacheService != null) {
        boolean cacheEnabled = NetworkState.isCachingAllowed();
        boolean downloadEnabled = NetworkState.isDownloadAllowed();
        if (audio.audioService != null) {
          // If the current playlist is playing get the current track
          boolean isPlayingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          // When another source is playing, AudioItem.empty() serves as the current track, so no
          // item here is marked as playing.
          AudioItem currentTrack = isPlayingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

          final int count = audio.playlist.size();
          // The loop stops early on cancel. onStop cancels the task, and onPostExecute also skips
          // a cancelled task.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = audio.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean currentTrackUpdate = audioItem.isSameItem(currentTrack);
              // Check if the item is in cache
              if (audio.audioCacheService.containsItem(url)) {
                final CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                // External entries are not downloaded by the app. They are only unmarked when
                // caching is off or the file is gone; they are never re-marked.
                if (cacheItem.cached) {
                  // Remove an external file from the cache when it is missing
                  boolean inCache = cacheEnabled && audio.cachedFileExists(cacheItem.fileName);
                  if (!inCache) {
                    audio.audioCacheService.setCached(url, false);
                    updated = true;
                  }
                } else {
                  // A downloaded entry is re-marked when its file exists and is reset to NONE when
                  // it does not. Either way the row is reported as updated.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // Check whether the downloaded file is still there
                    boolean inCache = cacheEnabled && audio.cachedFileExists(cacheItem.fileName);
                    if (inCache) {
                      audio.audioCacheService.setCached(url, true);
                    } else {
                      audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    updated = true;
                  }
                }
                // Check queued items
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads are resumed only when downloading is allowed, and only for file
                // items that are not streams.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                      audio.audioCacheService.requestDownload(audioItem.uri);
                    }
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  // Items that are no longer the active track go into the stopped state
                  if (!isPlayingThisPlaylist || !currentTrackUpdate) {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // Mark the current track with the player state
              if (isPlayingThisPlaylist && currentTrackUpdate) {
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (audio.audioService.isPaused()) {
                  audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Audio service isn't running, only check the cached files
          final int count = audio.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = audio.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (audio.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  boolean inCache = cacheEnabled && audio.cachedFileExists(cacheItem.fileName);
                  if (!inCache) {
                    audio.audioCacheService.setCached(url, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean inCache = cacheEnabled && audio.cachedFileExists(cacheItem.fileName);
                  if (inCache) {
                    audio.audioCacheService.setCached(url, true);
                  } else {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(final Boolean updated) {
      if (!isCancelled()) {
        if (updated) {
          if (audio.recyclerView != null) {
            // Rebuild the list
            RecyclerView.Adapter<?> adapter = audio.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

  }

  /**
   * On connect the cache service gets its index and cache file names. Nothing above uses
   * audioCacheService before this callback, and every use checks for null.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio151916_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.audio = Audio151916.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      trackInfoTaskHolder = null;
    }
  };

  private boolean cacheServiceBound;

  /**
   * Before API 23 (M) the WRITE_SETTINGS grant is implied, so this always returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Used when "modify system settings" is not yet allowed. The pending pair is kept here so
   * onActivityResult can retry the same request once the user returns from the settings screen.
   */
  private void requestSettingsPermission(int requestCode, int trackType) {
    pendingPermissionRequestCode = requestCode;
    pendingPermissionTrackType = trackType;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Redirect the user to the "Modify system settings" screen
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
                // The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS. That value
                // is 50, which keeps it distinct from the runtime permission codes 1 to 3.
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Permission not granted
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackType = -1;
          }
        });
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
   * disables ringtone setting.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Back from the system settings screen. canWriteSettings is checked again instead of trusting
   * resultCode. The retry goes through requestPermissionAndSet, so the storage permission is still
   * checked afterwards.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionRequestCode != -1 && pendingPermissionTrackType != -1) {
            // Retry the pending operation
            requestPermissionAndSet(pendingPermissionRequestCode, pendingPermissionTrackType);
          }
        } else {
          // Permission not granted
          pendingPermissionRequestCode = -1;
          pendingPermissionTrackType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void startBlinking() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private int autoPlayTrack = -1;

  /**
   * The view is made visible again, because blinking may have stopped it while it was hidden.
   */
  private void stopBlinking() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Pause is shown only while playing this playlist. Any other case shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    final boolean isParentPlaying = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isParentPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isParentPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
          startService(intent);
          // Track analytics event
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio151916");
        }
        return;
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        return;
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        return;
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          // Select the previous track
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return;
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          // Select the next track
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return;
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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

  private SharedPreferences getPrefs() {
    SharedPreferences appPrefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity",
        MODE_PRIVATE);
    return appPrefs;
  }

  /**
   * Creates the adapter on first use and otherwise only swaps its playlist. It restores the scroll
   * position saved by savePlaybackState. It then consumes any pending autoplay, but only when the
   * player is stopped, or is paused on a different source, so a paused track of this list is not
   * restarted.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio151916));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final String LISTINDEX = "listIndex";
      int listIndex = prefs.getInt(LISTINDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Check if we need to start playing
      if (autoPlayTrack >= 0) {
        Playlist activePlaylist = audioService.getPlaylist();
        final boolean isPlayingPlaylist = playlist.isSamePlaylist(activePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        Playlist activePlaylist = audioService.getPlaylist();
        final boolean isPlayingPlaylist = playlist.isSamePlaylist(activePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * The preferences always yield a value, because the default is SEQUENTIAL's name. That makes the
   * playlist and service fallbacks reachable only if getPrefs returns null. A stored name that is
   * not an enum constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    // Get last used mode from preferences
    SharedPreferences appPrefs = getPrefs();
    if (appPrefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Same lookup order as getShuffleMode, with OFF as the default. A stored name that does not
   * match an enum constant throws from valueOf.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    // Get last used mode from preferences
    SharedPreferences appPrefs = getPrefs();
    if (appPrefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Saves the first fully visible row, falling back to 0 when none is fully visible (-1). It also
   * saves the playlist's player state and current index. refreshList reads "listIndex" back from
   * the same activity preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          final String LISTINDEX = "listIndex";
          edit.putInt(LISTINDEX, index);

          // Set status if available
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            final String TRACKS = "currentTrack";
            int currentTrack = playlist.getCurrentIndex();
            edit.putInt(TRACKS, currentTrack);
          }

          edit.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && (playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id carries the playlist index. The group id selects the action: 6 info, 1 to 3
    // sounds, 4 share, 11 download and play, 12 download, 13 mark local, 14 and 15 play, 16 pause,
    // 17 stop, 18 rewind, 19 delete. An id of -1 goes straight to the superclass.
    int id = item.getItemId();
    if (id != -1) {
      int group = item.getGroupId();

      Intent intent;
      switch (group) {
        case 6: // Track information
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // Get the track information
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case 1:
          // The "modify system settings" check comes first. Only after it passes is the storage
          // permission requested.
          if (canSetRingtone) {
            // Without the "modify system settings" permission, ask the user for it first
            if (canWriteSettings()) {
              requestPermissionAndSet(REQUEST_RINGTONE, id);
            } else {
              requestSettingsPermission(REQUEST_RINGTONE, id);
            }
            return true;
          }
          break;
        case 2:
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              requestPermissionAndSet(REQUEST_NOTIFICATION, id);
            } else {
              requestSettingsPermission(REQUEST_NOTIFICATION, id);
            }
            return true;
          }
          break;
        case 3:
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              requestPermissionAndSet(REQUEST_ALARM, id);
            } else {
              requestSettingsPermission(REQUEST_ALARM, id);
            }
            return true;
          }
          break;
        case 4:
          if (canShare) {

            // Share song
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                String listeningText = buildListeningText(audioItem);

                if (listeningText.length() == 0) {
                  listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
              } else {
                intent = null;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              intent = null;
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }

          }
          break;
        case 11:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable()) {
              // Streams can't be cached
              if (!audioItem.type.isLiveStream()) {
                // Two request codes come from separate IdGenerator.next calls. This keeps the two
                // PendingIntents for the AudioService start and the playlist load distinct, so
                // neither overwrites the other.
                int requestCode = IdGenerator.next();

                Playlist autoPlayPlaylist = playlist;
                String autoPlayMediaTitle = audioItem.title;
                Intent autoPlayInternal = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY",
                    null, this, AudioService.class);
                autoPlayInternal.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", id);
                autoPlayInternal.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                if (autoPlayPlaylist != null) {
                  autoPlayInternal.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID",
                      autoPlayPlaylist.id);
                }

                autoPlayInternal.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio151916_PlaylistManager.getActionPrefix());

                // Update track title
                if (autoPlayMediaTitle != null) {
                  if (!autoPlayMediaTitle.isEmpty()) {
                    autoPlayInternal.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE",
                        autoPlayMediaTitle);
                  }
                }

                // Let the player load the playlist before it plays
                Intent intent2 = Audio151916_PlaylistManager.createLoadIntent(this, "Audio151916_playlist.json");
                PendingIntent startFromLoadIntent = PendingIntent.getService(this,
                    IdGenerator.next(), intent2, 0);
                autoPlayInternal
                    .putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT",
                        startFromLoadIntent);

                // Pending intent that starts playback after the download
                PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                    this, requestCode, autoPlayInternal, 0);
                if (autoPlayPendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(
                        audioItem.uri, false, true,
                        autoPlayPendingIntent);
                  } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI",
                        audioItem.uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY",
                        true);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT",
                        autoPlayPendingIntent);
                    // Start download service
                    startService(intent);
                  }

                  // Track analytics event
                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Audio", "Play", "Audio151916");
                  return true;
                } else {
                  Toast.makeText(
                      this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable()) {
              // Streams can't be cached
              if (!audioItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri);
                } else {
                  intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI",
                      audioItem.uri);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY",
                      false);
                  // Start download service
                  startService(intent);
                }
                return true;
              }
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          break;
        case 14:
        case 15:
          playTrack(id);

          // Track analytics event
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio151916");
          return true;
        case 16:
          if (audioService != null) {
            // Pause and stop act only when this playlist's source is playing and the row is its
            // current track. Otherwise the call falls through to the final return true without
            // doing anything.
            if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))) {
              audioService.retryCount = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        case 17:
          if (audioService != null) {
            if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))) {
              audioService.retryCount = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean forceRefresh = false;
            // The rewind always resets the saved position to 0. For the playing track it also
            // seeks the player. The list is rebound so the row's position display updates.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
              // Rewind the current track
              audioService.retryCount = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(id), 0);
              }
              forceRefresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(id), 0);
              forceRefresh = true;
            }
            if (forceRefresh) {
              RecyclerView.Adapter<?> adapter = recyclerView
                  .getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;

        case 19:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", audioItem.uri);
                // Start delete service
                startService(intent);
              }
              return true;
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;

  /**
   * If the menu item does not exist yet, the request is remembered. onCreateOptionsMenu then shows
   * the progress once the item is created.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private Playlist playlist;

  /**
   * The refresh progress is shown until EXPANDED or ERROR_EXPANDING arrives and hides it.
   */
  private void expandPlaylist() {
    // Create intent
    Intent service = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio151916_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio151916/playlist_618747_57219_151916";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio151916_PlaylistManager.setCurrentPlaylist(expander.build());
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio151916_track_files);
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio151916_track_titles);
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio151916_track_descriptions);
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio151916_track_types);
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151916_playlist.json");
    service.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Start service
    startService(service);

    showRefreshAction();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean result = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.refresh:
      case R.id.goto_current_track:
        switch (item.getItemId()) {
          case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
          case R.id.refresh:
          default:
            // Start async refresh of playlist
            savePlaybackState();
            expandPlaylist();

            // Track analytics event
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio151916");
            Analytics.trackEvent("Audio", "Refresh", null);
            break;
        }
        return true;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.share:
        String listeningText = "";
        // do/while(false) is used only so that break can stop at the first source that yields
        // text. The playing service is tried first, then the playlist's current item. An empty
        // result falls back to the app name.
        do {
          if (audioService != null && audioService.isPrepared()) {
            // Get track title
            String trackTitle = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if (trackTitle != null && trackTitle.length() > 0
                && !trackTitle.equals(getString(R.string.no_track))) {
              listeningText = getString(R.string.listening_to, trackTitle);
            }

            // Get track url
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null && nowPlaying.isRemote()) {
              String trackUrl = nowPlaying.uri;
              if (listeningText.length() > 0) {
                listeningText += " ";
              }
              listeningText += trackUrl;
            }

            break;
          } else if (playlist != null) {
            int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
              AudioItem audioItem = playlist.getCurrentItem();
              listeningText = buildListeningText(audioItem);
              break;
            }
          }
        } while (false);

        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
        startActivity(intent);
        result = true;
        break;
      case R.id.stop:
        // Stop current track
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * The service is bound only when it is neither bound nor binding, so repeated starts do not bind
   * twice. The three receivers are created here and removed in onStop, which keeps registration
   * balanced per start and stop.
   */
  @Override
  protected void onStart() {
    super.onStart();

    shareMode = PodcastPreferences.getStreamType(this);

    // Bind to the player service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service
    if (!cacheServiceBound) {
      bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register for broadcasts from the service
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Register for broadcasts from the ringtone service
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Sync state
    updatePlayerControls();
  }

  /**
   * Handles playlist manager results. LOADED and EXPANDED take the new list, apply the stored
   * modes, merge it with the player and refresh. NOT_LOADED falls back to expanding. An expand
   * error only hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so the test compares the service list with the
        // previous activity playlist.
        boolean startNewPlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio151916_PlaylistManager
            .getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio151916.this.mergePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save merged playlist to disk
          savePlaylist();

          if (startNewPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          updatePlayerControls();

          // Blink if the player is paused
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Expand the playlist instead
        expandPlaylist();
      } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean startNewPlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio151916_PlaylistManager
            .getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio151916.this.mergePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (startNewPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

        }
        hideRefreshAction();
      } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

        // Does nothing

      } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Broadcasts from a player that is playing another source are ignored entirely, so this screen
   * reflects only its own playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
        // Update controls
        String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

        // valueOf throws if STATE is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(state)) {
          default:
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
        }

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {
        // Update controls
        if (seekBar != null) {
          int progress = intent.getIntExtra(
              "com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);

          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent
            .getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");
        // While stopped, a new text is blanked unless the title currently shows no_track. An empty
        // or missing text shows no_track.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          // Keep the title cleared while the player is stopped
          if (audioService != null && audioService.getState() ==
              AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText
                .equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitleText(nowPlayingText);
      } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");
        // Update the track info
        if (msg != null) {
          setTrackTitleText(msg);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to update
      } else if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to update
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * A single Toast is reused, so rapid changes replace the message instead of queueing more
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
   * mounted external storage, a playlist and a valid index. Live streams are refused, and the
   * ringtone type additionally requires telephony. Every refusal ends in a toast, so the caller
   * never has to check a result.
   */
  private void setRingtone(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio151916.this,
                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            // Ringtones can only be set on devices with telephony
            if (hasTelephony() || type != TYPE_RINGTONE) {
              // Create intent
              Intent service = new Intent(this, SetRingtoneService.class);
              service.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", audioItem);
              service.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              service.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", type);

              // Start ringtone service
              startService(service);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio151916.this,
          getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM to a display string. Any other value
   * throws IllegalArgumentException, so both toast paths in setRingtone must only ever pass one of
   * these three constants.
   */
  private String getTypeName(int type) {
    int stringId;
    switch (type) {
      case TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  /**
   * Saves an expandable playlist that is not yet stored, cancels the sync task, unbinds, and
   * unregisters the receivers added in onStart. The views cached in fields are cleared so they are
   * found again on the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio151916_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the service
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // Unregister receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Unload UI refs
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();

    // Blinking restarts in onServiceConnected after the next bind when still paused.
    stopBlinking();
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                trackInfoReady = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                trackInfoReady = false;
              }
            });
        return builder.create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Only a running task is cancelled and removed. If trackInfoTask is null, the cancel
        // leaves the dialog state as it is.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * The track info dialog is refilled on every show. Each empty field hides its heading, its
   * divider line and its text.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (trackInfoReady && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle
                : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(infoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(infoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (infoGenre != null && infoGenre.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
              // This row shows the genre
              ((TextView) yearHeading).setText(R.string.track_info_genre);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(infoGenre);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (infoComment != null && infoComment.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(infoComment);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(infoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout. That restores the position saved
                // in onSaveInstanceState after rotation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      // Starts the metadata lookup when the progress dialog is shown. Streams use a remote query,
      // or empty metadata when differsFromLastBad is false. Assets are read from the playlist folder,
      // and other files are downloaded. A missing item posts a failure and is logged.
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem audioItem = pendingTrackItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (differsFromLastBad(audioItem.uri)) {
              pendingTrackItem = audioItem;
              Audio151916ResultListener callback = new Audio151916ResultListener(this, audioItem);
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(audioItem.uri);
            } else {
              showTrackInfo(audioItem, StreamMetadata.empty());
            }
          } else {
            pendingTrackItem = audioItem;
            Audio151916MetadataCallback callback = new Audio151916MetadataCallback(this, audioItem);
            if (audioItem.isAsset()) {
              // Read the metadata from the bundled asset
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String path = audioItem.uri;
                String basePath = playlist != null ? playlist.folder : null;
                // An empty or null folder uses the URL alone as the asset path. Example: folder
                // "a" and URL "b.mp3" give "a/b.mp3".
                String fullPath = basePath != null && !"".equals(basePath) ? basePath + "/" + path : path;
                task.execute(getAssets().openFd(fullPath));
              } catch (IOException exc) {
                exc.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Audio151916FallbackRunnable(this, audioItem));
                }
              }
            } else {
              DownloadInfoTask task = new DownloadInfoTask(callback);
              trackInfoTask = task;
              task.execute(audioItem.uri);
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Audio151916ToastRunnable(this));
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && hasTelephony()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
          menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
          menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
          menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Negative indexes, such as a position with no row, are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);

    // Track analytics event
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio151916");
  }

  /**
   * The index is stored first so the playlist reflects the choice even when the player is not
   * connected. Playback starts only when the adapter has an item at the index. If the service is
   * no longer bound it is bound again here, and the control refresh is left to onServiceConnected.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerControls();
    }
  }

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  private View trackInfoView;

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * After a restart an expandable playlist is expanded again if it was last expanded. If it was
   * saved, it is reloaded when its copy is older than 86400000 ms, which is 24 hours.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio151916_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistManagerLoad(86400000L);
      }
    }
  }

  /**
   * Keeps the track info dialog content and scroll offset, the pending lookup item, and the
   * refresh flags, so that onCreate can rebuild them after a configuration change.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", errorFileName);
    outState.putBoolean("ShowingTrackInfo", trackInfoReady);
    if (trackInfoReady && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoGenre);
    outState.putString("TrackInfoShoutcast", infoComment);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refreshes seek bar, times, title and buttons. The controls are live only when this playlist's
   * source is playing. Otherwise everything resets to 0:00 and no_track. A -1 position or duration
   * shows 0:00.
   */
  private void updatePlayerControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is overwritten only when it is unset or shows no_track, which keeps an error
          // message shown earlier.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1
              ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // Update player if this list is playing
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Restores the saved dialog and refresh state before the playlist load starts, because a shown
   * info dialog forces a fresh load (maxAge 0). A stored playlist is left to the manager, while an
   * expandable one is loaded asynchronously.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio151916_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Inflate the music controls in place of the stub
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the stub's own id, R.id.music_controls, on the inflated layout.
      // onToolbarSwatchReady relies on that id to find the controls.
      final int stubId = View.NO_ID;
      stub.setInflatedId(stubId);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppInfo.getDefaultNameId(this);
    }

    boolean showingInfo;
    if (savedInstanceState != null) {
      // Restore track info dialog state
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoReady = showingInfo;
      errorFileName = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
          "GettingTrackInfo");
      // A lookup that was still pending counts as showing info, so the playlist refresh below also
      // uses maxAge 0.
      if (pendingTrackItem != null) {
        showingInfo = true;
      }
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoGenre = savedInstanceState.getString("TrackInfoYear");
      infoComment = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingInfo = false;
    }

    // Get the intent
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Audio151916_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio151916_track_types,
          R.array.Audio151916_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Start async load of playlist
        long maxAge = 24 * 3600 * 1000; // 24 hours
        if (trackInfoReady || showingInfo) {
          maxAge = 0; // Always refresh while track info is shown
        }
        startPlaylistManagerLoad(maxAge);
      } else {
        // Create the default playlist from the resources
        String path = "Audio151916/playlist_618747_57219_151916";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = path;
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio151916_track_files,
            R.array.Audio151916_track_titles, R.array.Audio151916_track_descriptions,
            R.array.Audio151916_track_types);
        trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = this.getClass().getName();
        playlist = trackExpander.build();

        // Display the list as soon as possible
        refreshList();
      }
    } else {
      // After recreation these flags come from the saved state instead, so they are only computed
      // on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio151916_track_types,
            R.array.Audio151916_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio151916_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
