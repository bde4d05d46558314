/*
 * An Android screen that lists one fixed set of audio tracks and drives a separately running
 * playback service. On creation, the playlist is either built straight from four resource arrays
 * or requested from Audio151923_PlaylistManager, which answers by local broadcast to
 * PlaylistManagerReceiver. onStart binds to AudioService and AudioCacheService and registers three
 * local receivers, and onStop undoes every one of these steps. Playback changes flow back from
 * AudioService broadcasts into AudioServiceReceiver, which updates the seek bar, the time labels,
 * the title and the play/pause buttons. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both this screen's playlist and the service's. Row context menus add a track-info
 * dialog, ringtone setting behind permission checks, sharing and cache downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Implements the button click listener and both PlaylistAdapter callbacks, so the control bar, row
 * taps and row context menus all come back into this one activity; refreshList passes this
 * activity three times to the adapter constructor for that reason.
 */
public class Audio151923
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the two per-screen support files below, so the playlist file becomes
     * "Audio151923_playlist.json" and the cache file "Audio151923_cache.dat".
     */
    private static final String SUPPORT_FILE_PREFIX = "Audio151923_";
    private static final String CATEGORY = "Audio";
    /**
     * Lower-cases CATEGORY and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return CATEGORY.toLowerCase() + "_event";
    }
    /**
     * Passed to the static helper in isParentReachable.
     */
    private static final String STREAMS_USED = "material";
    private static final String PLAYLIST_FILENAME = SUPPORT_FILE_PREFIX + "playlist.json";
    private static final String CACHE_FILENAME = SUPPORT_FILE_PREFIX + "cache.dat";

    /**
     * Set as the expander path both in expandPlaylist and when onCreate builds the playlist
     * locally, so the two ways of building the playlist use the same path.
     */
    private static final String PLAYLIST_ORIGIN = "Audio151923/playlist_618747_57219_151923";

    /**
     * The first three keys go into the activity's private preferences through savePlaybackState;
     * refreshList reads KEY_LISTINDEX back to restore the scroll position. The remaining keys name
     * entries in the instance-state Bundle written by onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_LISTINDEX = "listIndex";
    private static final String KEY_PLAYERSTATE = "playerState";
    private static final String KEY_CURRENTTRACK = "currentTrack";
    private static final String KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String KEY_CURRENT_BAD_HTML = "LastBad7Html";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean showWelcome = true;
    /**
     * Static, so every instance of this activity shares one checker; used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * These views are looked up lazily by the setters below on first use. onStop clears seekBar
     * and titleView, so the next use looks them up again instead of keeping a view from an earlier
     * layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
     * branches compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved in instance state.
     */
    private String statusText;
    /**
     * -1 means not chosen yet; onCreate fills it from AppInfo.getDefaultNameId before the share
     * code uses it to pick the app name.
     */
    int iconStyle = -1;
    private int toolbarColor;
    /**
     * Carry a ringtone, notification or alarm request across the write-settings screen and the
     * storage permission dialog. -1 in either means nothing is pending; every cancel, denial and
     * completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * Created once by showToast and reused, so a quick second tap on shuffle or repeat changes the
     * text of the same toast rather than queueing a new one.
     */
    private Toast toast = null;
    /**
     * Both are replaced by applyTheme: accentColor tints active controls and text, tintColor tints
     * the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, which keeps a second bind from being issued
     * while the first is still in flight; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's are ignored entirely, so
            // another screen's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The STATE extra must hold the name of an AudioService.PlaybackState constant;
            // Enum.valueOf throws on a null or unknown name.
            if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState stateType = AudioService.PlaybackState.valueOf(state);
                switch (stateType) {
                    // While preparing, the pause button is already shown and position is reset to
                    // zero, so a tap during loading pauses rather than starts a second play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar can be null here after onStop cleared it, so it is looked up
                        // again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track text,
                        // which keeps that message visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi reads the new duration and position and, because the
                        // service is playing, schedules progressUpdater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // A paused track makes the current time blink; every other state calls
                        // stopBlinking.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's play state matches the
                // service; recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same units as the seek bar maximum, which
                // updatePlayerUi sets from getDuration, and TimeFormatter formats it for the
                // label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");

                // A non-empty text is still blanked when the service has stopped and the title is
                // not already no_track, matching the Stopped case; a null or empty text shows
                // no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");

                // A null error message leaves the current title as it is.
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * The binder is a ServiceBinder whose serviceRef is dereferenced and cast to AudioService, so
     * this connection must only be used with that service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is brought up to date first, before any playlist is handed to the service.
            updatePlayerUi();

            // onStop stopped the blinking, so it is restarted here when the service is found
            // paused on this playlist.
            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Reconciles playlists: a service with no tracks receives this screen's playlist, and
            // a service already holding the same playlist keeps its instance, which this screen
            // and its adapter then adopt so they show the service's index and order. A service
            // holding a different, non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();

                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(tempPlaylist)) {
                    playlist = tempPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }

                // Auto-play waits for both the service and the playlist. If the playlist exists
                // when the service connects, it starts here; otherwise refreshList starts it when
                // the playlist arrives. An index from the "AutoPlayTrack" extra wins over
                // autoPlayPending, which plays track 0, and both are cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are drawn from the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * statusText is updated even when no title view exists yet, so the text can still be saved and
     * shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Play and pause are shown as a pair: exactly one of the two is VISIBLE and the other GONE,
     * depending on showPause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while this activity's playlist is playing.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs from
     * BlinkController make the time blink while paused. Nothing happens until currentTimeView has
     * been looked up by setCurrentTime.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Visibility to apply on the next blink run; toggled after each run.
     */
    private boolean timeBlinkOn = false;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    /**
     * On connect the shared cache file is selected and this screen's CACHE_FILENAME is merged into
     * it; only after both calls does CacheSyncTask start, so the task works on the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache(CACHE_FILENAME);

            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground and onPostExecute read
            // everything through it.
            cacheTask.owner = Audio151923.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoTask = null;
        }
    };
    
    /**
     * Always looks the seek bar up again, because onStop clears it. If the service is missing or
     * playing another playlist, every control is reset to zero and no_track. Otherwise the bar is
     * enabled and, once the service is prepared, its maximum, position and both time labels are
     * read from the service.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");                
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text only replaces the title when the title is
                    // unset or shows no_track, so an error message set by the receiver stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos =  audioService.getPosition();
                    String posString = "0:00";

                    // getPosition gives -1 when the position is unknown; the bar then shows 0 and
                    // the label "0:00". getDuration is treated the same way for the total label.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(posString);
                    
                    pos = audioService.getDuration();
                    posString = "0:00";
                    if (pos != -1)
                        posString = TimeFormatter.format(pos);
                    
                    setTotalTime(posString);

                    // Starts the one-second progress loop; progressUpdater keeps rescheduling
                    // itself only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags act: they seek
                // the service when it plays this playlist, and they always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if((fromUser)&&(audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Final button state comes from the service; updatePlayPauseButtons also hides
                // pause when the playlist differs.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service's playlist is the same as this one, as decided by
     * Playlist.isSamePlaylist. A null playlist on either side gives false.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Posted on the seek bar once a second. It stops rescheduling when the service is gone, the
     * seek bar was cleared by onStop, or the service is no longer playing; an unknown position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * This screen's playlist. It may be replaced by the instance the service holds, by the
     * manager's loaded playlist, or by one built in onCreate.
     */
    private Playlist playlist;
    /**
     * Gate the context menu entries; with these starting values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. Enum.valueOf returns a constant or throws,
     * so the fallback chain below runs only when getPrefs returns null; a stored name that is not
     * a ShuffleMode constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, keyed by "REPEAT_MODE" with OFF as the default; an unknown
     * stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Records the first fully visible row so refreshList can scroll back to it; NO_POSITION, as in
     * an empty list, is stored as 0. Does nothing before onCreate has created the layout manager.
     * The player state and current index are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences savedState = getPreferences(0);

        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();

            if (editor != null) {
                editor.putInt(KEY_LISTINDEX, pos);

                if (playlist != null) {
                    editor.putString(KEY_PLAYERSTATE, playlist.playerState.name());
                    editor.putInt(KEY_CURRENTTRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a tap
     * outside goes to cancelListener. The callers use this to clear the pending request on
     * anything but OK.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Prefers the service's now-playing text when it is prepared, appending the stream URI for
     * remote items, for example "Song" plus " " plus the URI. With no prepared service, it labels
     * this playlist's current item. When nothing yields text, the app name is shared instead.
     */
    private boolean onShareMenuItemSelected() {
        boolean consumed = true;

        String listeningTo = "";

        if ((audioService != null) && (audioService.isPrepared())) {
            String currentTrack = audioService.getNowPlayingText();

            if (currentTrack != null) {
                if ((currentTrack.length() > 0) && (!currentTrack.equals(getString(R.string.no_track)))) {
                    listeningTo = getString(R.string.listening_to, currentTrack);
                }
            }

            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
                if (currentItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += currentItem.uri;
                }
            }
        } else if ((playlist != null)&&(playlist.getCurrentIndex() != -1))  {
            listeningTo = buildTrackLabel(playlist.getCurrentItem());
        }

        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, iconStyle));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(shareIntent);

        return consumed;
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint; SHUFFLE only
     * switches the tint to the accent colour and keeps the drawable already shown.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffle_off = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffle_off);
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffle);
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the inactive tint, ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the repeat drawable, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    Drawable repeat_toggled = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeat_toggled);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    Drawable repeat_one_toggled = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(repeat_one_toggled);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    Drawable repeat_all = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeat_all);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeat);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Preferences file shared by every instance of this activity, private to the app; it holds the
     * "PLAYLIST_MODE" and "REPEAT_MODE" entries.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist, shuffling it when switching on, then on the service's
     * playlist. The service copy is shuffled only when its order differs from this playlist's, so
     * when both refer to one adopted instance it is not shuffled a second time. The mode is stored
     * and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist tempPlaylist = null;

        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }

        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (!tempPlaylist.hasSameOrder(playlist)))) {
                tempPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null)&&(message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told first through its setter; then this playlist, the icon and the stored
     * preference follow. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null)&&(message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the options menu
     * exists, startProgress records the request so onCreateOptionsMenu applies it later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Collapses the progress and clears any request that was still waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Builds a playlist shell carrying the origin, path, modes and owner class, and hands it to
     * the manager before starting it with the four track resource arrays and the file name to save
     * to. The reply reaches PlaylistManagerReceiver, where PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides the refresh progress started at the end.
     */
    private void expandPlaylist() {
        final String intentPrefix = "com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action";
        final String extraPrefix = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra";

        Intent intent = new Intent(intentPrefix + ".EXPAND",
                null, getApplicationContext(), Audio151923_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_ORIGIN;
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist travels through this static setter, not in the Intent, and it is set before
        // startService is called.
        Audio151923_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra(extraPrefix + ".FILES_RES_ID",
                R.array.Audio151923_track_files);
        intent.putExtra(extraPrefix + ".TITLES_RES_ID",
                R.array.Audio151923_track_titles);
        intent.putExtra(extraPrefix + ".DESCRIPTIONS_RES_ID",
                R.array.Audio151923_track_descriptions);
        intent.putExtra(extraPrefix + ".TRACK_TYPES_RES_ID",
                R.array.Audio151923_track_types);
        intent.putExtra(extraPrefix + ".FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(extraPrefix + ".SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshItem();
    }

    // Sound types: 1 ringtone, 2 notification sound, 4 alarm sound.
    private String getTypeLabel(int type) {
        // Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass only
        // those values.
        String label = null;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;

            case 2:
                label = getString(R.string.notification_sound);
                break;

            case 4:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Before Android M there is no runtime check, so true is returned; from M on it asks the
     * system whether this app may change system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the request, then offers the system screen that lets the user grant settings
     * access to this package. onActivityResult picks the request up again under
     * WRITE_SETTINGS_CODE and continues with requestStorageThenSave. Negative or cancel clears the
     * pending request.
     */
    private void requestWriteSettingsThenSave(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Returns true for any device that has a phone radio, or when there is no telephony service
     * at all. It returns false only when the phone type is NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sets this playlist's index first, so the service receives a playlist already pointing at the
     * track. Nothing happens when the adapter has no item at that position or the service is not
     * connected yet. Playback is started with startService, then the title view is dropped so
     * setTrackTitle looks it up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
             selectedItem = (AudioItem)adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", position);

                startService(playIntent);

                titleView = null;

                // Bind when the connection is not up yet; onServiceConnected will refresh the UI.
                // Otherwise refresh now.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Type is 1, 2 or 4, as in getTypeLabel. External storage must be mounted and the item must
     * exist and not be a live stream. A ringtone also needs hasTelephony to be true.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Each failure ends in a long toast and a return: no external storage, no playlist, an
        // invalid index, a live stream, or a ringtone on a device without telephony. Success hands
        // the item, playlist folder and type to SetRingtoneService. For example, type 2 on a live
        // stream shows unable_to_set_live_stream with the notification label.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isMounted) {
            if (playlist != null) {
                boolean isValidItem = playlist.isValidIndex(trackIndex);
                final AudioItem item = (isValidItem) ?
                        playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((type != 1) || (hasTelephony())) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Contents of the track-info dialog (id 2). They are filled by the metadata callbacks and
     * showTrackInfo, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
     * until the dialog has been created.
     */
    private View trackInfoView;
    
    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog. Preparing 2 fills its
     * views from the trackInfo fields; preparing 3 starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView link = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (link != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        link.setText(trackInfoTitle);
                    } else {
                        link.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, shoutcast, description) follows one rule: a
                // non-empty value shows its heading, divider and text, while a null or empty value
                // hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // trackInfoScrollY was read from the scroll view in
                            // onSaveInstanceState, or is 0 for a fresh dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // Live streams: a URI that last gave no metadata skips the network and shows the
                // title and description alone; any other URI is queried with RemoteTrackInfoTask.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;

                        RemoteTrackInfoTask.ResultListener resultHandler = new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onMetadataResult(StreamMetadata result) {
                                // A null or empty result records this URI in lastBadHtml, so the
                                // next request for the same stream goes straight to the empty-info
                                // branch. Either way the dialog then opens through showTrackInfo.
                                if ((result == null) || (result == StreamMetadata.empty())) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onPathResult(String path, int errCode) {}
                        };

                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultHandler);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // For files: closes the progress dialog and fills artist, album and year from
                    // the result, or empty strings when it is null; shoutcast text is cleared and
                    // the scroll reset before dialog 2 opens.
                    MetadataListener resultHandler = new MetadataListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata result) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            trackInfoTitle = item.title;
                            trackInfoArtist = (result != null) ? result.artist : "";
                            trackInfoAlbum = (result != null) ? result.album : "";
                            trackInfoYear = (result != null) ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent(CATEGORY, "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Asset files are opened relative to the playlist folder when it is non-empty:
                    // folder "a" and URI "b.mp3" open "a/b.mp3". If the asset cannot be opened,
                    // the dialog still appears through showTrackInfo with no metadata.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                        pendingTask = assetTask;

                        try {
                            String filename = item.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;

                            if ((playlistFolder != null)&&(!"".equals(playlistFolder))) {
                                filename = playlistFolder + "/" + filename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream item is fetched by URI with DownloadInfoTask.
                        DownloadInfoTask downloadTask = new DownloadInfoTask(resultHandler);
                        pendingTask = downloadTask;
                        downloadTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later turn of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.trackEvent(CATEGORY, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the file exists at the path the service gives for it.
     */
    private boolean isCachedFileFound(String fileName) {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }
    
    /**
     * Runs on a background thread and reads the activity through owner. It brings cache entries
     * for each track in line with the files on disk and with the service's current playback, and
     * returns whether any entry changed so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio151923 owner;
        
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // A cached flag is kept only when isCachingAllowed is true and the file is still
                // on disk; auto download governs queued entries.
                boolean autoDelete = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // With the service connected, the current item counts only when the service plays
                // this playlist; otherwise AudioItem.empty() is compared instead.
                if (owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingCurrentPlaylist) ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it early.
                    for (int nItem = 0; nItem < count && !isCancelled(); ++nItem) {
                        AudioItem oneItem = owner.playlist.getItem(nItem);
                        if (oneItem == null) {
                            continue;
                        }

                        String filename = oneItem.uri;
                        boolean isCurrentFile = oneItem.isSameItem(currentItem);

                        if (owner.cacheService.containsItem(filename)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(filename);

                            // A cached entry whose file is gone, or when caching is not allowed,
                            // is marked uncached. A DOWNLOADED but uncached entry becomes cached
                            // when its file exists and caching is allowed, and otherwise drops to
                            // NONE.
                            if (cacheItem.cached) {
                                if (!(autoDelete && owner.isCachedFileFound(cacheItem.fileName))) {
                                    owner.cacheService.setCached(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoDelete && owner.isCachedFileFound(cacheItem.fileName)) {
                                    owner.cacheService.setCached(filename, true);
                                } else {
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are sent for download only when downloads are allowed
                            // and the track is downloadable and not live. PLAYING or STREAMING
                            // entries that are not the current track of this playlist are set to
                            // STOPPED.
                            if ((autoDownload)&&(cacheState == CacheItem.CacheState.QUEUED)) {
                                if (oneItem.isDownloadable() && !oneItem.type.isLiveStream()) {
                                    owner.cacheService.requestDownload(oneItem.uri);
                                }
                            } else if (( (cacheState == CacheItem.CacheState.PLAYING)
                                    ||(cacheState == CacheItem.CacheState.STREAMING) )
                                    && ( !(isPlayingCurrentPlaylist)||(!isCurrentFile) )) {
                                owner.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. In any other state the entry is
                        // left as it is.
                        if ((isPlayingCurrentPlaylist)&&(isCurrentFile)) {
                            CacheItem.CacheState playState;

                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            owner.cacheService.setStatus(filename, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service no playback states are touched; only the cached and
                    // DOWNLOADED rules above apply. For example, a cached entry whose file was
                    // deleted is set uncached and the task reports a change.
                    int count = owner.playlist.size();

                    for (int nItem = 0; nItem < count && !isCancelled(); ++nItem) {
                        AudioItem oneItem = owner.playlist.getItem(nItem);
                        if (oneItem == null) {
                            continue;
                        }

                        String filename = oneItem.uri;

                        if (owner.cacheService.containsItem(filename)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(filename);

                            if (cacheItem.cached) {
                                if (autoDelete && owner.isCachedFileFound(cacheItem.fileName)) {
                                    continue;
                                }

                                owner.cacheService.setCached(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (autoDelete && owner.isCachedFileFound(cacheItem.fileName)) {
                                    owner.cacheService.setCached(filename, true);
                                } else {
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            if ((!isCancelled())&&(changed)&&(owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {
            
        }
    }
    
    /**
     * Handles broadcasts from Audio151923_PlaylistManager. PLAYLIST_LOADED adopts the saved
     * playlist, saves it and refreshes the controls. PLAYLIST_NOT_LOADED falls back to expanding
     * from resources. PLAYLIST_EXPANDED adopts the new playlist without saving it here and ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String intentPrefix = "com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast";

            if ((intentPrefix + ".PLAYLIST_LOADED").equals(action)) {
                // Computed before the field changes: true when the service exists and either has
                // no playlist or has the same one as this screen. For example, a service playing
                // another screen's list gives false, so that list is not replaced.
                boolean isPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot; null leaves the
                // current playlist untouched.
                Playlist expanded = Audio151923_PlaylistManager.getLoadedPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    // Stored modes override whatever the loaded file carried, so the modes chosen
                    // on this device win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over before the list is redrawn, so
                    // rows show the right current item.
                    syncServiceOnChange(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back, with the stored modes applied, through
                    // savePlaylist.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if ( (audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ((intentPrefix + ".PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((intentPrefix + ".PLAYLIST_EXPANDED").equals(action)) {
                boolean isPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio151923_PlaylistManager.getLoadedPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServiceOnChange(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
            } else if ((intentPrefix + ".PLAYLIST_SAVED").equals(action)) {
            } else if ((intentPrefix + ".ERROR").equals(action)) {
                String code = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");

                if (code != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, ending the refresh progress. Save and load errors are ignored here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(code);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position into a new copy of the playlist. A service playlist that
     * already matches needs no remapping. One that is not the same playlist as the new one makes
     * the method return without touching the service. Otherwise the service's index is kept when
     * it still points at the service's current item; else that item is looked up in the new list,
     * first as an item and then by URI.
     */
    private void syncServiceOnChange(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign the new playlist to the field first, so playlist and
                // newPlaylist are the same object here.
                boolean samePlaylist = currentPlaylist.matches(playlist);

                if (!samePlaylist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newPos = currentPlaylist.getCurrentIndex();
                    boolean posOK = ((newPos != -1)
                            && (AudioItem.areSame(currentPlaylist.getItem(newPos), audioService.getCurrentItem())));

                    if (!posOK) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        newPos = -1;

                        if (audioItem != null) {
                            newPos = newPlaylist.indexOf(audioItem);

                            if (newPos == -1) {
                                newPos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    // An index that is not found (-1) or is out of range leaves the new playlist's
                    // own index unchanged; a found index, such as 3, is set.
                    if (newPlaylist.isValidIndex(newPos)) {
                        newPlaylist.setCurrentIndex(newPos);
                    }
                }

                // The service's playback state is copied onto the new playlist, which then
                // replaces the service's; a service with no playlist simply receives the new one.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Each receiver is non-null exactly while registered: onStart registers only when null and
     * onStop unregisters and clears it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private int rotation = -1;
    private TrackInfoTask infoTask;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String intentPrefix = "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService";

            if ((intentPrefix + ".RINGTONE_SET").equals(action)) {
            } else if ((intentPrefix + ".ERROR").equals(action)) {
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing the largest accepted age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge_ms) {
        final String intentPrefix = "com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action";

        Intent intent = new Intent(intentPrefix + ".LOAD",
                null, this, Audio151923_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_ms);

        startService(intent);
    }

    /**
     * The item id of every entry is the row position, which onContextItemSelected uses as the
     * track index; the group id picks the action. An invalid position leaves the menu empty. The
     * ringtone entry also requires telephony, and track info requires a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null)&&(playlist.isValidIndex(position))) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneAllowed)&&(hasTelephony())) {
                menu.add(CONTEXT_MENU_RINGTONE, position,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Further action group ids handled by onContextItemSelected; for each of them the item id is
     * likewise the track index.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ENQUEUE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;

    /**
     * Item id -1 means the entry did not come from onCreateContextMenu, so it goes to the
     * superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        boolean samePlaylist = false;

        switch (group) {
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the fetch.
            case CONTEXT_MENU_INFO:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(id);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone, notification and alarm follow one chain: settings access first when the
            // system requires it, then storage permission, then setAsRingtone. For example, on M
            // without settings access: settings screen, then onActivityResult, then
            // requestStorageThenSave, then the permission result, then setAsRingtone(index, 1).
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSave(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestStorageThenSave(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSave(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestStorageThenSave(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSave(ALARM_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestStorageThenSave(ALARM_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    String listeningTo = null;
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(id);

                        if (currentItem != null) {
                            // buildTrackLabel wraps its text in the listening_to string, so the
                            // result is not empty even for an item without title or URI.
                            listeningTo = buildTrackLabel(currentItem);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, iconStyle));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD: {
                if (this.playlist == null) {
                    break;
                }
                AudioItem downloadItem = this.playlist.getItem(id);

                if ((downloadItem == null)
                        || (!downloadItem.isDownloadable())
                        || downloadItem.type.isLiveStream()) {
                    break;
                }

                // A fresh request code for each PendingIntent matters: with flags 0, an Intent
                // equal to an existing one under the same code returns the existing PendingIntent
                // with its old extras. Two codes keep the play and reload intents apart.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String currentTitle = downloadItem.title;

                // Describes playback for the cache service to start once the download finishes:
                // the track index, player type 0, playlist id, manager name prefix, optional
                // title, and a nested PendingIntent that reloads the saved playlist file.
                Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY",
                        null, this, AudioService.class);
                audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", id);
                audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                if (playlist != null) {
                    audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID", playlist.id);
                }

                audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio151923_PlaylistManager.getNamePrefix());
                if ((currentTitle != null)&&(!currentTitle.isEmpty())) {
                    audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", currentTitle);
                }
                Intent loadIntent = Audio151923_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                        audioIntent, 0);

                if (playIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // With the cache service bound the download starts directly; otherwise the same
                // request goes out as a DOWNLOAD Intent that starts the service, with autoplay on.
                if (cacheService != null) {
                    cacheService.startDownload(downloadItem.uri, false, true, playIntent);
                } else {
                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI",
                            downloadItem.uri);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT", playIntent);

                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(CATEGORY, "Play", "Audio151923");
                break;
            }

            // Queues the download without playing afterwards; live or non-downloadable items are
            // skipped.
            case CONTEXT_MENU_ENQUEUE: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem enqueueItem = this.playlist.getItem(id);
                if ((enqueueItem == null)
                        || (!enqueueItem.isDownloadable())
                        || enqueueItem.type.isLiveStream()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.requestDownload(enqueueItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI",
                            enqueueItem.uri);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }
                break;
            }

            // Cancel needs the bound cache service; there is no Intent path for it.
            case CONTEXT_MENU_CANCEL: {
                if (this.playlist == null) {
                    break;
                }

                if (cacheService == null) {
                    break;
                }

                AudioItem cancelItem = this.playlist.getItem(id);
                if (cancelItem != null) {
                    cacheService.cancelDownload(cancelItem.uri);
                }
                break;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(CATEGORY, "Play", "Audio151923");
                break;

            // Pause and stop act only when the service is playing this playlist and this row is
            // its current item; otherwise the selection does nothing.
            case CONTEXT_MENU_PAUSE:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(id);

                if (samePlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(id);

                if (samePlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewinds the current track to 0 and clears its stored progress in the cache. For a
            // track that is not current only the stored progress is cleared, and with no cache
            // service nothing happens. Rows are redrawn only after a reset.
            case CONTEXT_MENU_RESET: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean reset = false;

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(id);

                if (samePlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                    }

                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(id), 0);
                    reset = true;
                }

                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem deleteItem = this.playlist.getItem(id);
                if (deleteItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(deleteItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI",
                                deleteItem.uri);

                        startService(deleteIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog and fills
     * the dialog fields. Without metadata only the title and description show. Otherwise the song
     * appears after a blank line, as "Station\n\nSong", and the shoutcast section lists status,
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = null;

                    if ((info == null) || (info == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + eol + eol + info.getSongTitle() : item.title;
                        // A non-zero status reads as online and zero as offline.
                        shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Evaluated after onMetadataResult may have set lastBadHtml, so a stream that
                    // just returned nothing is logged as invalid.
                    String label = (differsFromLastBad(item.uri)) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(CATEGORY, "Show Track Info", label);
                }
            });
        }
    }

    /**
     * A null URI never differs, so it takes the no-metadata path; a URI equal to lastBadHtml gives
     * false as well.
     */
    private boolean differsFromLastBad(String html) {
        return ((html != null)&&(!html.equals(lastBadHtml)));
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. Remote items add their
     * URI, and an untitled item uses its URI alone. The result is wrapped in the "listening to"
     * string. For example, title "A" with artist "B" gives "A (B)".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));

                // With all three parts, title "T", album "X", artist "Y" and year "Z" give "T (X,
                // Y, Z)"; with only the year it is "T (Z)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            title += shoutcast;
                        }
                    }

                    title += ")";
                }

                // Remote items get their URI after a space; an untitled item keeps an empty label
                // when its URI is empty.
                if (item.isRemote()) {
                    label = (title.length() > 0) ? title + " " : title;
                    label += item.uri;
                } else {
                    label = title;
                }
            } else {
                String deviceName = item.uri;
                if ((deviceName != null)&&(deviceName.length() > 0)) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Request code for the system settings screen, matched in onActivityResult.
     */
    static final int WRITE_SETTINGS_CODE = 50;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * True while a progress display is wanted but the menu is not built; saved in instance state.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist can be expanded and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching Intent, -1 for none; cleared once playback has been
     * attempted.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Track whose metadata is being fetched behind dialog 3; saved as a Parcelable in
     * onSaveInstanceState.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream that returned no metadata; volatile so a write made on another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;

    @Override
    public void onItemClick(int nItem) {
        // Negative positions are ignored; any other row starts playback and logs a play event.
        if (nItem >= 0) {
            playTrack(nItem);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(CATEGORY, "Play", "Audio151923");
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu entry whose action view serves as the refresh progress; null when the menu has no
     * refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * The request code only names the sound type; the track comes from pendingTrackIndex. Only the
     * first grant result is checked, and a denial just clears the pending request below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible the entry is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when the playlist can be expanded; a progress request made
        // before the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgress) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * row saved by savePlaybackState. Auto-play runs here only when the service is already
     * connected; otherwise onServiceConnected does it. autoPlayTrack is cleared even when the
     * service is busy with this playlist and nothing starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio151923));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedState = getPreferences(0);
        if (savedState != null) {
            int oldIndex = savedState.getInt(KEY_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start over if the player is stopped, or paused on a different playlist.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start over if the player is stopped, or paused on a different playlist.
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Repeat entries need a playlist before they count as handled. The shuffle entries leave
        // handled false, so the return value comes from the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(CATEGORY, "Refresh", "Audio151923");
                Analytics.trackEvent(CATEGORY, "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                handled = onShareMenuItemSelected();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return ((handled)||(super.onOptionsItemSelected(item)));
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED expands again, and SAVED reloads
     * the file if it is at most one day old, 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio151923_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                final long maxAge_ms = MILLISECS_PER_DAY;
                loadPlaylist(maxAge_ms);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was found, so the control bar keeps its colour; the text
        // colour still goes to applyTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * With -1 the accent is the text colour of the toolbar theme when that attribute resolves, and
     * otherwise keeps its current value. The tint is the theme's inactive variant of the accent.
     * Both are then applied to every control and label found.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int defaultToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, defaultToolbarTheme));
            }
        } else {
            accentColor = textColor;
        }

        tintColor = accentColor;

        int defaultToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultToolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, defaultToolbarTheme), accentColor);
        }

        ImageView theImage = (ImageView) findViewById(R.id.play);

        if (theImage != null) {
            theImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        theImage = (ImageView) findViewById(R.id.pause);
        if (theImage != null) {
            theImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(accentColor);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if ( totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * The scroll offset is read from the live dialog view just before saving; the pending track is
     * stored so onCreate can restore it along with every dialog field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTINGTRACKINFO, pendingItem);
        }
        outState.putString(KEY_CURRENT_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWINGTRACKINFO, showingTrackInfo);
        if (showingTrackInfo&&(trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist, so it switches the service to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", position);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(CATEGORY, "Play", "Audio151923");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they move this playlist's index and redraw the rows without starting
                // playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);

        // Binding with the START action does not start the service as a started service; playback
        // itself is started by startService calls elsewhere.
        if ( (serviceBound == false)&&(serviceBinding == false) ) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcastManager is set in onCreate, which always runs before onStart, and each receiver
        // is registered only while its field is null.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            final String intentPrefix = "com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.broadcast";
            IntentFilter filter = new IntentFilter(intentPrefix + ".PLAYLIST_LOADED");

            filter.addAction(intentPrefix + ".PLAYLIST_NOT_LOADED");
            filter.addAction(intentPrefix + ".PLAYLIST_SAVED");
            filter.addAction(intentPrefix + ".PLAYLIST_EXPANDED");
            filter.addAction(intentPrefix + ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At first start the service is usually not connected yet, so this shows the no_track
        // state until onServiceConnected refreshes it.
        updatePlayerUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio151923_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the task's loop sees isCancelled and stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshItem();

        // Blinking restarts in onServiceConnected after the next bind when still paused.
        stopBlinking();
    }

    /**
     * After stopping, the time is made visible again so blinking never ends in its hidden phase;
     * nothing happens before the view has been looked up.
     */
    private void stopBlinking() {
        if ((timeBlinker != null)&&(currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE request starts; the
     * reply arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151923.PlaylistManager.action.SAVE",
                null, this, Audio151923_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio151923_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null)&&(message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, either a rationale
     * dialog whose OK asks for the permission or a direct request is shown, and the result arrives
     * in onRequestPermissionsResult. If it is granted, the request code maps to a type: 1 gives 1,
     * 2 gives 2, 3 gives 4, and the pending request is cleared.
     */
    private void requestStorageThenSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio151923.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

            return;
        }

        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, 1);
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, 2);
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, 4);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and track state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 map to sound types 1, 2 and 4 in requestStorageThenSave and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode not listed checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);

        if (shuffleRoot != null) {
            SubMenu shuffleMenu = shuffleRoot.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleId = R.id.shuffle_mode_off;

                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_on;
                }

                MenuItem child = shuffleMenu.findItem(shuffleId);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);

        if (repeatRoot != null) {
            SubMenu repeatMenu = repeatRoot.getSubMenu();

            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem child = repeatMenu.findItem(repeatId);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY;
    }

    @Override
    protected void onDestroy() {
        // The pending fetch is cancelled so its callback does not open dialogs for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with STREAMS_USED.
        return helper.isReachable(this, STREAMS_USED);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The grant is read from canWriteSettings, not from resultCode. If access is now allowed
        // and a request is still pending, it continues with the storage step; otherwise the
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)&&(pendingTrackIndex != -1)) {
                    requestStorageThenSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state. It
     * then either waits on the manager, asks it to load, or builds the playlist from resources,
     * before finishing with volume, ad and theme setup.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio151923_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The layout must contain R.id.recycler; many later calls use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconStyle == -1) {
            iconStyle = AppInfo.getDefaultNameId(this);
        }

        // The local flag is also true while a metadata fetch was pending, which makes the playlist
        // load below accept only age 0.
        boolean showingTrackInfo = false;

        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(KEY_SHOWINGTRACKINFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = icicle.getString(KEY_CURRENT_BAD_HTML);
            pendingItem = (AudioItem) icicle.getParcelable(KEY_GETTINGTRACKINFO);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = icicle.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = icicle.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = icicle.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = icicle.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = icicle.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = icicle.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = icicle.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; any other value is played once the service and playlist are
            // both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already busy, as after recreation, no new load starts. The flags are
        // recomputed only on a fresh start, and progress shows while expanding.
        if (Audio151923_PlaylistManager.isLoadingOrExpanding(this)) {
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio151923_track_types, R.array.Audio151923_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio151923_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151923_track_types, R.array.Audio151923_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                // Age 0 when track info was showing or being fetched, otherwise 86,400,000 ms.
                final long maxAge_ms = (this.showingTrackInfo || showingTrackInfo) ? 0L : MILLISECS_PER_DAY;
                loadPlaylist(maxAge_ms);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = PLAYLIST_ORIGIN;
                expander = expander.addTracks(this,
                        R.array.Audio151923_track_files,
                        R.array.Audio151923_track_titles,
                        R.array.Audio151923_track_descriptions,
                        R.array.Audio151923_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // A locally built playlist is shown immediately; refreshList also starts auto-play
                // if the service is already connected.
                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // Default colours are applied until onToolbarSwatchReady supplies real ones.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows track info, and both its OK button and cancel clear showingTrackInfo so it is
     * not restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and
     * removes the dialog, so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();

            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }
}
