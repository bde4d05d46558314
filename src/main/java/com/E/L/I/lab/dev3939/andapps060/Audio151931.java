/*
 * Shows one fixed playlist of audio tracks and controls a bound player service from it. onCreate
 * either builds the playlist straight from four resource arrays or asks a playlist manager service
 * to load or expand a saved copy. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. Once connected, the
 * player gets the playlist and runs any pending auto-play, while AudioServiceReceiver keeps the
 * seek bar, times, title and buttons in step with playback. Context menu groups set a track as a
 * system sound, share it, show track info through dialogs 2 and 3, or drive downloads through the
 * cache service, and CacheSyncTask reconciles cache flags with files whenever the cache service
 * connects.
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
 * Acts as the click listener for the control buttons and as both adapter callbacks, row click and
 * row context menu. That is why refreshList builds the PlaylistAdapter with this activity passed
 * three times. All playback goes through the bound AudioService, and all cache work goes through
 * AudioCacheService, either bound or reached by intents when not bound.
 */
public class Audio151931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Intent extra holding a track index to start automatically. onCreate reads it into
     * autoPlayTrack, with -1 when the extra is absent, and the index is played once both the
     * playlist and the player service are available.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Package name placed after "package:" to build the data URI for the system write-settings
     * screen that requestWriteSettingsPermission opens.
     */
    private static final String PERM_PACKAGE_NAME = "com.E.L.I.lab.dev3939.andapps060";

    /**
     * Keys for the shuffle and repeat modes in the named preference file from getPrefs. The stored
     * values are enum names and are read back with valueOf, so renaming an enum constant
     * invalidates any value already stored.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static and shared by every instance of this screen. It is used only by isParentReachable to
     * decide whether up navigation has a reachable parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Topic string returned as the analytics activity type and lowercased by getEventName.
     */
    private static final String TOPIC = "Audio";

    private static boolean enabled = true;

    /**
     * True when the track resources require the playlist manager to expand the playlist. When
     * true, the playlist is loaded or expanded in the background, saved in onStop, re-checked in
     * onRestart, and the refresh menu item is kept. The value is stored in the instance state so a
     * recreated screen does not need to recompute it while a manager job is running.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as the playlist and the service are both present.
     * onCreate starts it at false. onServiceConnected and refreshList clear it after acting on it,
     * so a later rebind does not start playback again.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) should show its contents. The OK button and
     * cancelling the dialog set it back to false. It is saved in the instance state, and after
     * recreation it makes onCreate reload the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog. showTrackInfo fills these for streams, and the metadata
     * listener fills them for files, or they are restored from the saved state. In onPrepareDialog
     * a null or empty artist, album, year, stream status or description hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true only for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once refreshItem has been found, and
     * stopRefreshAnimation always clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text written to the track title. It is recorded even when the title view is missing.
     * Other methods compare it with the no-track string to decide whether to overwrite the title,
     * and it is saved so the title reappears right after recreation.
     */
    private String statusText;
    /**
     * Item whose track info is being looked up. It is set before showDialog(3) and cleared when
     * the lookup delivers, fails or is cancelled. It is saved as a parcelable, and onCreate treats
     * a restored value as a pending track-info request.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState while
     * the dialog shows, reset to 0 for each new lookup, and applied again after the description
     * text is set.
     */
    int trackInfoScrollY;
    /**
     * The lookup currently running for the track info dialog. Cancelling the progress dialog
     * cancels it, onDestroy cancels it, and it is set to null when results or errors arrive.
     */
    TrackInfoTask infoTask;
    private TrackInfoTask pendingLoader;
    /**
     * Background reconciliation of cache state. A new task is created on every cache service
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * URI of the last live stream whose info lookup failed and whose error dialog was then closed.
     * differsFromLastBad compares against it, so asking again for the same stream skips the
     * network lookup and shows the item's own info with empty metadata. It is saved in the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * These three keys go into the activity's own preferences from getPreferences, not into the
     * shared file from getPrefs. savePosition writes all three, and the list index is read back in
     * refreshList to restore the scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Instance-state keys written in onSaveInstanceState and read in onCreate. They cover the
     * track info dialog, the refresh menu flags, the expandable flag and the status text.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Playlist shown in the list. It is null until it is built from resources or loaded by the
     * manager. It can be replaced by the service's own instance when that instance is the same
     * playlist, or by the manager's loaded or expanded copy, and the adapter is always pointed at
     * the current instance.
     */
    private Playlist playlist;
    /**
     * The adapter is attached later by refreshList, once a playlist exists, and later updates only
     * swap the adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcast receivers registered in onStart and unregistered and set to null in onStop.
     * The null checks in onStart make sure each one is registered only once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Views looked up lazily by their setters. onStop drops titleText and seekBar, so the next
     * refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView totalText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Swatch colour last applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo, and it is passed to AppInfo.getAppName
     * when the share text falls back to naming the app.
     */
    int defaultColor = -1;
    /**
     * A ringtone request waiting on a permission. The type is 1, 2 or 3 for ringtone, notification
     * or alarm, and the index is the playlist row. Both are -1 when nothing is pending, and every
     * permission outcome resets them.
     */
    private int pendingPermType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from the podcast preferences at each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One reused toast, so quick indicator taps replace the message shown instead of queueing a
     * new toast for each tap.
     */
    private Toast toast = null;
    /**
     * Colour for the prominent controls. applyToolbarColors replaces it with the toolbar theme's
     * text colour or with a given swatch colour, and dimColor is derived from it for the inactive
     * shuffle and repeat icons.
     */
    private int activeColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * serviceBinding stops a second bindService call while a bind is still waiting for
     * onServiceConnected. An unbind in onStop resets both flags so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Decide which sound and share items the context menu offers, and the handlers check them
     * again. With these initial values the ringtone, notification and alarm items are not added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blink runnable to alternate the visibility of the elapsed time while playback
     * is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent that still has to be played, or -1. It is set back to
     * -1 once acted on, whether or not playback actually started.
     */
    private int autoPlayTrack = -1;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Player connection. The binder carries the service through serviceRef, and everything the
     * screen needs from the service happens here because the service only becomes usable after
     * this callback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            ServiceBinder sBinder = (ServiceBinder) binder;
            // audioService can come back null here, so each use below checks it before calling
            // into the service.
            audioService = (AudioService) sBinder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so it shows what the service was already doing. If this
            // playlist is paused, the blinking elapsed time that onStop switched off is started
            // again.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // A service with no playlist or an empty one takes this playlist without
            // auto-starting. If the service already holds the same playlist, its instance replaces
            // ours so the list and the service share the current index and state, and the adapter
            // is pointed at it. A different playlist playing elsewhere is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }

                // Auto-play waits for this bind. An index from the launching intent takes
                // priority, and otherwise autoPlayPending plays track 0. Both are cleared
                // afterwards so a rebind after onStart does not replay. Example: launched with
                // AutoPlayTrack 2 gives playTrack(2), after which autoPlayTrack is -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, which come from the preferences whenever
            // those exist, rather than from the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
            // methods test it rather than serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. It selects the shared cache file, merges this screen's own cache file into
     * it, and then starts a CacheSyncTask to bring every track's cache state in line with the
     * files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio151931_cache.dat");
            // A new task is created on each connection. Its activity field is set before execute
            // because doInBackground reads that field as soon as it starts.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio151931.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each run flips the visibility of the elapsed-time text. stopBlinking halts the controller
     * and forces the text visible, so stopping never leaves the time hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (elapsedText != null) {
                elapsedText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 shows 0:00, and any other
     * position is formatted with TimeFormatter. The ticker reposts itself only while isPlaying is
     * true, so after a pause or stop the loop ends at its next tick.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null && seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setElapsedTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * @see com.E.L.I.lab.dev3939.andapps060.AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        // Supplies this screen's layout, audio_main, through the base class's setContentView hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * @see com.E.L.I.lab.dev3939.andapps060.AndromoActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151931_activity_title);

        // Set up the controls
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub that is inflated in place. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout. If inflation
        // returns null, the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need this activity as click listener, and onClick
        // dispatches on the view id.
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

        // A LinearLayoutManager is kept in a field because savePosition and refreshList use it to
        // read and restore the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1 on each new instance, so the lookup runs once per creation.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultNameId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean trackInfoRequested = false;

        // Restores the track info fields, the status text and the refresh menu flags. A restored
        // pending item also counts as a track-info request, alongside a dialog that was already
        // showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restoring the title before the service connects keeps the last status visible.
            // refreshPlaybackUi later replaces it with the no-track text when this playlist is not
            // in the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Get playback info from intent
        Intent initialIntent = getIntent();
        if (initialIntent != null) {
            // -1 means no auto-play. A valid index is consumed in onServiceConnected or
            // refreshList.
            autoPlayTrack = initialIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            initialIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Load, expand or build the playlist
        if (!Audio151931_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio151931_track_types, R.array.Audio151931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no track info involved this passes 86400000 ms (24 × 60 × 60 ×
                // 1000). After a recreation with the info dialog open or a lookup pending it
                // passes 0 instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoRequested ?
                        86400000L : 0L); // 24 hours
            }
            else {
                // Builds the playlist synchronously from titles, descriptions, file names and
                // types. Path, origin, owner class and the stored shuffle and repeat modes are set
                // before build(). On first creation audioService is still null, so the auto-play
                // part of refreshList does nothing here and waits for the connection.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio151931/playlist_618747_57219_151931";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio151931_track_files,
                        R.array.Audio151931_track_titles,
                        R.array.Audio151931_track_descriptions,
                        R.array.Audio151931_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // Without saved state the expandable flag is recomputed from the resources. With saved
            // state, the restored value is kept. The refresh animation runs only while the manager
            // is expanding, not while it is loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio151931_track_types, R.array.Audio151931_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio151931_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Ask the playlist manager service to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio151931_PlaylistManager.class);
        // An empty playlist carrying path, origin, modes and owner is registered as the manager's
        // current playlist before the service starts. The intent passes only resource ids for the
        // four arrays, the file name to save to, and a request to save after expanding.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio151931/playlist_618747_57219_151931";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151931_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151931_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151931_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151931_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151931_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                "Audio151931_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation. A PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // status ERROR_EXPANDING, stops it again.
        startRefreshAnimation();
    }

    /**
     * Refresh the list if the listing has already been loaded
     */
    private void refreshList() {
        // Creates the adapter on the first call and later only swaps the adapter's playlist.
        // Either way it scrolls to the row saved by savePosition and then runs any auto-play that
        // was waiting for both the playlist and the service.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio151931));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity's own preferences, with 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play here only starts when it will not interrupt anything: the service must be
        // stopped, or paused on another playlist. Example: with the service paused on this same
        // playlist and autoPlayTrack 3, nothing plays, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from the
     * per-activity preferences that hold the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the repeat mode, even if no playlist is loaded
     * @return
     *      The preference value; without preferences, the playlist's mode, the service's
     *      mode or OFF
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
        // throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only when
        // no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode, even if no playlist is loaded
     * @return
     *      The preference value; without preferences, the playlist's mode, the service's
     *      mode or SEQUENTIAL
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode. A missing key gives SEQUENTIAL, and a stored string that is not a
        // ShuffleMode name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Save the current view position
     */
    private void savePosition() {
        // Stores the first fully visible row, using 0 when no row is fully visible and the layout
        // manager reports -1. It also stores the playlist's player state and current index. commit
        // writes synchronously, so the values are on disk before the activity moves on.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return <b>true</b> if the player service is playing the current playlist,
     *          or <b>false</b> otherwise
     */
    private boolean isPlayingThisPlaylist() {
        // Compares playlists rather than playback. It is also true when the service holds this
        // playlist but is stopped or paused.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Start the refresh animation
     */
    private void startRefreshAnimation() {
        // Expanding the refresh action view shows the progress animation. If the menu item does
        // not exist yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation
     */
    private void stopRefreshAnimation() {
        // Collapses the refresh item if it is present, and always clears the pending flag so a
        // later onCreateOptionsMenu does not restart the animation.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar, times, title and buttons from the player service
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null. A layout
        // without a seek bar skips every update, including the play and pause buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Shows the idle state whenever nothing of this playlist is in the service: a disabled
        // empty bar, times at 0:00, the no-track title, the play button and no blinking. The list
        // is redrawn so the rows follow.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Perform initial setup of seek bar properties
        seekBar.setEnabled(true);
        // Duration and position are only read once the service is prepared. Until then the bar
        // stays enabled at 0. The title is replaced only when no title view is cached, no status
        // is set, or the title still reads no-track, which keeps an error message set by a
        // broadcast.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if (titleText == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setElapsedTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(0);
                setElapsedTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1
                    ? TimeFormatter.format(duration) : "0:00");

            // Starts the one-second progress ticker only while the service is actually playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A fresh listener is installed on every refresh. Only drags by the user seek, and only
        // when the service holds this playlist, but the elapsed text follows the thumb whenever a
        // service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setElapsedTimeText(TimeFormatter.format(progress));
                    }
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
    }

    /**
     * Records the text in statusText before touching the view, so the status is saved and compared
     * even when the title view is missing from the layout.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(status);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalText == null) {
            totalText = (TextView) findViewById(R.id.time_total);
        }
        if (totalText != null) {
            totalText.setText(text);
        }
    }

    private void setElapsedTimeText(String text) {
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only acts when the elapsed-time view is cached. It stops the controller first and then
     * forces the text visible, because the last blink may have left it hidden.
     */
    private void stopBlinking() {
        final TextView tv = elapsedText;
        if (blinker != null && tv != null) {
            blinker.stop();
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 takes the text colour of the toolbar theme, keeping the previous colour when the theme
     * attribute is missing. Any other value is used directly. The dim colour is then computed from
     * the active one by the theme's inactive-colour rule, and stays equal to the active colour
     * without a theme. Buttons and times get the active tint, while shuffle and repeat start
     * dimmed until their indicators are updated.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
            }
        }
        else {
            activeColor = swatchColor;
        }
        // Calculate dim color for items that shouldn't be as prominent
        dimColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarThemeId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIconButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIconButton != null) {
            shuffleIconButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIconButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconButton != null) {
            repeatIconButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before Android M (API 23) there is no runtime grant for writing system settings, so it
     * always counts as allowed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * The cancel button, the back key and any other button clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermType = type;
        this.pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + PERM_PACKAGE_NAME));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal with the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. The grant is checked again with
        // canWriteSettings instead of trusting resultCode. If it is granted and a request is still
        // pending, the flow moves on to the storage permission step, and otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingPermType, pendingTrackIndex);
                }
            }
            else {
                pendingPermType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types that applyRingtoneWithPermission passes as the
     * request code. An empty grantResults, as when the request is interrupted, or a denial sets
     * nothing. Example: code 2 granted gives setItemAsSound(index, TYPE_NOTIFICATION). All other
     * codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permType = 0;
        switch (requestCode) {
            case 1: {
                permType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, permType);
                }
                break;
            }
            case 2: {
                permType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, permType);
                }
                break;
            }
            case 3: {
                permType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, permType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every request code, including those passed on to the base class, so a
        // stale index can never be reused.
        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones, that the device has a phone
     * radio. Each failure shows a toast and stops. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and reports back by local broadcast.
     */
    private void setItemAsSound(int index, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display names for messages. Any other value
     * throws IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Get the event name
     */
    private static String getEventName() {
        // Example: TOPIC "Audio" gives "audio_event". toLowerCase uses the default locale.
        return TOPIC.toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the stream type from the preferences on each start. The player is bound with
        // BIND_AUTO_CREATE, the START action and player type 0, and serviceBinding blocks a second
        // bind before the connection arrives.
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent(this, AudioService.class)
                        .setAction("com.E.L.I.lab.dev3939.andapps060.audio.action.START");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever cacheBound is false. cacheBound only becomes true in
        // onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class)
                    .setAction("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START"),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets it back to null, so every start and stop pair registers it exactly once.
        // LocalBroadcastManager delivers these broadcasts only within this app, on the main
        // thread.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter
                    = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register receivers for playlist tasks
            IntentFilter playlistFilter
                    = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the first connection audioService is null, so this shows the idle state.
        // onServiceConnected refreshes again once the service is available.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable) {
            if (!Audio151931_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel any background sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free up references
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();

        // Blinking restarts in onServiceConnected after the next bind when still paused.
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops the pending item and the service reference
        // before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the controls background unchanged. The title text colour is always
        // passed on, and applyToolbarColors treats -1 as a request for theme colours.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs each time the menu opens, so the checked submenu items follow the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks shuffle-on, and any repeat mode besides ALL_TRACKS
     * and ONE_TRACK checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the correct shuffle menu item as checked
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Set the correct repeat menu item as checked
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId;
                switch (getRepeatMode()) {
                    case ALL_TRACKS: {
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are written on every pause, so they are current even if
        // the process is ended while in the background.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed over during a configuration
        // change. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is written only when present, because onCreate treats its presence as a
        // track-info request. The scroll offset is read from the dialog only while it shows.
        // Everything else, including the null strings, is written every time.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TOPIC;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151931_activity_title);
    }

    @Override
    protected void onRestart() {
        // When returning to a stopped screen, an expandable playlist follows the manager's
        // recorded status. EXPANDED runs the expansion again, SAVED reloads the file if it is at
        // most a day old, and any other status leaves the playlist as it is. Ads are reset only on
        // this path.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio151931_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L); // 24 hours
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays in the action bar when there is room, or is removed. The refresh item
        // survives only when needRefreshAction is set, and an animation requested earlier starts
        // now that the item exists. refreshItem is null whenever the item is removed, and the
        // animation helpers test for that.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh menu item while it is in the menu, and null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * Handled items return true without reaching the base class. Repeat items count as handled
     * only when a playlist exists. Shuffle items leave handled false, so after changing the mode
     * they also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Stop is sent as an intent to the service's class with the service's own stop action.
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text comes from the service when it is prepared: the listening-to format
            // around the now-playing text, with the URI appended for remote items. Otherwise it
            // comes from describeItem on the playlist's current item. If the text is still empty,
            // it names the app. Example: now playing "Song" on a remote item gives the formatted
            // "Song", a space, then the URI.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    shareText = audioService.getNowPlayingText();
                    if (shareText != null && shareText.length() > 0
                            && !shareText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, shareText);
                    }
                    else {
                        shareText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The scroll position is saved first because expansion replaces the list, and
            // refreshList scrolls back to the saved row when the PLAYLIST_EXPANDED result arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio151931");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, and closing it by OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * while a lookup runs cancels the task and removes the dialog, so the next showDialog(3)
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Content view of dialog 2, created in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it fills the views from the track
     * info fields, and for dialog 3 it starts the lookup for pendingItem, so each showDialog(3)
     * begins a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view;
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing title shows a placeholder instead of hiding the row,
                            // unlike the optional sections below it.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, stream status, description)
                        // has a heading, a rule and a text view. All three are hidden together
                        // when the value is null or empty, and shown with the new text otherwise.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View view2 = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        view2 = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        view2 = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        view2 = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved offset is applied by posting to the scroll view, so
                                // the scroll happens after the description just set has been laid
                                // out. Scrolling before layout would have nothing to scroll.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams use a network metadata lookup, unless the URI is the one whose
                // lookup last failed, in which case the item's own info is shown with empty
                // metadata. Other items read file tags: assets through an asset file descriptor,
                // and everything else through DownloadInfoTask.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final AudioItem finalItem = item;
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;

                            RemoteTrackInfoTask.ResultListener callbackHttp = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onMetadataResult(final StreamMetadata metadata) {
                                    showTrackInfo(finalItem, metadata);
                                }

                                @Override
                                public void onPathResult(final String path, final int errCode) {
                                    // A lookup the user cancelled is no failure to report
                                    if (errCode == RemoteTrackInfoTask.CANCELLED) {
                                        return;
                                    }
                                    // On a real failure the lookup state is cleared, and on the
                                    // main thread the progress dialog is replaced by an error
                                    // dialog showing the returned text. Closing that dialog by OK
                                    // or cancel stores the URI in lastBadHtml, so the next request
                                    // for the same stream skips the lookup.
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                new AlertDialog.Builder(Audio151931.this)
                                                    .setTitle(R.string.unable_to_get_track_info)
                                                    .setMessage(path)
                                                    .setPositiveButton(android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {lastBadHtml = finalItem.uri;}
                                                        })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {lastBadHtml = finalItem.uri;}
                                                    })
                                                    .show();
                                            }
                                        });
                                    }
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbackHttp);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(finalItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final AudioItem finalItem = item;

                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata) {
                                // The file's tags fill artist, album and year; none read leaves
                                // them blank, as for a file without tags.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // The title and description always come from the playlist item,
                                // not from the file tags. The stream status section is left blank
                                // for files.
                                trackInfoTitle = finalItem.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = finalItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder uses the uri alone as the asset path.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + filename : filename;
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed. The catch clears the lookup state and posts
                                // showTrackInfo with empty metadata, so the user still sees the
                                // item's own info.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(finalItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            DownloadInfoTask task = new DownloadInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after a cancellation cleared it, the
                    // progress dialog is removed on the main thread and an error event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the service, the shown playlist, the indicator and the stored
     * preference, in that order. The toast appears only for a non-empty description, so menu
     * choices, which pass null, stay silent while indicator taps announce the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Shuffling reorders the shown playlist and then the service's playlist. The service's
     * playlist is reshuffled only when its order now differs from ours, or when we have no
     * playlist, so a shared instance is not shuffled twice. Switching to SEQUENTIAL only changes
     * the flag, and shuffle is not called.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? (!activePlaylist.hasSameOrder(playlist)) : true)) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Play hands this playlist to the service and starts the playlist's current index, or 0
     * without a playlist, through a play intent. Pause and stop send the service's own actions.
     * Prev and next go through the service only when it holds this playlist, and otherwise only
     * move the list's own selection without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio151931");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Indicator taps toggle shuffle and cycle repeat from OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF. Each tap shows a toast naming the new mode, because these calls
            // pass a description.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. The one toast is created on first use and reused with
     * new text afterwards.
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
     * ONE_TRACK uses the repeat-one icon with the active tint. ALL_TRACKS uses the plain repeat
     * icon with the active tint, and OFF uses the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it. SHUFFLE only applies the active tint and
     * keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pause shows only when playback is running and the service holds this playlist, and play
     * shows in every other case. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, reports none, and that hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The file name is turned into a full path by the cache service. A missing service, a null
     * path or an empty path means the file is not available.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Hand the given playlist to the player service, keeping the playing track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist matches ours, no re-indexing is needed. When the
                // service holds a different playlist altogether, the service is left untouched and
                // the method returns.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched for in the new playlist, first by
                    // identity and then by URI, and -1 results when nothing is playing.
                    int position = activePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(activePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            position = newPlaylist.indexOf(playingItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's current index
                    // unchanged rather than setting it to -1.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied over so the new list shows what the service is doing.
                // A service without a playlist skips this and simply receives the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Keeps the controls in step with the player's broadcasts. Everything is ignored unless the
     * service holds this playlist, so playback from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw, so the service must always
                // send a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Playing runs the full refresh, which also restarts the progress ticker. Paused
                // blinks the elapsed time. Preparing resets the bar and shows the pause button
                // ahead of playback. Stopped clears the bar and blanks the title unless it already
                // reads no-track.
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after every state change so the rows follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setElapsedTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Text that arrives while the service is
                // stopped is blanked unless the title already reads no-track, which matches what
                // the Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}
        @Override
        public void onReceive(android.content.Context context, Intent intent) {}
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, sync it into the service and rebuild the list. LOADED also
     * saves the playlist back and refreshes the playback UI. NOT_LOADED falls back to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = false;
                Playlist activePlaylist;
                if (audioService != null) {
                    activePlaylist = audioService.getPlaylist();
                    // playlistChanged is set when the service has no playlist or already holds the
                    // one shown before this broadcast. The service is then given the new instance
                    // directly, after syncing.
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        playlistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ((activePlaylist = Audio151931_PlaylistManager.getCurrentPlaylist()) != null) {

                    // Update modes
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expansion, which also
                // saves the result.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = false;
                Playlist activePlaylist;
                if (audioService != null) {
                    activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        playlistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ((activePlaylist = Audio151931_PlaylistManager.getCurrentPlaylist()) != null) {

                    // Update modes
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only an expansion error stops the animation, while loading and saving errors
                    // need no UI change here. An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored before any playback
     * starts.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio151931");
    }

    /**
     * A null URI never counts as different, so it always shows the item's own info without a
     * network lookup.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sets the index on the playlist first, then reads the item through the adapter. With no
     * adapter, no item or no service, nothing is sent. When not bound, the same play intent is
     * used to bind, and when bound the UI is refreshed at once.
     */
    private void playTrack(int index) {

        // Change the playlist index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle finds it again.
            titleText = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds. The
     * outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.LOAD", null,
                this, Audio151931_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                "Audio151931_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the service starts, and not through the intent. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps060.Audio151931.PlaylistManager.action.SAVE", null,
                this, Audio151931_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                "Audio151931_playlist.json");
        Audio151931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Every menu item carries the row index as its item id and the action as its group id, and
     * onContextItemSelected dispatches on the group. Example: a long press on row 4 with sharing
     * allowed adds an item with group 4 and id 4. Invalid rows get no items at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a row, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem playlistItem;
        switch (item.getGroupId()) {
            // For groups 1 to 3, if writing settings is already allowed the storage permission
            // step runs now. Otherwise the user is first sent to grant it. The group number
            // doubles as the pending sound type.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Builds the share text from describeItem, falling back to naming the app, and sends
            // it as plain text. A missing item or playlist shows a toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    String writeStatus = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            writeStatus = describeItem(playlistItem);
                            if (writeStatus.length() == 0) {
                                writeStatus = getString(
                                        R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, writeStatus);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog. onPrepareDialog(3) then picks the
            // lookup by the item's type.
            case 6: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (playlistItem.type.isLiveStream()) {
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                        else {
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. A PendingIntent wrapping a play intent
            // for this index and playlist, which also carries a pending intent that loads the
            // saved playlist, goes to the bound cache service, or travels in a DOWNLOAD intent
            // when the service is not bound. Separate request codes from IdGenerator keep the two
            // PendingIntents distinct, since extras do not distinguish them.
            case 11: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio151931_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio151931_PlaylistManager.createLoadIntent(this,
                                "Audio151931_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with a toast, but the item is still reported
                        // as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.startDownload(playlistItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio151931");
                    }
                }
                break;
            }
            // Queues a download without auto-play, and only for downloadable items that are not
            // live streams.
            case 12: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(playlistItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancels a download only through a bound cache service. Without a bound service
            // nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            // Both groups play the row through playTrack and log a play event.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio151931");
                break;
            }
            // Pause and stop act only on the row that is current in the playlist the service
            // holds. Other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restarts from the beginning. The current row is sought to 0 and its stored progress
            // reset, while another row only has its stored progress reset, and that needs the
            // cache service. The list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every recognised group reports handled, even when its own checks skipped the action.
        return true;
    }

    /**
     * Second permission step, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
     * may come first, and the request uses permType as its request code so
     * onRequestPermissionsResult knows the sound type. With it, types 1, 2 and 3 map to ringtone,
     * notification and alarm, and the pending request is cleared.
     */
    private void applyRingtoneWithPermission(int permType, int index) {
        this.pendingPermType = permType;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio151931.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermType);
                                break;
                            }
                            default: {
                                pendingPermType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permType);
            return;
        }
        switch (permType) {
            case 1: {
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds share text for one item. Example: title "Song", album "Live", artist "Band" and no
     * year give "Song (Live, Band)", and a remote item then gets a space and its URI. Without a
     * title the URI alone is used, or an empty string. The result is always wrapped in the
     * listening-to format.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            info = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                info += " (";
                if (hasAlbum) {
                    info += album;
                    if (hasArtist) {
                        info += ", " + artist;
                    }
                    if (hasYear) {
                        info += ", " + year;
                    }
                }
                else if (hasArtist) {
                    info += artist;
                    if (hasYear) {
                        info += ", " + year;
                    }
                }
                else if (hasYear) {
                    info += year;
                }
                info += ")";
            }
            if (item.isRemote()) {
                if (info.length() > 0) {
                    info += " ";
                }
                info += item.uri;
            }
        }
        else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                info = item.uri;
            }
        }
        info = getString(R.string.listening_to, info);
        return info;
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog and
     * fills the info fields. Metadata other than the empty instance puts the stream's song title
     * under the item title after two line breaks, and builds a status block with online or
     * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always blank on this path.
     */
    private void showTrackInfo(final AudioItem playlistItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String systemLineEnd = System.getProperty("line.separator");
                    String shoutcastText = "";

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Show the additional song info for this track if available
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = playlistItem.title + systemLineEnd
                                    + systemLineEnd + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = playlistItem.title;
                        }
                        shoutcastText =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + systemLineEnd
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + systemLineEnd
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + systemLineEnd
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + systemLineEnd
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = playlistItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = playlistItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether this URI differs from the last failed
                    // lookup.
                    String stringToLoad = differsFromLastBad(playlistItem.uri)
                            ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", stringToLoad);
                }
            });
        }
    }

    /**
     * Runs off the main thread over every playlist item the cache service knows. Cached entries
     * whose file is missing, or for which caching is not allowed, lose the cached flag. DOWNLOADED
     * entries become cached or go back to NONE depending on the file. The Boolean result says
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio151931 activity = null;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshList = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useCache = NetworkState.isCachingAllowed();
                boolean autoCache = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist
                            = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With a player, entries in the QUEUED state are also requested for download
                    // when auto-download is allowed. PLAYING or STREAMING entries other than the
                    // current track become STOPPED, and the current track is marked PLAYING,
                    // STREAMING or PAUSED from the service.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size();
                         i < n && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fullUrl = playlistItem.uri;
                            boolean isPlayingItem = playlistItem.isSameItem(playingItem);
                            if (activity.cacheService.containsItem(fullUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fullUrl);
                                if (cacheItem.cached) {
                                    // Clear the cached flag when the cached file is gone
                                    if (!(useCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(fullUrl, false);
                                        refreshList = true;
                                    }
                                }
                                // Verify path and file existence for downloaded items
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(fullUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fullUrl, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                // Playing or streaming items that aren't the current track get stopped
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                if (autoCache && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !(playlistItem.type.isLiveStream())) {
                                        activity.cacheService.requestDownload(
                                                playlistItem.uri);
                                    }
                                }
                                else if (itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        activity.cacheService.setStatus(fullUrl, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // Update status for playing or paused items
                            if (playingThisPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(fullUrl,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    refreshList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fullUrl, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                // Without a player only the cached files are checked
                else {
                    // Without a player only the cached and DOWNLOADED checks run, with no download
                    // queueing or playback status changes.
                    for (int i = 0, n = activity.playlist.size();
                         i < n && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fullUrl = playlistItem.uri;
                            if (activity.cacheService.containsItem(fullUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fullUrl);
                                if (cacheItem.cached) {
                                    if (!(useCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(fullUrl, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(fullUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fullUrl, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshList);
        }
        @Override
        protected void onCancelled() {}
        @Override
        protected void onPostExecute(Object okToRefresh) {
            // A cancelled task never touches the list. Otherwise the adapter is notified only when
            // some entry changed.
            if (!isCancelled() && ((Boolean) okToRefresh).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
