/*
 * Shows one fixed audio playlist as a scrolling list with a player bar, and drives playback
 * through a bound AudioService and download and cache state through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays, or, when it can be expanded, loaded,
 * expanded and saved as a JSON file by a playlist manager service that reports back through local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves, cancels
 * the cache sync and undoes all of it, so service and view references are only meaningful between
 * those two calls. Player broadcasts and a one-second polling runnable keep the seek bar, times,
 * title, play/pause buttons and a blinking paused time in step. The context menu and dialogs add
 * track info fetched by async tasks (kept across configuration changes), sharing, downloads, and
 * setting a track as a ringtone, notification or alarm after permission checks.
 */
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
import android.content.res.AssetFileDescriptor;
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

public class Audio151921 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sound-type codes with three uses: context-menu group ids, values stored in pendingType, and
     * the permission request codes that onRequestPermissionsResult switches on.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    /**
     * Context-menu group ids that onContextItemSelected switches on. The item id of each entry
     * carries the playlist position, so one group id serves every row.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_START_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_START_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_HERE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 19;
    /**
     * Dialog ids for the activity's managed-dialog calls (showDialog, onCreateDialog,
     * onPrepareDialog). They are a separate id space from the menu groups above, so the clash with
     * SET_AS_NOTIFICATION does not matter.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WORKING = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It is kept apart from 1 to 3, which are used as runtime-permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Delay between seek bar polls made by progressRunnable and updateSeekBarAndControls.
     */
    private static final long ONE_SECOND = 1000L;
    /**
     * Maximum playlist age passed to the manager's LOAD action: 24 h × 60 min × 60 s × 1000 ms =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    // Activity retained across configuration changes
    private boolean retained;

    /**
     * The activity's own playlist. It stays null until built or loaded. onServiceConnected may
     * swap it for the service's instance when both name the same playlist, after which both refer
     * to one object.
     */
    private Playlist playlist;
    /**
     * Sound type and row position saved while permission dialogs or the write-settings screen are
     * open. -1 in either means nothing is pending, and every path that ends the request resets
     * both to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    // Views and controls
    protected LinearLayoutManager layoutManager;
    /**
     * onCreate calls methods on this with no null check, and several handlers call getAdapter on
     * it, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Play and pause buttons are looked up again whenever null. updatePlayPauseButtons shows
     * exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Refresh action captured in onCreateOptionsMenu. It is null before the menu exists or when
     * needRefreshAction removed the item, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved in the
     * bundle, and the receivers compare it with the no_track string to tell a placeholder from a
     * real title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Single reused toast, so quick taps on shuffle or repeat replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested stops onStart from
     * calling bindService again while an earlier bind is still pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set when a refresh animation is wanted before refreshMenuItem exists. onCreateOptionsMenu
     * then starts it. It is saved in the bundle so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is true only for expandable
     * playlists and is saved across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built directly from resources. onRestart and onStop check it.
     */
    private boolean playlistExpandable;

    /**
     * Feature switches. They decide both which context-menu entries onCreateContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so no receiver is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // Audio service, service connection and sync task
    private AudioService audioService;
    /**
     * Set in cacheConnection's onServiceConnected. Context actions fall back to explicit service
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running cache reconciliation task. It is started on each cache bind and cancelled in
     * onStop.
     */
    private CacheSyncTask syncTask;
    private boolean cacheBound;

    // Default color, also used to look up the app title for sharing
    int defaultColor = -1;

    /**
     * When true, refreshList or onServiceConnected start the playlist at track 0 once, then clear
     * it. onCreate resets it to false.
     */
    private boolean playOnLoad;
    /**
     * Track position from the "AutoPlayTrack" intent extra, or -1 for none. It is used once by
     * refreshList or onServiceConnected, whichever can act first, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility flipped on each blink tick. The tick shows the time when this is true, then
     * inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from async-task
     * callbacks change the UI on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable alternates the current-time text between visible and invisible on each tick, so
     * the time blinks while playback is paused. stopBlinkingTime stops it and leaves the text
     * visible.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. A position of -1 is treated as
     * unknown and shown as 0:00. Each run schedules the next only while isPlaying is true, so
     * polling ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String text;
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // Rescheduling on the seek bar keeps the loop on the UI thread. Playing and
                    // Preparing broadcasts restart it through updateSeekBarAndControls.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, ONE_SECOND);
                }
            }
        }
    };

    // Display rotation when the activity was created
    private int lastRotation = -1;

    // Track information
    AudioItem trackInfoItem;
    /**
     * Text shown by the track info dialog. These fields are written before showDialog and read in
     * onPrepareDialog, and are saved in the bundle so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog is open. The OK and cancel listeners clear it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description. onSaveInstanceState reads it from the view and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The metadata task in progress. Cancelling the progress dialog or onDestroy cancels it, and
     * every result path nulls it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed. isNewTrackInfoUrl compares against
     * it so that URL is not fetched again and gets the basic dialog directly. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadTrackInfoUrl;
    private TrackInfoTask trackInfoRequest;

    private static boolean enabled = true;

    /**
     * Shared static helper that isParentReachable uses to decide whether the parent activity can
     * be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track. A title with optional artist, album and year gives "Title
     * (artist, album, year)", leaving out empty parts. Remote items also get " " and their URI.
     * With no title, the URI is used. Example: title "Song", artist "A", year "1999", no album
     * gives "Song (A, 1999)". An item with nothing at all passes an empty label to listening_to.
     */
    private String describeItem(AudioItem currentItem) {
        String label = "";

        if (currentItem != null) {
            String title = currentItem.title;

            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";

                    if (hasArtist) {
                        label = label + artist;

                        if (hasAlbum) { label = label + ", " + album; }
                        if (hasYear) { label = label + ", " + year; }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) { label = label + ", " + year; }
                    } else if (hasYear) {
                        label = label + year;
                    }

                    label = label + ")";

                } else {
                    label = title;
                }

                // The link is added only for remote items, because a local file path means nothing
                // to whoever receives the share.
                if (currentItem.isRemote()) {
                    if (label.length() > 0) { label = label + " "; }
                    label = label + currentItem.uri;
                }

            } else {
                // A track with no title falls back to its URI. If that is also empty, the label
                // stays empty.
                String uri = currentItem.uri;

                if (uri != null && uri.length() > 0) {
                    label = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of the set-as-sound flow, run once write-settings access is confirmed. It
     * records the request, then needs WRITE_EXTERNAL_STORAGE. If already granted, it calls
     * setAsSound at once. If not, it asks the system, showing an explanation dialog first when the
     * platform suggests one. The answer arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int soundType, int itemIndex) {
        pendingType = soundType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is suggested, a confirm dialog explains why storage access is
            // needed. Only its OK button goes on to the system request, and Cancel or dismissal
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The sound type is the request code, so
                                    // onRequestPermissionsResult knows which sound to set and
                                    // reads the row from pendingItemIndex.
                                    ActivityCompat.requestPermissions(Audio151921.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the system permission prompt is shown straight away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Maps this class's SET_AS_* codes to the matching RingtoneManager type. Any other
            // value does nothing.
            switch (soundType) {
                case SET_AS_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case SET_AS_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }

            // The request finished at once, so nothing is left pending.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
     * passes 0 while the track info dialog is being restored and ONE_DAY otherwise, and onRestart
     * passes ONE_DAY.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.action.LOAD", null, this, Audio151921_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151921_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Result path for live-stream metadata. It fills the dialog fields and shows the info dialog.
     * All UI work is posted to the main-thread handler, because the callback that calls this may
     * not run on it.
     */
    private void showTrackInfo(AudioItem track, final StreamMetadata metadata) {
        // Clearing these at once means a later cancel of the progress dialog finds no task to
        // cancel, and onSaveInstanceState stops saving the item as a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem item = track;

            // The runnable removes the progress dialog before showing the result, so the progress
            // and result dialogs never stay on screen together.
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_WORKING);

                        // StreamMetadata.empty() is compared by identity. It is what the caller
                        // passes for a URL that failed before, and it leads to the title-only
                        // branch.
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            String crlf = System.getProperty("line.separator");

                            // When the stream reports a current song, it follows the item title
                            // after a blank line, as in "Station" + line break + line break +
                            // "Song".
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // A nonzero status counts as online. Each listener figure is formatted
                            // through its own string resource and joined with line separators.
                            String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                            trackInfoShoutcast = status + crlf + currentListeners + crlf + peakListeners + crlf + maxListeners + crlf + bitrate;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Stream metadata has no artist, album or year, so those sections are
                        // cleared and onPrepareDialog hides them. The scroll offset is reset for
                        // the new content.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        // The analytics label records whether this URL had not failed before.
                        Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfoUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                }
            );
        }
    }

    /**
     * Colors the shuffle indicator with activeColor in SHUFFLE mode and inactiveColor otherwise.
     * It does nothing when the control bar has no shuffle view.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color = inactiveColor;

            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * saves the mode by name, and shows msg when it is non-empty. The options menu passes null for
     * msg, so no toast appears there.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            // Switching to SHUFFLE shuffles the local playlist. Switching to SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is only shuffled again when there is no local playlist or
                // hasSameOrder reports its order differs from the local one. A copy already in the
                // same order is left alone.
                if (playlist != null ? !otherPlaylist.hasSameOrder(playlist) : true) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The stored name is read back by getShuffleMode with valueOf, so it must stay an enum
        // constant name.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat icon and tint: ONE_TRACK shows the repeat-one icon in active color,
     * ALL_TRACKS the plain repeat icon in active color, and OFF or any other value the plain icon
     * in inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color = inactiveColor;

            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Pushes the repeat mode to the service first so playback picks it up, then to the local
     * playlist, the icon, and preferences (key "REPEAT_MODE", enum name). The toast is shown only
     * when msg is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener handles both buttons, so callers switch on the button id. Back or
     * outside-tap goes to cancelListener, which lets callers clear pending state on every way out.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned. From
     * API 23 the system's per-app switch decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /*
     * Hand the loaded playlist to the audio service, keeping the current track.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Does nothing unless both a service and a new playlist exist. If the service has no
        // playlist yet, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service's playlist already matches the activity's current one, the
                // current-index work below is skipped and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing some other playlist, so it is left untouched and this
                    // method hands nothing over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Starts from the service's own current index. It is replaced when the index
                    // is -1 or no longer points at the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Looks up the playing item in the new playlist by identity first,
                            // then by URI. For example, an item reloaded from JSON may be a
                            // different object with the same URI and is still found.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves the new playlist's
                    // current index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the live player state so a later savePlaybackState writes what the
                // service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            // The retry counter restarts at 0 for the freshly handed-over playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Synchronize cache for content on this page
    ///////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Owning activity, set by cacheConnection before execute. The task reads the activity's
         * playlist and both services through it.
         */
        Audio151921 activity;
        
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on a worker thread. For each playlist track it brings the cache record in line with
         * the files on disk and with the player's state, then returns whether any record changed
         * so onPostExecute can redraw the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed, existing cache files are treated as missing, so
                // records fall back to uncached or NONE.
                boolean cacheAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The current-track checks apply only when the service is on this playlist.
                    // Otherwise currentItem is the empty item, which should match no track.
                    boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();

                    for (int i = 0; i < items; i++) {
                        // onStop cancels the task, and this check at the top of each pass stops
                        // the loop soon after.
                        if (isCancelled()) { break; }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameItem(currentItem);

                            // Tracks without a cache record are skipped for file and status
                            // checks, but still get the current-track state update below.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem trackInfo = activity.audioCacheService.getCacheItem(uri);

                                // A record marked cached whose file no longer exists, or when
                                // caching is not allowed, is marked not cached.
                                if (trackInfo.cached) {
                                    if (!(cacheAllowed && activity.audioCacheService != null && trackInfo.fileName != null && trackInfo.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(trackInfo.fileName)).exists())) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (trackInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = cacheAllowed && activity.audioCacheService != null && trackInfo.fileName != null && trackInfo.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(trackInfo.fileName)).exists();

                                    if (fileFound) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Acts on the record's state: a QUEUED download is requested when
                                // the network allows downloads and the item is downloadable and
                                // not live.
                                CacheItem.CacheState state = trackInfo.state;

                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!onPlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track takes its state from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // player state leaves the record as it is.
                            if (onPlaylist && currentTrack) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    newState = null;
                                }

                                if (newState != null) {
                                    activity.audioCacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service only the file reconciliation runs, and play
                    // states are not touched.
                    int items = activity.playlist.size();

                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) { break; }

                        AudioItem trackInfo = activity.playlist.getItem(i);

                        if (trackInfo != null) {
                            String uri = trackInfo.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // Cached with its file present needs no change, so continue skips
                                // the changed flag below.
                                if (item.cached) {
                                    boolean fileFound = cacheAllowed && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists();

                                    if (!fileFound) {
                                        activity.audioCacheService.setCached(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = cacheAllowed && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists();

                                    if (fileFound) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records in any other state are left alone and do not count
                                    // as a change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task has raw types. onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled task or one that changed nothing leaves the list as
         * it is, and otherwise the whole adapter is redrawn.
         */
        @Override
        protected void onPostExecute(Object object) {
            boolean changed = ((Boolean) object).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Broadcast receivers
    ///////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts about state, position, now-playing text and errors,
     * registered in onStart. While the service is playing some other playlist, every broadcast is
     * ignored, so another screen's playback never changes this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before any action, so the title and seek bar only ever reflect this
            // activity's playlist.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
                // The state name goes through valueOf, so a broadcast without the STATE extra,
                // which gives null, or with an unknown name throws here.
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is loading: show its title and the pause button, stop any
                    // blinking, and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again before it is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();

                        // A real title or error message is cleared on stop, while the no-track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Recomputes max, position and times, and restarts the one-second polling
                    // runnable.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;

                    // Shows the play button and starts the blinking time that marks a paused
                    // track.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track play icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing. Only the bar and the
                // current-time text change.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track placeholder.
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
                // The error message is shown in the title area and stays until the next title
                // update.
                String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the local one, is
     * handed to the service and redrawn. A failed load falls back to expanding from resources. An
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or is on the same playlist as the old local one.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences, so the user's latest shuffle and repeat choices
                // override whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static holder, which expandPlaylist
                // and savePlaylist also write.
                Playlist newPlaylist = Audio151921_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylistToService may have left the service alone. When samePlaylist
                    // holds, the new playlist is still forced onto the service below.
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written straight
                    // back to the file.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Make sure controls are present
                    updateSeekBarAndControls();

                    // Start blinking when paused
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }

            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from resources instead
                expandPlaylist();

            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but with no save here, because the expand request
                // already asks the manager to save after expanding.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio151921_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new playlist before it is
                    // handed over.
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stop refresh animation whether there's a playlist or not
                stopRefreshAnimation();

            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name. A missing extra is ignored, but an unknown
                // name makes valueOf throw.
                String s = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");

                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error ends the spinner. Save and load errors leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // AndromoActivity override methods
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If the app may now write settings and a request is
     * pending, it moves on to the storage permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        // Always passed to the base class, including the write-settings result, so the base can
        // handle its own request codes.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: views and listeners first, then saved-state restore, then the playlist
     * source decision, which may call refreshList and so needs recyclerView and layoutManager
     * ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio151921_activity_title);

        // Inflates the control bar into the stub. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(0xffffffff);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every player-bar control sends its clicks to onClick, which tells them apart by view id.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that item changes do not change its own size, so adapter
        // updates avoid a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the default color
        if (defaultColor == -1) {
            // Looked up once. The value is later passed to AppInfo.getAppName when share text
            // falls back to the app name.
            defaultColor = AppInfo.getDefaultNameId(this);
        }

        // shared state
        boolean gettingTrackInfo = false;

        // Check for configuration change
        if (savedInstanceState != null) {
            // Restores dialog and status state saved by onSaveInstanceState, using the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was in progress. onCreate records that so the
            // playlist load below uses a zero max age.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These override the defaults. A restart while the manager is busy keeps the saved
            // values instead of recomputing them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent has no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // While the manager is already loading or expanding, no new request is sent. Its finishing
        // broadcast will fill the list.
        if (Audio151921_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start (no saved state), whether the playlist can be expanded is worked
            // out from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio151921_track_types, R.array.Audio151921_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner. A plain load runs without it.
            if (Audio151921_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            // Expandable playlists are loaded from the saved JSON file through the manager, and
            // the result arrives as a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151921_track_types, R.array.Audio151921_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info dialog being restored asks for a zero max age. Otherwise a saved
                // playlist up to a day old is allowed.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : ONE_DAY);

            } else {
                // Non-expandable playlists are built here directly from the resource arrays, with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio151921/playlist_618747_57219_151921";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio151921_track_files,
                        R.array.Audio151921_track_titles,
                        R.array.Audio151921_track_descriptions,
                        R.array.Audio151921_track_types);
                // The owner class name ties the built playlist to this activity, for playlist
                // identity checks.
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

               refreshList();
            }
        }

        // Set audio stream from speaker or headset to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is kept in lastRotation.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colors from the toolbar theme, until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // Built once and reused by showDialog, so its content is filled in onPrepareDialog,
            // not here.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the dialog is not shown
                                // again after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Indeterminate progress shown while metadata is fetched. The fetch itself starts in
            // onPrepareDialog.
            case DIALOG_TRACK_INFO_WORKING: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog aborts the running task and forgets
                            // the item. removeDialog makes the next request build a fresh dialog,
                            // which calls onPrepareDialog again and starts a new fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_WORKING);
                            }
                        }
                    }
                );
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share action is on action bar/toolbar by default
        if (shareOnActionBar) {
            // Share is forced onto the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh action is present only when enabled/used
        if (needRefreshAction) {
            // Captured so startRefreshAnimation and stopRefreshAnimation can expand and collapse
            // it. An animation requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata fetch so its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that set handled to false also pass the item to the base
     * class, as does any id not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            // Saves the list position and player state, then asks the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                // Saved first so refreshList can restore the scroll position once the rebuilt
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio151921");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Shuffle items are applied here but still passed to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items are handled here only when a playlist exists. Otherwise the base class
            // gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            // Share text comes from the prepared service's now-playing text (plus the URI for
            // remote items), or else from the local current track, or else from the app name.
            case R.id.share: {
                    String currentTrack = "";

                    // The no-track placeholder is not shared as if it were a title.
                    if (audioService != null && audioService.isPrepared()) {
                        String trackName = audioService.getNowPlayingText();

                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            currentTrack = getString(R.string.listening_to, trackName);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        // A remote stream's URI is added after the text, separated by a space when
                        // text already exists.
                        if (currentItem != null && currentItem.isRemote()) {
                            if (currentTrack.length() > 0) {
                                currentTrack = currentTrack + " ";
                            }

                            currentTrack = currentTrack + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrack = describeItem(playlist.getCurrentItem());
                    }

                    // describeItem never returns an empty string, so this fallback applies only
                    // when neither branch above produced text.
                    if (currentTrack.length() == 0) {
                        String title = AppInfo.getAppName(this, defaultColor);
                        currentTrack = getString(R.string.listening_to, title);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, currentTrack);

                    startActivity(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // The base class gets a chance at anything not fully handled here.
        if (!handled) {
            // Always pass to super for checking
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves list position and player state on every pause, so refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Fills the track info dialog from the fields, or starts the metadata fetch for the progress
     * dialog. It is called on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream stats, description) has a heading, a
        // divider and a text. All three are shown when the field is non-empty and hidden (GONE)
        // when it is empty.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while the flag is set, which onSaveInstanceState and onCreate carry
                // across rotation.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Update dialog content
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        // An empty or null title shows the no-title string instead.
                        String title = trackInfoTitle;
                        String altTitle = getString(R.string.track_has_no_title);

                        if (tv != null) {
                            tv.setText((title != null && title.length() > 0) ? title : altTitle);
                        }

                        // Hidden sections use GONE, so they take no room in the scroll view.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // text. Scrolling earlier would be cut short by the empty
                                    // layout.
                                    scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Starts a metadata fetch for trackInfoItem, chosen by track kind: assets and
            // downloadable files use an AssetInfoTask or DownloadInfoTask, and live streams use
            // RemoteTrackInfoTask unless their URL failed last time.
            case DIALOG_TRACK_INFO_WORKING: {
                // The pending item is set by onContextItemSelected, or restored from the bundle
                // after rotation.
                AudioItem track = trackInfoItem;

                if (track != null) {
                    // Non-live tracks read embedded tags (artist, album, year) through a
                    // MetadataListener.
                    if (!track.type.isLiveStream()) {
                        trackInfoItem = track;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata) {
                                // Cleared first so a cancel of the progress dialog no longer
                                // points at a finished task.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // On success the tag fields fill the dialog, with no stream stats.
                                if (handler != null && metadata != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO_WORKING);
                                                trackInfoTitle = track.title;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoAlbum = metadata.album;
                                                trackInfoYear = metadata.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = track.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                                            }
                                        }
                                    );
                                } else if (handler != null) {
                                    // Failure replaces the progress dialog with a load-problem
                                    // message.
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO_WORKING);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(Audio151921.this);
                                                builder.setTitle(R.string.track_info_dialog_title).setMessage(R.string.track_info_load_problem_message)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                        .create().show();
                                            }
                                        }
                                    );
                                }
                            }
                        };

                        // Bundled tracks are opened from the app's assets.
                        if (track.isAsset()) { // asset
                            trackInfoTask = new AssetInfoTask(listener);
                            // Pass the file to the task
                            try {
                                // The asset path is the playlist folder plus the track URI, or the
                                // URI alone when the folder is null or empty. Example: folder
                                // "music" and URI "a.mp3" give "music/a.mp3".
                                String uri = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = uri;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                ((AssetInfoTask) trackInfoTask).execute(fd);
                            } catch (IOException ioe) {
                                // A missing asset clears the pending fetch and shows the same
                                // load-problem dialog as a failed tag read.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO_WORKING);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(Audio151921.this);
                                                builder.setTitle(R.string.track_info_dialog_title).setMessage(R.string.track_info_load_problem_message)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                        .create().show();
                                            }
                                        }
                                    );
                                }
                            }

                        } else { // other

                            // Any other non-live track has its tags read from its URI by a
                            // download task.
                            trackInfoTask = new DownloadInfoTask(listener);
                            ((DownloadInfoTask) trackInfoTask).execute(track.uri);
                        }

                    } else {
                        // A stream URL that did not fail last time is fetched again. A known-bad
                        // one skips straight to a title-only dialog.
                        if (isNewTrackInfoUrl(track.uri)) {
                            trackInfoItem = track;

                            // Stream results arrive through two callbacks: metadata on success, or
                            // a path result carrying an error code.
                            RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onMetadataResult(StreamMetadata metadata) {
                                    showTrackInfo(track, metadata);
                                }

                                @Override
                                public void onPathResult(String path, int errCode) {
                                    // A cancel code gets the cancelled message. Every other code
                                    // counts as a load error.
                                    if (errCode == RemoteTrackInfoTask.CANCELLED) {
                                        onMetadataCancelled(track);
                                    } else {
                                        onMetadataLoadError(track, errCode);
                                    }
                                }

                                // Records the URL as bad so the next request for it skips the
                                // fetch, and shows "not found" for NOT_FOUND and a general problem
                                // message otherwise.
                                void onMetadataLoadError(AudioItem audioItem, int error) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        final AudioItem item = audioItem;
                                        final int metadataError = error;

                                        handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Written inside the posted runnable, so it is on
                                                    // the main thread when onSaveInstanceState saves it.
                                                    lastBadTrackInfoUrl = item.uri;
                                                    removeDialog(DIALOG_TRACK_INFO_WORKING);

                                                    int resId = (metadataError == RemoteTrackInfoTask.NOT_FOUND) ?
                                                            R.string.track_info_stream_not_found_message : R.string.track_info_stream_load_problem_message;
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio151921.this);
                                                    builder.setTitle(R.string.track_info_dialog_title).setMessage(resId)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.cancel();
                                                                }
                                                            })
                                                            .create().show();
                                                }
                                            }
                                        );
                                    }

                                    Analytics.trackEvent("Audio", "Show Track Info", "Error 7.html");
                                }

                                // Cancellation does not mark the URL as bad, so a later request
                                // fetches it again.
                                void onMetadataCancelled(AudioItem audioItem) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio151921.this);
                                                    builder.setTitle(R.string.track_info_dialog_title).setMessage(R.string.track_info_stream_load_cancel_message)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.cancel();
                                                                }
                                                            })
                                                            .create().show();
                                                }
                                            }
                                        );
                                    }

                                    // Called directly rather than in the posted runnable.
                                    removeDialog(DIALOG_TRACK_INFO_WORKING);

                                    Analytics.trackEvent("Audio", "Show Track Info", "Error 7.html");
                                }
                            };

                            // Keeping the task in trackInfoTask lets the progress dialog's cancel
                            // listener abort it.
                            trackInfoTask = new RemoteTrackInfoTask(listener);
                            ((RemoteTrackInfoTask) trackInfoTask).execute(new String[]{track.uri});
                        } else {
                            // Known-bad URL: show what the item itself has, through the
                            // empty-metadata branch of showTrackInfo.
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }

                } else {
                    // No pending item, as when the progress dialog is prepared without one, gives
                    // a load-problem message instead of a fetch.
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_WORKING);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio151921.this);
                                    builder.setTitle(R.string.track_info_dialog_title).setMessage(R.string.track_info_load_problem_message)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .create().show();
                                }
                            }
                        );
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }

            // Other dialog ids need no preparation here.
            default: {
                return;
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);

        if (mode != null) {
            SubMenu sub = mode.getSubMenu();

            if (sub != null) {
                // Any mode other than SEQUENTIAL ticks the "on" entry.
                int checked = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = sub.findItem(checked);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);

        if (mode != null) {
            SubMenu sub = mode.getSubMenu();

            if (sub != null) {
                int checked = R.id.repeat_mode_off;

                Playlist.RepeatMode state = getRepeatMode();

                switch (state) {
                    case ALL_TRACKS:
                        checked = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checked = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        checked = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = sub.findItem(checked);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. The request code is the SET_AS_* type chosen in
     * requestRingtonePermission, and a grant sets that sound for the pending row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                // A denial, or an empty result from an interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Whatever the outcome, the pending request is over once the result arrives.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED expands again, and SAVED reloads the saved file with a day's
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio151921_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept for a configuration change. onPause clears the
        // mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saved only while a fetch is pending, so on restore its presence alone tells onCreate a
        // fetch was in progress.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadTrackInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps the spinner and refresh-action state across rotation.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, then brings the
     * controls up to date with whatever is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stream type is read again on each start, so a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getStreamType(this);
        Intent intent = null;

        // Skips binding when already bound or when a bind is still pending, so one connection is
        // not bound twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed. playerConnection's onServiceConnected
            // then does the real setup.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start. Its connection selects the cache files and
        // starts a CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listens for every AudioService broadcast that AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");
            // The default category matches the category the senders are expected to set on these
            // actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls first show the disabled no-track
        // state, and onServiceConnected then fills them in.
        updateSeekBarAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        /*
         * Save the current playlist, unless it is already being saved
         * or expanded.
         */
        if (playlistExpandable && !Audio151921_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist to its JSON file through the manager, unless the manager is
            // already saving or expanding it.
            savePlaylist();
        }

        // Stops the cache reconciliation, since the cache service is unbound next.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistered in onStop so broadcasts never reach a stopped activity. onStart registers
        // fresh receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the next use looks them up again. A null trackTitleView also makes
        // updateSeekBarAndControls set the title afresh.
        trackTitleView = null;
        seekBar = null;
        // The action view is collapsed on stop. A pending expansion restarts it through
        // PLAYLIST_EXPANDED handling or onCreate.
        stopRefreshAnimation();

        // Blinking restarts in onServiceConnected after the next bind when still paused.
        stopBlinkingTime();

        // Stops the blink timer even when stopBlinkingTime skipped it because no time view was
        // found yet.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    // Color the music controls to match the toolbar swatch
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // A color of -1 means no swatch color, and then the control bar background is left as it
        // is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The title text color from the swatch becomes the active color for all player controls.
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Custom methods
    ///////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs() {
        // Named preference file that holds the shuffle and repeat modes. Scroll position and
        // player state go into the activity's own getPreferences file instead.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. The fallbacks to the playlist, the
     * service and then OFF apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored name must be a RepeatMode constant, or valueOf throws.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same
     * fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 (no row fully visible, or an empty list) is saved as row 0.
            if (firstItem == -1) {
                firstItem = 0;
            }

            // The activity's own preference file, which refreshList reads "listIndex" back from.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        // The state is saved by enum name so it can be turned back into a
                        // constant.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Localized name of a RingtoneManager sound type, used in error toasts.
     */
    private String getSoundTypeName(int soundType) {
        int strId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are valid. SET_AS_* codes must be mapped
                // before calling.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(strId);
    }

    /**
     * False for a null URL or the URL that last failed. For example, after "u1" fails, "u1" gives
     * false and "u2" gives true.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return (url != null) && (!url.equals(lastBadTrackInfoUrl));
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take calls, so it is not offered ringtone setting.
     * When the telephony service is unavailable, a phone is assumed.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            // Tablets without a radio report PHONE_TYPE_NONE here.
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * First step of the set-as-sound flow when the app may not write system settings. It records
     * the request and offers to open the system screen for this package. The result returns to
     * onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingType = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user can allow this package to
                            // modify system settings.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Expands the refresh action view to show progress. Without a menu item yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean waitForMenuItem = true;

        if (refreshMenuItem != null) {
            waitForMenuItem = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // True only when the start had to be deferred.
        startProgressWhenReady = waitForMenuItem;
    }

    /**
     * Collapses the action view if there is one and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Empty or null messages are ignored. The toast is created once and then only its text
     * changes.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows pause while this activity's playlist is playing, and play in every other case,
     * including when the service plays a different playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to make one playlist track the given sound type, after checking, in
     * order: external storage is mounted, a playlist exists, the index is valid, the track is not
     * a live stream, and a ringtone is only set on a device with phone service. Each failed check
     * shows its own toast.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // The storage check comes first, and its toast names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file to use as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the type are passed so the service can
                        // find the file. Its result broadcasts go to SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works out the active and inactive tint colors and applies them to every player-bar control.
     * -1 means take the text color from the toolbar theme attribute. Any other value is used as
     * the active color directly.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, attr));
                activeColor = titleTextColor;
            }
        } else {
            activeColor = titleTextColor;
        }

        // Without a toolbar theme attribute, the inactive color equals the active color.
        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            // The inactive color is derived from the theme and the active color, and is used for
            // shuffle and repeat when they are off.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, attr), activeColor);
        }

        // Play, pause, prev, next and the time texts use the active color. Shuffle and repeat
        // start inactive, and their update methods recolor them per mode.
        ImageView pv = (ImageView) findViewById(R.id.play);

        if (pv != null) {
            pv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.pause);

        if (pv != null) {
            pv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        pv = (ImageView) findViewById(R.id.prev);

        if (pv != null) {
            pv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.next);

        if (pv != null) {
            pv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive here. onServiceConnected's updateShuffleIcon and
        // updateRepeatIcon give them their real colors.
        pv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (pv != null) {
            pv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        pv = (ImageView) findViewById(R.id.indicator_repeat);

        if (pv != null) {
            pv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /*
     * Set the text of the current time textbox
     */
    private void setCurrentTimeText(String timeText) {
        // Looked up lazily because the view lives in the inflated control bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /*
     * Set the text of the total time textbox
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /*
     * Set the text of the track title textbox
     */
    private void setTrackTitle(String title) {
        // Recorded even when no view exists, so onSaveInstanceState and the Stopped checks see the
        // latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of one row. It sets the local current index, hands the playlist to the
     * service with retries reset and auto-start off, and sends the play command with the track
     * index. If the service is not bound, it also binds with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set first so the playlist handed to the service already points at the
            // chosen row.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter. A null adapter or null item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                int startIndex = 0;

                // Handing the whole playlist over makes later next and prev go through the
                // service.
                audioService.setPlaylist(playlist);
                audioService.retryCount = startIndex;
                audioService.setAutoStart(false);

                // The play command carries TRACK_INDEX. startService delivers it even when the
                // binding is not yet complete.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Force titlebar update
                trackTitleView = null;

                // When not bound, the play intent also serves as the bind intent. Otherwise the
                // controls are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    /*
     * Refresh the list and progress bar.
     */
    private void refreshList() {
        // Creates the adapter on first call and swaps the playlist into it afterwards, restores
        // the saved scroll position, then may start autoplay.
        if (recyclerView == null) {
            return; // nothing to do
        }

        // The activity is passed three times, once for each role it fills for the adapter
        // (context, click listener and context-menu listener).
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio151921);

            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last known scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or row 0 if none was saved.
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Start playlist from item
        if (playlist != null && audioService != null) {
            // Autoplay only runs once both playlist and service exist. Otherwise
            // onServiceConnected handles it when the service arrives.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // It plays only when the service is stopped, or paused on some other playlist, so
                // it never interrupts playback already running.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay request is used up even when playback was not started.
                autoPlayTrack = -1;

            } else if (playOnLoad) {
                // Playlist-level autoplay starts from the first row under the same conditions.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending there is nothing to reset.
                return;
            }

            // Cleared so a later list refresh does not start playback again.
            playOnLoad = false;
        }
    }

    /*
     * Expand the current playlist.
     */
    private void expandPlaylist() {
        // The application context is used so the service request does not hold this activity.
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151921_PlaylistManager.class);
        // An expander with no tracks added, carrying the path, origin, current modes and owner
        // name, is placed in the manager's static holder. The manager then fills in tracks from
        // the resource ids sent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio151921/playlist_618747_57219_151921";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio151921_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151921_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151921_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151921_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151921_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151921_playlist.json");
        // Asks the manager to save the expanded playlist to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    /*
     * Save the playlist.
     */
    private void savePlaylist() {
        // Saves the playlist through the manager. The playlist goes through the static holder and
        // only the filename travels in the intent, so the holder must be set before the service
        // runs.
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151921.PlaylistManager.action.SAVE", null,
                this, Audio151921_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151921_playlist.json");
        Audio151921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /*
     * Update the time position of the seekbar.
     */
    private void updateSeekBarAndControls() {
        // Looked up fresh each time because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Enabled only when the service is playing this activity's playlist. Otherwise the
            // whole bar is reset to the no-track state.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are only meaningful once the player is prepared. Before
                // that the bar stays at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // Set the title during initialization
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition means unknown and shows 0:00. The same rule applies to
                    // the duration below.
                    int progress = audioService.getPosition();
                    String text;

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // Example: a duration of 185000 ms would be formatted by TimeFormatter and
                    // shown as the total, and -1 shows 0:00.
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    // Starts the one-second poll. progressRunnable keeps rescheduling itself until
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, ONE_SECOND);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every update, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek. Programmatic setProgress calls from polling
                            // and broadcasts also fire this callback and must not seek.
                            if (fromUser) {
                                if (audioService != null) {
                                    // Seeks only while the service is still on this playlist, but
                                    // the time text follows the thumb either way.
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // The service is non-null in this branch, so its state decides which button shows.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Service missing or playing something else: disable seeking, zero both times,
                // show play, and show the no-track placeholder.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();
                // Redraws the rows so none of them still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible. It does nothing until the time view has been
     * looked up.
     */
    private void stopBlinkingTime() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as the local one.
     * Most controls and receivers check this before acting.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null) {
            return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Service connection
    ///////////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player service binding completes. It stores the service, refreshes
        // controls, resumes blinking if paused, reconciles playlists, runs any pending autoplay,
        // and recolors the mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives access to the service instance through its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks the binding complete, so later onStart calls do not bind again.
            serviceBound = true;

            // Start syncing seekbar progress and feed controls
            updateSeekBarAndControls();

            // Start blinking when paused
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // Playlist reconciliation needs both a local playlist and a service.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it. When it is the same playlist, the
                // activity adopts the service's instance so both share the current index and
                // player state.
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    // A service playing some other playlist is left alone. The local playlist is
                    // not pushed onto it.
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        // After this both fields refer to one object, which setPlaylistMode's
                        // order check allows for.
                        playlist = otherPlaylist;
                        int startIndex = 0;
                        audioService.retryCount = startIndex;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the local playlist,
                    // with retries reset and auto-start off.
                    int startIndex = 0;

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = startIndex;
                    audioService.setAutoStart(false);
                }

                // Pending autoplay from the launching intent wins over playOnLoad, and both are
                // cleared after use.
                if (autoPlayTrack >= 0) {
                    // Start playing from autoplay track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;

                } else if (playOnLoad) {
                    // Start playing from first track
                    playTrack(0);
                    playOnLoad = false;
                }
            }

            // Icons follow the stored modes, now that the service may have changed its playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag is reset, so the next onStart binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding completes. It selects the shared cache file, merges
        // this activity's cache file into it, and starts a CacheSyncTask against the current
        // playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            // Merging brings this playlist's records into the selected shared cache before the
            // sync task reads them.
            audioCacheService.mergeCache("Audio151921_cache.dat");
            // A new task on each bind. onStop cancels the previous one.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio151921.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////
    // OnClickListener implementation
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Handles player-bar clicks by view id. Clicks with a null view are ignored.
        if (view != null) {
            int viewId = view.getId();

            // Play always hands the local playlist to the service and starts at its current index,
            // or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                /*
                 * Start playing the full playlist.
                 */
                if (audioService != null) {
                    int startIndex = 0;

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = startIndex;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio151921");
                }

            } else if (viewId == R.id.pause) {
                /*
                 * Pause the current track.
                 */
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.stop) {
                /*
                 * Stop the current track.
                 */
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.prev) {
                /*
                 * Cue the previous track.
                 */
                if (isServicePlayingPlaylist()) {
                    // When the service plays this playlist, prev and next go to the service.
                    // Otherwise only the local cursor moves and the list is redrawn, with no
                    // playback started.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Moves the local current index back without playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                /*
                 * Cue the next track.
                 */
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the move was user-requested, not the end of a
                    // track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                /*
                 * Toggle shuffle mode.
                 */
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                /*
                 * Cycle through repeat modes.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
                // step.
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

                    default:
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Recycler view item click implementations
    ///////////////////////////////////////////////////////////////////////////////


    @Override
    public void onItemClick(int pos) {
        // A negative position (no row) is ignored.
        if (pos < 0) {
            return;
        }

        /*
         * User selected this item - update the audio service and
         * initiate playback.
         */
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio151921");
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Context menu event handling
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        // Builds the long-press menu for one row. Each entry uses its action as the group id and
        // the row position as the item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                // A row with an item gets its title as the header and a track-info entry. A null
                // item gets a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when enabled and the device has phone service.
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(SET_AS_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_AS_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu.
        int itemId = item.getItemId();

        // -1 means the item did not come from this menu, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action.
        int groupId = item.getGroupId();

        switch (groupId) {
            // Ringtone, notification sound, alarm sound: do these last because of permission check

            case Audio151921.SET_AS_RINGTONE:
                // Set-as-sound entries check write-settings access first, then storage permission,
                // and act only when the feature is enabled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_AS_RINGTONE, itemId);
                    }
                }
                break;

            case Audio151921.SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_AS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION, itemId);
                    }
                }
                break;

            case Audio151921.SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_AS_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_AS_ALARM, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    // Sharing a row uses describeItem for that track, and a toast reports a
                    // missing item or playlist.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            String currentTrack = describeItem(currentItem);

                            // describeItem never returns an empty string, so this fallback does
                            // not apply in practice.
                            if (currentTrack.length() == 0) {
                                String title = AppInfo.getAppName(this, defaultColor);
                                currentTrack = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                // Requests track info: the item is stored and the progress dialog shown, and
                // onPrepareDialog starts the fetch for it.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null) {
                        currentItem.type.isLiveStream();

                        // Pass the item to the dialog method
                        trackInfoItem = currentItem;
                        showDialog(DIALOG_TRACK_INFO_WORKING);
                    }
                }
                break;

            case CONTEXT_MENU_START_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    // Downloads are requested only for downloadable, non-live tracks, either
                    // directly on the bound cache service or by starting it with a DOWNLOAD
                    // intent.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(currentItem.uri);
                        } else {
                            // Not bound to the cache service
                            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", currentItem.uri);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_START_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null  && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras count as the same, so a shared
                        // code would make later requests reuse earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = currentItem.title;
                        // The play intent carries everything the player needs after a download
                        // finishes without this activity: track index, playlist id, manager
                        // prefix, title and a way to reload the playlist.
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        // The manager prefix and load intent let the player service reload the
                        // saved playlist file by itself.
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX", Audio151921_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio151921_PlaylistManager.createLoadIntent(this, "Audio151921_playlist.json");
                        // The reload intent is wrapped as a PendingIntent with its own unique
                        // request code.
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags of 0 give a plain, mutable PendingIntent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                // With the service bound, the download starts directly with the
                                // autoplay intent. Otherwise the same request goes in a DOWNLOAD
                                // service intent.
                                audioCacheService.startDownload(currentItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Not bound to the cache service
                                Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", currentItem.uri);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio151921");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service, and nothing happens without it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null) {
                        // Deletes the cached file directly when bound, or through a DELETE service
                        // intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentItem.uri);

                        } else {
                            // Not bound to the cache service
                            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", currentItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_FROM_HERE:
                // Both play entries start playback at the chosen row through playTrack.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio151921");
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case CONTEXT_MENU_RESTART:
                // Restart rewinds the playing track to 0 and clears its saved progress. For any
                // other row it only clears saved progress, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean reloadAdapter = false;

                    // Only the service's current track on this playlist is rewound in the player.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        // The seek happens before the cache progress is reset, so both agree at 0.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        reloadAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        reloadAdapter = true;
                    }

                    if (reloadAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class, which decides whether the click was
                // handled.
                return super.onContextItemSelected(item);
        }

        // Every group handled here reports the click as consumed, even when a check skipped the
        // action.
        return true;
    }
}
