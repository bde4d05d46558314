/*
 * Runs an Android screen that lists a playlist of audio tracks and drives the playback controls
 * above it. onCreate builds the playlist in one of two ways: from resource arrays, or by asking
 * Audio151924_PlaylistManager to load or expand one. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers, and onStop undoes both. Replies from
 * the manager arrive in PlaylistManagerReceiver, which installs the playlist and hands it to the
 * player. Player broadcasts reach AudioServiceReceiver only while the service holds this screen's
 * playlist. Shuffle and repeat modes persist in a named SharedPreferences file that the getters
 * read back as the source of truth, and track-info dialogs are filled by background tasks whose
 * results are posted to the UI thread.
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
import android.content.res.Resources;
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

/**
 * Serves as click listener for the control buttons and as row-click and context-menu listener for
 * PlaylistAdapter. Activity callbacks and the receivers below run on the main thread, so the plain
 * fields shared by them need no locking there; only CacheRefreshTask reads fields from a
 * background thread.
 */
public class Audio151924 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; it is used only by
     * isParentReachable with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Matches the two SetRingtoneService actions that onStart registers it for; both branches
     * return at once, so the result of setting a sound changes nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles replies from Audio151924_PlaylistManager for the actions registered in onStart:
     * loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sync;
            if ("com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced, so it tells whether the service
                // holds no playlist or the one being replaced. Only then is the new playlist
                // pushed below. Example: the service is playing another screen's playlist, so sync
                // is false and that playback is left alone.
                sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The modes come from preferences before the swap, so the user's saved shuffle and
                // repeat choice overrides whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through this static slot. A null result
                // installs nothing and leaves the list as it was.
                Playlist playlist = Audio151924_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // sync the playlist with the service
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    // Only the loaded branch writes the playlist back. The expanded branch relies
                    // on the SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A paused service on this playlist should show the blinking time after the
                    // list is replaced, just as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Loading gave no playlist, so the code falls back to building one from the
                // resource arrays; expandPlaylist also starts the refresh animation that the
                // EXPANDED or error reply stops.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same install steps as the loaded branch, but without savePlaylist or a player UI
                // refresh.
                sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio151924_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // sync the playlist with the service
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (sync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the slot held no playlist, so every EXPANDED reply ends the
                // refresh animation.
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // has an effect: it stops the animation started by expandPlaylist.
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * Turns player broadcasts into UI updates: play state, seek position, now-playing text and
     * error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so a broadcast about another screen's playlist cannot overwrite this
            // screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                // ignore broadcasts originating from other playlists
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant. Enum.valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException when
                // it holds an unknown name.
                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to
                        // zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the no_track
                        // placeholder. The NOW_PLAYING_TEXT_CHANGED branch then keeps this empty
                        // title while the service stays stopped.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the pause button is shown and the position is reset to
                        // zero before any POSITION_CHANGED broadcast arrives.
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
                    default:
                        break;
                }
                // update the adapter when play state changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {
                // update UI for current time
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlayerUi sets from getDuration.
                    int seekTime = intent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormatter.format(seekTime));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Otherwise, while the
                // service is stopped and the title is not the placeholder, the text is replaced by
                // "". Example: after a Stopped broadcast statusText is "", which differs from the
                // placeholder, so late text is dropped and the title stays blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        // ignore it
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-URI records with the files on disk and with what the
     * player is doing, away from the UI thread. It returns true when any record changed, so
     * onPostExecute can refresh the list. cacheConnection creates and starts it, and onStop
     * cancels it.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio151924 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The branch is chosen by whether a player is bound. With a player, each row is checked
         * for files, queued downloads and play state; without one, only the files are checked.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // This snapshot is used only for the null check; the loops read
            // activity.currentPlaylist again.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run, so every item is judged under the same network conditions.
                boolean cacheAvailable = NetworkState.isCachingAllowed();
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                // With a player bound, the cache records' play state is also made to agree with
                // the service.
                if (activity.audioService != null) {
                    // check if our playlist and service playlist are the same
                    boolean serviceIsOurs = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service holds a different playlist, an empty item is used, so
                    // listeningTo is false for every row.
                    final AudioItem item;
                    if (serviceIsOurs) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    // check the current playlist for changes
                    int count = activity.currentPlaylist.size();
                    // isCancelled is tested on each pass, so a cancel from onStop ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        final String uri = playlistItem.uri;
                        final boolean listeningTo = playlistItem.isSameItem(item);
                        // URIs without a cache record are skipped here, though the play-state
                        // update further down still runs for them.
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record marked cached loses the mark when caching is not allowed or
                            // its file is gone. A DOWNLOADED record that is not marked cached is
                            // promoted when its file exists and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Both outcomes change the record, so changed is set after either
                                // one.
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // state is read from the cacheItem fetched above. A QUEUED record is
                            // only requested when auto-download is allowed and the item is
                            // downloadable and not a live stream. A record still marked PLAYING or
                            // STREAMING while the service is not on this item is set to STOPPED.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // we are queued for download
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService
                                            .requestDownload(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!serviceIsOurs || !listeningTo)) {
                                // reported as playing, but the service is not playing it
                                activity.audioCacheService
                                        .setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Mirrors the service onto the row it is playing: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // record untouched.
                        if (serviceIsOurs && listeningTo) {
                            boolean setItem = true;
                            CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    setItem = false;
                                }
                            }
                            if (setItem) {
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // check the current playlist for changes
                    int count = activity.currentPlaylist.size();
                    // Without a player only file presence is reconciled; play-state records are
                    // left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        final String uri = playlistItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached record whose file is still usable continues without setting
                            // changed, so a consistent cache makes no list refresh.
                            if (cacheItem.cached) {
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Promotion to cached or reset to NONE both fall through to
                                // changed = true.
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Any other state is not a file question here, so the record is
                                // skipped unchanged.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the list is only rebuilt when the scan reported a change and the
         * view still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // set parent classes for AndromoActivity
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from a string array resource.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    // return true when parent activity is available, false otherwise
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    // returns true if Toolbar is enabled, false otherwise
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // set markup content view
    @Override
    protected void setContentView() {
        // audio_main must contain the views looked up later. R.id.recycler is required, since
        // onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }

    // return true if AndromoActivity should handle MD desired colors, false otherwise
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // return analytics activity title string
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151924_activity_title);
    }

    // return analytics activity type string
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo once.
     */
    int themeColor = -1;

    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int toolbarColor;

    private static boolean enabled = true;

    /**
     * This literal is the fallback tint until applyThemeColors finds a toolbar theme or receives a
     * swatch color.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for inactive mode indicators; applyThemeColors derives it from primaryColor.
     */
    private int secondaryColor = -536870913;

    // service objects
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * This and the other receiver fields are created in onStart and unregistered and nulled in
     * onStop; a non-null value means the receiver is registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by playerConnection when it connects and nulled in onDestroy; most callers check it for
     * null first.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;

    /**
     * Stops onStart from binding a second time while a bind is still waiting to connect; only
     * onStop clears it, and only when the bind has connected.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set when cacheConnection connects; CacheRefreshTask and the download menu actions use it
     * directly when it is set.
     */
    private AudioCacheService audioCacheService;

    /**
     * True between cacheConnection connecting and onStop unbinding or the service disconnecting.
     */
    private boolean cacheBound;

    /**
     * At most one task per cache connection; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * True while the track-info dialog should be shown. It is saved in onSaveInstanceState, and
     * the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Compared by differsFromLastBad and carried through the saved instance state under
     * "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * Item whose info is being fetched. It is parcelled on save, so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel handler or by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the playlist comes through the playlist manager. It gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next connection or list refresh plays track 0; onCreate sets it false.
     */
    private boolean pendingAutoStart;

    /**
     * Refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the
     * refresh action is removed.
     */
    private MenuItem refreshItem;

    /**
     * Remembers an animation request made before the menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
     * the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask metadataTask;

    /**
     * Assigned in onCreate and dereferenced without a null check by several methods.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    // view objects
    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog, saved on rotation and restored by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * This field and the track-info fields below hold the dialog's text. onPrepareDialog hides a
     * section whose value is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Cached seek bar. updatePlayerUi looks it up again on each call, and onStop nulls it.
     */
    private SeekBar seekBar;

    /**
     * This and the view fields below are looked up lazily on first use by their setters.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    // permission request codes
    private static final int PERMISSION_RINGTONE_REQUEST_CODE    = 1;
    /**
     * The request codes above double as permissionType values and as the type passed to
     * setSoundOrRequestPermission. onContextItemSelected maps menu groups 1 to 3 onto them.
     */
    private static final int PERMISSION_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_REQUEST_CODE = 3;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    // current playlist
    private Playlist currentPlaylist;

    /**
     * This field and permissionIndex are -1 when no sound request is pending. They are set before
     * any prompt so the result callbacks know the sound type and the playlist index.
     */
    private int permissionType = -1;

    private int permissionIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Mirror of the title text, kept even when the view is missing. It is compared against the
     * no_track placeholder and saved across recreation.
     */
    private String statusText;

    // last used toast object
    private Toast toast = null;

    // capability toggles
    private boolean ringtoneEnabled = false;

    /**
     * The capability flags here are only assigned at their declarations, so as initialised the
     * context menu offers only the share entry.
     */
    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Blink phase, flipped on each run of the blink runnable.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * BlinkController repeatedly runs this runnable, which alternates the visibility of the
     * current-time label.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet, or onStop may be clearing state; there is
            // nothing to toggle then.
            if (currentTimeView == null) {
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

    /**
     * When true, onCreateOptionsMenu forces the share item to show as an icon; when false, it
     * removes the item.
     */
    private boolean showShareIcon = true;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. Example: title "Song", genres "Rock", no location,
     * emotions "Calm" gives "Song (Rock, Calm)". The URI is appended after a space when
     * isRemote is true. With no title the bare URI is used, and with neither an empty name
     * is passed to the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        // Stays "" for a null item or one without title and URI, so the result is then the
        // listening_to string with an empty name.
        String streamName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String genres = item.artist;
                String location = item.album;
                String emotions = item.year;
                // The three parts are read from artist, album and year and count only when
                // non-empty.
                boolean foundGenre = genres != null && genres.length() > 0;
                boolean foundLocation = location != null && location.length() > 0;
                boolean foundEmotion = emotions != null && emotions.length() > 0;
                // The first present part opens the bracket and each later one is prefixed with ",
                // ". Example: title "Song", artist empty, album "Live", year "1999" gives "Song
                // (Live, 1999)".
                if (foundGenre || foundLocation || foundEmotion) {
                    title += " (";
                    if (foundGenre) {
                        title += genres;
                        if (foundLocation) {
                            title += ", " + location;
                        }
                        if (foundEmotion) {
                            title += ", " + emotions;
                        }
                    } else if (foundLocation) {
                        title += location;
                        if (foundEmotion) {
                            title += ", " + emotions;
                        }
                    } else if (foundEmotion) {
                        title += emotions;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a remote item always gets a space
                // before its URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                streamName = title;
            } else {
                // With no title, a non-empty URI alone is used, without the remote check.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    streamName = item.uri;
                }
            }
        }
        return getString(
                R.string.listening_to, streamName);
    }

    /**
     * Below API 23 this returns true without asking. From API 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. When it is granted, the
     * type is mapped to a RingtoneManager constant, setRingtone runs and the pending fields are
     * cleared. Otherwise a system or rationale prompt is shown, and onRequestPermissionsResult
     * finishes the job using the fields kept here.
     */
    private void setSoundOrRequestPermission(final int type, final int fileIndex) {
        permissionType = type;
        permissionIndex = fileIndex;
        checkSelfPermission:
        {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                // already have permission
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Rationale path: the positive button requests the permission using the stored
                    // permissionType as request code; negative or cancel drops the pending
                    // request.
                    showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio151924.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = -1;
                                        permissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                permissionType = -1;
                                permissionIndex = -1;
                            }
                        });
                } else {
                    ActivityCompat.requestPermissions(
                            Audio151924.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
                }
                // Leaving the labelled block skips setRingtone and the reset below, so the pending
                // fields survive until the permission result arrives.
                break checkSelfPermission;
            }
            int ringtoneType = -1;
            // A type outside the three codes sets nothing, but the pending fields are still
            // cleared.
            switch (type) {
                case PERMISSION_RINGTONE_REQUEST_CODE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(fileIndex, ringtoneType);
                    break;
                case PERMISSION_NOTIFICATION_REQUEST_CODE:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(fileIndex, ringtoneType);
                    break;
                case PERMISSION_ALARM_REQUEST_CODE:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(fileIndex, ringtoneType);
                    break;
            }
            permissionType = -1;
            permissionIndex = -1;
        }
    }

    /**
     * Saves the pending request and, on confirmation, opens the system screen for this app's
     * modify-settings permission with request code 50. onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int type, final int fileIndex) {
        permissionType = type;
        permissionIndex = fileIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app's entry on the settings screen.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
                                startActivityForResult(intent, 50);
                            }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The permission result is applied to the index saved in permissionIndex. An empty
     * grantResults array, which comes from a cancelled request, sets nothing. The pending fields
     * are cleared for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE: {
                // If request canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_REQUEST_CODE: {
                // If request canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_REQUEST_CODE: {
                // If request canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionType = -1;
        permissionIndex = -1;
    }

    /**
     * Code 50 is the return from the modify-settings screen. If writing is now allowed and a
     * request is pending, the storage check continues with the saved values. Otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionIndex != -1) {
                    setSoundOrRequestPermission(permissionType, permissionIndex);
                }
            } else {
                permissionType = -1;
                permissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types used by the sound actions are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, then persists it under
     * REPEAT_MODE, the key getRepeatMode reads. commit writes synchronously, so the next getter
     * call sees the new value. The toast appears only for non-empty text, which menu selections
     * pass as null.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        // reflect updated state
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF keeps the inactive secondary tint, while ONE_TRACK and ALL_TRACKS use the primary tint;
     * the tint is applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorId = secondaryColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling on reorders this screen's playlist. The service's playlist is reshuffled only when
     * its order differs from ours. Example: onServiceConnected made both references point at one
     * object, so hasSameOrder is true and the list is shuffled once, not twice. Switching to
     * SEQUENTIAL only sets the mode here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, final String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no playlist of our own, the service's playlist is shuffled whenever shuffle
                // is turned on.
                if (currentPlaylist != null ?
                        !(playlist.hasSameOrder(currentPlaylist)) : true) {
                    playlist.shuffle();
                }
            }
        }
        // reflect updated state
        updateShuffleIcon(mode);
        // Persisted under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and changes only its tint to primary; SEQUENTIAL resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorId = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colorId = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons are drawn from the persisted modes, not from the playlist or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * With preferences available, the stored name, or OFF when none is stored, is used; valueOf
     * throws if the stored name is not a constant. The playlist, service and OFF fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same resolution as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences, which refreshList reads back. The file differs from getPrefs. The whole save,
     * including playerState and currentTrack, is skipped when layoutManager is null.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fixed-name file shared by the shuffle and repeat getters and setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not audio is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null)
                ? currentPlaylist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Needs a bound cache service and a non-empty name. The name is resolved through getCachePath
     * and checked on disk, which is blocking file I/O; CacheRefreshTask calls this from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * When the time view is cached, blinking stops and the view is left VISIBLE, whatever phase
     * the blink stopped in.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other's text instead of queuing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * If the menu has not been created yet, the request is stored and onCreateOptionsMenu starts
     * the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // retry later when action is ready
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the index carry-over is skipped and the playlist is
            // handed over directly.
            if (audioServicePlaylist != null) {
                Playlist.checkConsistency();
                // A service playlist that is neither an exact match nor the same playlist belongs
                // to someone else, so the method returns without touching the service.
                if (!audioServicePlaylist.matches(currentPlaylist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Same playlist with different contents: the service's current track is
                    // carried over to the new copy.
                    int serviceIndex = audioServicePlaylist.getCurrentIndex();
                    // The service index is unusable when it is -1 or no longer points at the
                    // service's current item. The item is then looked up in the new playlist,
                    // first as an object and then by URI. Example: index -1 and the current item's
                    // URI sitting at row 2 of the new list gives row 2.
                    if (serviceIndex == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // unable to use index: use current track instead
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = playlist.indexOf(item);
                            if (serviceIndex == -1) {
                                // exact AudioItem match failed: try matching URLs
                                serviceIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is still invalid is ignored, and the playlist keeps its own
                    // current index.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copying the service state keeps playerState, saved by savePreferences,
                // consistent with the service.
                playlist.playerState = audioService.getState();
            }
            // sync service with current playlist
            audioService.setPlaylist(playlist);
            // Each handover resets the service's retry counter.
            audioService.retryCount = 0;
        }
    }

    /**
     * Local binding: the binder exposes the service object itself through serviceRef. On connect
     * the UI is refreshed, the playlist is shared or handed over, and any pending autoplay is
     * started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Whether the reference still resolves is not assumed; later steps check audioService
            // for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // make sure the player UI components are configured properly upon connect
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service already holding a non-empty playlist is adopted only when it is ours.
                // Sharing the same object means index changes made by the service show up in the
                // list. Any other playlist is left playing.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        // update loaded playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // sync service with current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launching intent wins over pendingAutoStart; both are
                // cleared afterwards so they fire once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * and starts the reconciliation task. The order matters: merging needs a selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio151924_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio151924.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // metadataTask is dropped when the cache service disconnects.
            metadataTask = null;
        }
    };

    /**
     * Selects the index, then plays only when the adapter has a row there and a player is bound.
     * The play request goes through startService, not just the binding.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            // The intent carries the service's play action and TRACK_INDEX; the same intent is
            // reused for binding below.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view forces updatePlayerUi to refresh the title from the
            // service, because it checks trackTitleView == null.
            trackTitleView = null;
            if (!serviceBound) {
                // bind so we get the updates
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service holds our playlist and is
     * prepared, it sets the maximum, the title, both time labels and starts the 1000 ms polling
     * while playing. Otherwise it resets every control to the no_track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // set the progress max value
                    seekBar.setMax(audioService.getDuration());
                    // update the info text
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Only replaced when the title is missing or still the placeholder, so a
                        // title set by broadcasts is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // set the progress
                    String text = null;
                    int seekPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself while playing, so one post here starts
                        // the polling.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds our playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  int progress,
                                                  final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // set the current play/pause states
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // set the current play/pause states
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE returns false, and that
     * blocks ringtone setting.
     */
    private boolean hasCellular() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Polls the position every 1000 ms and stops rescheduling once the service is no longer
     * playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String text;
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    text = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    text = "0:00";
                }
                setCurrentTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Exactly one of play and pause is visible. Pause is shown only when the service plays our
     * playlist, so playback of another playlist shows the play button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores state, starts or joins playlist loading, then
        // applies theme colors. Services and receivers are left to onStart.
        super.onCreate(savedInstanceState);

        // save this so we can be sure to unregister on cleanup
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This local shadows the field and only decides the load age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Audio151924_activity_title);

        // inflate the music controls stub
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares for its root.
            controlsView.setInflatedId(-1);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // hook up player controls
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in audio_main, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so the value is not fetched again by this instance.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultNameId(this);
        }
        // Restores track-info, status and refresh state. A parcelled pendingTrackItem means a
        // fetch was under way, which sets gettingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // restore status text
            statusText = savedInstanceState.getString("StatusText");
            // set initial status text
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track requested; the value is consumed once when the player is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

        // A previous instance already started the manager, so no new request is sent; the reply
        // reaches PlaylistManagerReceiver once onStart registers it. The expandable flags are
        // recomputed only for a fresh instance, because a restored one read them from the bundle.
        if (Audio151924_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // re-show refresh button only if this is a fresh instance
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio151924_track_types,
                        R.array.Audio151924_track_files);
            }
            if (Audio151924_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // When no manager work is running, expandable playlists are loaded through the
            // manager, and other playlists are built here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio151924_track_types,
                    R.array.Audio151924_track_files);
            if (playlistExpandable) {
                // A restored dialog or pending fetch gives max age 0. Otherwise 86400000 ms, one
                // day, is passed as the allowed age of the saved file.
                needRefreshAction = true;
                // load and expand the remote playlist
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
            } else {
                // use the local playlist
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The same path is used by expandPlaylist, so both routes produce the same
                // playlist identity.
                playlistBuilder.path = "Audio151924/playlist_618747_57219_151924";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio151924_track_files,
                        R.array.Audio151924_track_titles,
                        R.array.Audio151924_track_descriptions,
                        R.array.Audio151924_track_types);

                // The builder's modes come from preferences, so the local playlist starts with the
                // user's saved shuffle and repeat.
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        }
        // enable hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is loaded again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // store rotation value for later
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A null display leaves lastRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, with the
     * file name shared with load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.action.SAVE",
                null, this, Audio151924_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                "Audio151924_playlist.json");
        Audio151924_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with an empty playlist carrying path, origin, modes and owner. It
     * then sends the resource array ids, the file name and the save-after-expanding flag, and
     * starts the refresh animation. The reply is PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // start remote playlist expansion
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio151924_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio151924/playlist_618747_57219_151924";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151924_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151924_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151924_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151924_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151924_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                "Audio151924_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds. The reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        // start remote playlist loading
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.action.LOAD",
                null, this, Audio151924_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                "Audio151924_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareIcon set, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed, and an animation
        // requested earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the shuffle and repeat radio items from the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sub;
        if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
            if ((sub = item.getSubMenu()) != null) {
                if ((item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on))
                        != null) {
                    item.setChecked(true);
                }
            }
        }
        if ((item = menu.findItem(R.id.repeat_mode)) != null) {
            if ((sub = item.getSubMenu()) != null) {
                int id = R.id.repeat_mode_off;
                // The switch has no default, so any other mode keeps the off item.
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                if ((item = sub.findItem(id))
                        != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; any other item, including the shuffle choices, which
     * apply their mode without setting handled, falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expansion, so refreshList can restore it
                // when the expanded list arrives.
                savePreferences();
                expandPlaylist();
                // track refresh
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Refresh",
                        "Audio151924");
                Analytics.trackEvent("Audio",
                        "Refresh",
                        null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat changes apply only with a playlist loaded; otherwise the item falls
                // through to super.
                if (currentPlaylist != null) {
                    // switch to replay setting: off
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    // switch to replay setting: all
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    // switch to replay setting: single
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // share currently playing stream
                String streamName = "";
                // A prepared service is shared by its now-playing text, unless that is the
                // placeholder, plus the URI when isRemote allows it. Otherwise the selected
                // playlist item is shared. With neither, the app's share name is used.
                if (audioService != null && audioService.isPrepared()) {
                    // share current track
                    String song = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song name.
                    if (song != null && song.length() > 0
                            && !song.equals(getString(R.string.no_track))) {
                        streamName = getString(R.string.listening_to,
                                song);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (streamName.length() > 0) {
                                streamName += " ";
                            }
                            streamName += item2.uri;
                        }
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    // share the currently selected playlist item
                    streamName = formatNowPlaying(
                            currentPlaylist.getCurrentItem());
                }
                // Fallback share text uses the app name resolved with themeColor.
                if (streamName.length() == 0) {
                    streamName =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, streamName);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Our playlist is handed to the service before playing, so play always targets
                // this screen's list, starting at its current index or 0 without a playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX",
                        currentPlaylist != null
                                ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                startService(intent);
                // track playback state change events
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Play",
                        "Audio151924");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds our playlist, the service moves the track; otherwise only
            // the local selection moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // toggle repeat mode
            switch (getRepeatMode()) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener, and rebinds it later. It then restores the saved scroll row and runs any pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // update recycler
        if (recyclerView.getAdapter() == null) {
            // create a new adapter using the content view layout
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio151924));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // update loaded playlist adapter
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // restore the last playlist index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePreferences on pause and before refresh.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            // Autoplay only when the service is stopped, or paused on another playlist, so our own
            // paused track is not restarted. Example: the service is paused on this playlist, so
            // nothing plays, and autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean matching = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoStart) {
                boolean matching = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // pendingAutoStart follows the same rule with track 0 and is cleared at the end of
                // the block.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoStart = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means a click on blank space.
        if (position < 0) {
            // blank space
            return;
        }
        playTrack(position);

        // track playback state change events
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio",
                "Play",
                "Audio151924");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as item id and an action code as group id;
        // onContextItemSelected dispatches on the group.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry is added for every existing item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a cellular phone type.
        if (ringtoneEnabled && hasCellular()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position,
                    0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        AudioItem selectedItem;
        int id = item.getItemId();
        // An id of -1 is not a row position, so the item goes to super.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound. Modify-settings permission is obtained first when
            // missing, then the storage permission check in setSoundOrRequestPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(PERMISSION_RINGTONE_REQUEST_CODE, id);
                        return true;
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, id);
                        return true;
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(PERMISSION_NOTIFICATION_REQUEST_CODE, id);
                        return true;
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST_CODE, id);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(PERMISSION_ALARM_REQUEST_CODE, id);
                        return true;
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST_CODE, id);
                        return true;
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares the selected row's formatted text, or shows an error toast when the
                    // playlist or item is missing.
                    shareIntent = null;
                    Audio151924 activity = this;
                    if (currentPlaylist != null) {
                        if ((selectedItem = currentPlaylist.getItem(id)) != null) {
                            String string = activity.formatNowPlaying(selectedItem);
                            if (string.length() == 0) {
                                string =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, string);
                        } else {
                            Toast.makeText(activity,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        activity.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(id);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // then starts the fetch.
                        pendingTrackItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // download the item, then play it
                        int progressPlayToken = IdGenerator.next();

                        // Download-then-play: the play request is wrapped in a PendingIntent that
                        // the cache service fires when the download finishes.
                        Playlist playlist = currentPlaylist;
                        String fileName = item2.title;

                        Intent playerIntent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY", null,
                                this, AudioService.class);
                        playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", id);
                        playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID", playlist.id);
                        }
                        playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio151924_PlaylistManager.getPrefix());
                        if (fileName != null
                                && !fileName.isEmpty()) {
                            playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", fileName);
                        }
                        // The load intent travels with the play request, so the service can reload
                        // this playlist file. Its PendingIntent gets a fresh request code from
                        // IdGenerator, as does the play intent, so one request does not reuse
                        // another's PendingIntent.
                        Intent loadIntent = Audio151924_PlaylistManager.createLoadIntent(this,
                                "Audio151924_playlist.json");
                        playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playerIntentPending = PendingIntent.getService(
                                this, progressPlayToken, playerIntent, 0);
                        if (playerIntentPending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY and the pending play intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item2.uri,
                                    false, true, playerIntentPending);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT",
                                    playerIntentPending);
                            startService(cacheIntent);
                        }

                        // track playback state change events
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio",
                                "Play",
                                "Audio151924");
                        return true;
                    }
                }
                return true;
            case 12:
                // Saves a downloadable, non-live item to the cache without autoplay, directly or
                // by intent.
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // save a streamed item
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item2 = currentPlaylist.getItem(id);
                    if (item2 != null) {
                        // cancel a download
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // play a local file
                playTrack(id);

                // track playback state change events
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Play",
                        "Audio151924");
                return true;
            case 16:
                // Pause and stop act only when the row is the current item of the playlist the
                // service holds.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrent(id)) {
                    // pause the current item
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrent(id)) {
                    // stop the current item
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean reset = false;
                    // For the item now playing in our playlist, the player seeks to 0 and the
                    // cache progress is reset. For any other row only the cache progress is reset,
                    // which needs the cache service.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getItemUri(id), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getItemUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        // reset progress stats for an item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file, directly through a bound cache service or through a
                // DELETE intent.
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(id);
                    if (item2 != null) {
                        // delete an item from the download cache
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyThemeColors(int color) {
        // A color other than -1 becomes the primary tint. -1 derives it from the toolbar theme's
        // text color, and primary keeps its old value when no theme attribute is found.
        if (color != -1) {
            primaryColor = color;
        } else {
            // grab local theme color
            int themeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                color = primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.createTheme(this, themeAttrId));
            }
        }
        // Secondary defaults to primary and becomes the theme's inactive variant when a toolbar
        // theme exists. The inactive tint goes to the shuffle and repeat indicators.
        secondaryColor = primaryColor;

        int themeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createTheme(this, themeAttrId), primaryColor);
        }
        // update the header's color
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // update the button colors
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // The swatch primary becomes the controls' background, and the swatch secondary becomes
        // the tint through applyThemeColors. Example: (-1, X) leaves the background unchanged and
        // tints the controls X, while a secondary of -1 re-derives the tint from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // update the toolbar's color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children. OK and cancel clear showingTrackInfo so the dialog is not
                // restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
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
                        })
                        .create();
                return trackInfoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackDialog = new ProgressDialog(this);
                gettingTrackDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackDialog.setIndeterminate(true);
                // Cancelling drops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one; without a running task the cancel does nothing else.
                gettingTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return gettingTrackDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while flagged and inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // An empty title shows the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each section is a heading, line and text trio shown together when its value is
                // non-empty and hidden together otherwise; album, year, stream info and
                // description follow the same pattern.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restores the offset that onSaveInstanceState captured.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // must be done from a post
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use the remote task unless the URI equals lastBad7Html, in
                    // which case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        // retrieve a stream's details from its Shoutcast /7.html page
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoTask localTask = new RemoteTrackInfoTask(
                                    new RemoteTrackInfoTask.ResultListener() {
                                        @Override
                                        public void onMetadataResult(StreamMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }

                                        @Override
                                        public void onPathResult(String path, int errCode) {
                                        }
                                    });
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        } else {
                            // StreamMetadata.empty() makes fillStreamTrackInfo show only the title
                            // and description.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Shared by the asset and URL tasks. It clears the pending fetch and posts
                        // the dialog switch to the UI thread; a null metadata leaves artist, album
                        // and year null, and the title falls back to the item's title.
                        final MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata) {
                                // null means nothing was read: the four fields stay null.
                                final String title = metadata != null ? metadata.title : null;
                                final String album = metadata != null ? metadata.album : null;
                                final String artist = metadata != null ? metadata.artist : null;
                                final String year = metadata != null ? metadata.year : null;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened as file descriptors; other items are fetched by URL.
                        if (item.isAsset()) {
                            // use local file metadata
                            AssetInfoTask localTask = new AssetInfoTask(callback);
                            trackInfoTask = localTask;
                            try {
                                String filePath = item.uri;
                                String folderPath = currentPlaylist != null ? currentPlaylist.folder : null;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder "a" and URI "b.mp3" open "a/b.mp3".
                                if (folderPath != null
                                        && !"".equals(folderPath)) {
                                    filePath = folderPath
                                            + "/"
                                            + filePath;
                                }
                                localTask.execute(getAssets().openFd(filePath));

                            } catch (final IOException e) {
                                // If the asset cannot be opened, the dialog still shows the item's
                                // title and description with the other sections empty.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // show what is known about the item without file metadata
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // use URL metadata
                            DownloadInfoTask localTask = new DownloadInfoTask(callback);
                            // The URL task reports through the same callback.
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item, a toast is posted and an analytics error recorded, and no
                    // dialog opens.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // show a toast for missing playlist item
                                String s = getString(R.string.error_could_not_get_selected_item);
                                showToast(s);
                            }
                        });
                    }
                    // track show track info error
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                    return;
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // save playlist state
        if (playlistExpandable
                && !Audio151924_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when it came through the manager and the manager is not
            // already saving or expanding.
            savePlaylist();
        }
        // Teardown mirrors onStart: cancel the cache scan, unbind both services, unregister the
        // receivers, drop the cached views and stop the animations.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Both bind flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // The cached views are dropped, so the setters and updatePlayerUi look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        // clean up UI resources
        stopRefreshAnimation();
        // Blinking restarts in onServiceConnected after the next bind when still paused.
        stopBlinking();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // connect to local service
        if (!serviceBound && !serviceBindRequested) {
            // The player is bound with its START action only when not bound and no bind is
            // pending; the cache service is bound whenever not bound.
            serviceBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // start listening for broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // Receivers are created only when absent, so repeated starts do not register a second
            // copy.
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // start listening for broadcasts from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // start listening for broadcasts from the PlaylistManager
        if (playlistManagerReceiver == null) {
            // The five manager actions match the branches of PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.E.L.I.lab.dev3939.andapps060.Audio151924.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // make sure audio player is up to date
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // keep the item whose track info is being retrieved
        if (pendingTrackItem != null) {
            // A parcelled pending item tells the next onCreate that a fetch was under way.
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBad7Html);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // save scroll value, too
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // keep any info string we retrieved
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // show progress circle during rotation or resume if needed
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // The refresh flags survive recreation, so onCreate does not recompute them for a restored
        // instance.
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save the status text
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private boolean differsFromLastBad(String uri) {
        // A null URI returns false and is therefore treated like the stored value.
        return uri != null && !uri.equals(lastBad7Html);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save the last playlist index
        savePreferences();
        // savePreferences runs first, so the scroll row is stored on each pause.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists react. An EXPANDED status triggers a new expansion, and
        // SAVED reloads with a one-day (86400000 ms) max age; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            // check the manager and start expanding the playlist if needed
            PlaylistStatus status =
                    Audio151924_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setRingtone(int fileIndex, int soundType) {
        // Checks in order: external storage mounted, a valid index, not a live stream, and
        // cellular for ringtones. Each failure shows a toast naming the sound type. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                             getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            // get the selected AudioItem
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(fileIndex)) {
                item = currentPlaylist.getItem(fileIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String content;
        // Compared by identity with the empty() instance; for that instance only the title and
        // description are set.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line. Example: item "Radio" and
            // song "X" give "Radio", a blank line, then "X".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle()
                    : item.title;
            StringBuilder builder = new StringBuilder();
            // A non-zero status counts as online; the listener, peak, maximum and bitrate lines
            // follow, each on its own line.
            builder.append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate)));
            content = builder.toString();
        } else {
            trackInfoTitle = item.title;
            content = "";
        }
        // set dialog details
        trackInfoShoutcast = content;
        // Stream info replaces the file fields, so artist, album and year are blanked.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch is cleared before posting, so a later cancel on the progress dialog finds no
        // task.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URI differs from lastBad7Html.
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
}
