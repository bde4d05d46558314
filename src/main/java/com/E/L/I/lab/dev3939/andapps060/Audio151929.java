/*
 * Shows one audio playlist as a scrolling list with transport controls, and plays it through a
 * bound AudioService while a bound AudioCacheService keeps per-track download state. onStart binds
 * both services and registers three local broadcast receivers, and onStop releases them. The
 * playlist is built from resource arrays, or, when it is expandable, it comes from
 * Audio151929_PlaylistManager. That manager gets LOAD, EXPAND and SAVE intents and answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field. The fields playlist,
 * audioService and audioCacheService are shared by the click handlers, the receivers and
 * CacheSyncTask. Most playback actions first check that the service's playlist isSamePlaylist as
 * this one. Track-info and ringtone flows keep their in-progress state in fields that survive
 * through the saved instance Bundle.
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
 * The activity is its own click listener, and it also serves as the adapter's item-click and
 * context-menu listener: setupList passes `this` for each of these roles when it creates the
 * PlaylistAdapter.
 */
public class Audio151929 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet chosen. onCreate replaces it with AppInfo.getDefaultNameId, and the share
     * actions use it for the fallback "listening to" text.
     */
    private int appId = -1;
    /**
     * Starting values only: applyThemeColor overwrites both. activeColor tints play, pause, prev,
     * next and the time and title texts. inactiveColor tints shuffle and repeat while those modes
     * are off.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the
     * controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The last text given to setTrackTitle, stored even when no title view exists. Several places
     * compare it with the no_track string to decide whether to overwrite the shown title. It is
     * saved in and restored from the instance Bundle.
     */
    private String statusText;
    /**
     * playerBinding is set when bindService is requested and playerBound when the connection
     * arrives. onStart binds only when both are false, so one start never issues two binds.
     */
    private boolean playerBinding, playerBound;
    /**
     * Set on cache connection and cleared on disconnect or in onStop after unbinding.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoTask cacheStatusListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's playlist. It can be swapped for the service's own instance when both are the
     * same playlist, or for the manager's loaded playlist when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    private static boolean retainState = true;
    // Set while the instance is retained across a configuration change.
    private boolean retainingInstance;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop, so at most
     * one reference is kept.
     */
    private CacheSyncTask cacheSyncTask;



    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Chooses between loading through the playlist manager and building from resources. It is
     * saved in the Bundle so a restored activity does not have to recompute it.
     */
    private boolean playlistIsExpandable;


    /**
     * Pending auto-play requests. Each is consumed once, by onServiceConnected or setupList, and
     * is then reset to false or -1. autoPlayTrack wins when both are set.
     */
    private boolean autoPlayFirst;
    /**
     * Read from the AutoPlayTrack intent extra in onCreate. -1 means no track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * True while track-info dialog 2 is meant to be shown. It is saved so the dialog comes back
     * after recreation, and while it is set onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, read from the dialog in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the contents of dialog 2. showTrackInfo fills them,
     * onPrepareDialog hides each section whose text is null or empty, and they survive recreation
     * through the Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is parcelled into the
     * Bundle, and a non-null value on restore counts as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item's uri by isNewHtml and kept across recreation in the Bundle. It is
     * volatile, so a write from another thread is seen by the main thread.
     */
    volatile String lastBad7Html;



    /**
     * Remembers a refresh-animation request made before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation later and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set for expandable playlists and
     * restored from the Bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * pendingType and pendingPosition carry a ringtone request across the permission dialogs and
     * settings screen, with -1 meaning none. pendingType is also passed as the permission request
     * code, so it must stay 1, 2 or 3.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Created lazily by showToast and reused, so a new message updates the same toast instead of
     * stacking another.
     */
    private Toast toast = null;
    /**
     * With these three flags false, the ringtone, notification and alarm context entries are not
     * added, and their handlers fall through without acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu to keep the share action pinned to the toolbar or to remove it.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink. The blink runnable reads it, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread. Task
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to the player service. On connect it reconciles playlists, refreshes the controls
     * and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and its get() result may be null. The
            // null checks that follow cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            // Runs right after binding, so the seek bar, times and buttons reflect the service as
            // soon as it is reachable.
            updateControls();

            // onStop stops the blinking, so it is restarted here when this playlist is still
            // paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // With both playlists present, the service copy wins when it describes the same
            // playlist, so the list shows the live current index and shuffle order.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount 0 and no auto start are set each time the playlist is
                        // handed over, so playback starts from the chosen track position.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the same object, so its rows follow the
                        // service's playlist changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play runs only inside this playlist branch. A request made while the
                // playlist is null stays pending for setupList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value and playerBinding stays
            // set.
            playerBound = false;
        }
    };

    /**
     * Connection to the cache service. On each connect it chooses the cache files and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Called on every connection, always in this order: selectCache, then mergeCache, each
            // with its fixed file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio151929_cache.dat");

            // The task reads every field through `activity`, so it must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio151929.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Toggles the current time on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The string is lowercased at run time and gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null html and for an html equal to lastBad7Html. For example, if lastBad7Html
     * holds "u", then isNewHtml("u") is false and isNewHtml("v") is true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Builds the share text for an item. The title comes first, then a bracket with album, artist
     * and year, joined by ", " and skipping empty parts. The uri is appended for remote items, and
     * the whole is wrapped in the listening_to template.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false, hasArtist = false, hasYear = false;

                if (album != null && album.length() > 0) hasAlbum = true;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (year != null && year.length() > 0) hasYear = true;

                // Example: title "T", album "A", artist empty, year "Y" gives "T (A, Y)". Title
                // "T" with only artist "B" gives "T (B)". With all three empty, no bracket is
                // added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // For remote items the uri follows after one space, so "T (B)" with uri "U"
                // becomes "T (B) U".
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";

                    title += audioItem.uri;
                }

                text = title;
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // Even an empty text goes through the listening_to template.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the request, then makes sure storage write permission is held before setting the
     * sound. Type 1 is ringtone, 2 notification and 3 alarm. The type doubles as the permission
     * request code, so onRequestPermissionsResult can map the answer back.
     */
    private void requestSetAudio(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, a confirm dialog comes first. Only OK goes on
            // to the system permission request, and every other outcome clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code. It equals `type` here,
                                // because it was set at the top of this method.
                                ActivityCompat.requestPermissions(Audio151929.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is requested directly. The pending
                // fields stay set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the sound is set now. A type outside 1 to 3 does
            // nothing, but the pending fields are still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with maxAge in milliseconds.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
     * carrying this prefix.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.action.LOAD", null, this, Audio151929_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151929_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Receives a finished fetch. It drops the task and the pending item at once, so a save from
     * here on no longer asks for a re-fetch. The UI work is posted to the main-thread handler,
     * because callers are task callbacks.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata md) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before showing dialog 2, so both are never up at
                    // once.
                    removeDialog(3);

                    // This is a reference comparison: md counts as empty only when it is the very
                    // object that StreamMetadata.empty() returns.
                    if (md != null && md != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        if (md.getSongTitle().length() > 0) {
                            // The item title and the stream's song title are separated by two line
                            // separators.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + md.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, max listeners and bitrate. Status 0 is reported as offline.
                        trackInfoShoutcast = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, md.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, md.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The label depends on isNewHtml of the item uri, that is, whether it differs
                    // from lastBad7Html.
                    Analytics.trackEvent("Audio", "Show Track Info", Audio151929.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Only SHUFFLE leaves the drawable unchanged and switches the tint to active. Every other mode
     * resets the drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode and may show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            // The service copy is shuffled only when its order differs from the local one, or when
            // there is no local playlist. When both are the same object, it was already shuffled
            // above, hasSameOrder holds, and a second shuffle is avoided.
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;

                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        shouldShuffle = true;
                    }
                } else {
                    shouldShuffle = true;
                }

                if (shouldShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so getShuffleModePref reads the new value right
                // away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and the toggle button passes a message, so only the toggle shows
        // a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes show plain repeat. The tint is
     * active for ONE_TRACK and ALL_TRACKS and inactive otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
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
                    // The setColorFilter call on the next line replaces this one, so the icon ends
                    // up tinted with activeColor in SRC_IN mode.
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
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
     * Pushes the repeat mode to the service and the local playlist, refreshes the icon, stores it
     * under REPEAT_MODE and shows a toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // A local copy of the field, so the null check and the assignment use the same object.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. Back or an outside
     * touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }






    /**
     * Exactly one of play and pause is visible. isPlaying is first ANDed with
     * isPlayingCurrentPlaylist, so playback of another playlist shows the play button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // The buttons are looked up lazily and cached. A missing view just skips its update.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Explains and then opens the system page for granting this package write-settings access,
     * using request code 50. onActivityResult resumes the ringtone request when access was
     * granted.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service. If the service is already playing a different
     * playlist, the call returns without changes. Otherwise the service's current track and player
     * state are carried over into the new copy first.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service copy already matches the local playlist, the index work is
                // skipped and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first by
                    // item, then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: service index 4, but item 4 differs from getCurrentItem. If the
                    // item is found at 2 in the new playlist, the index becomes 2. If it is found
                    // neither by item nor by uri, the result is -1, which fails isValidIndex and
                    // leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new copy takes over the service's playback state, so savePlaylistState
                // stores the real state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the early return above is not taken, including when the service had
            // no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages.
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
     * Works out active and inactive colours and tints every control. With color -1 the active
     * colour is the text colour of the toolbar theme, and if that theme is missing, activeColor
     * keeps its previous value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context context = ThemeUtils.createTheme(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(context);
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme, inactive equals active. With one, getInactiveColor derives it
        // from the active colour.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context context = ThemeUtils.createTheme(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(activeColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // re-tint them once the modes are known.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }






    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name it does not know, and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking of the current time.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();


                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }



                        break;
                }

                // Redraws every row after any state change, so the per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, for example after onStop. The same value is used
                // as the progress and, formatted, as the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(com.E.L.I.lab.dev3939.andapps060.TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");




                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked if a real title is showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
                // Errors replace the track title. A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Reacts to the playlist manager. Loaded and expanded playlists replace the field, get the
     * stored modes and are attached to the service, while a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so isSamePlaylist compares the service's
                // playlist with the old local one. It is false when no service is bound.
                boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The manager hands the playlist over through a static holder rather than the
                // intent.
                Playlist loadedPlaylist = Audio151929_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override whatever modes the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the list is rebuilt, so setupList's auto-play
                    // check sees the reconciled playlist.
                    attachPlaylistToService(playlist);

                    setupList();
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());
                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    // shouldAutoPlay holds only when the service had no playlist or the same one,
                    // so a different playlist already playing is left alone.
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is expanded from resources, which also
                // starts the refresh animation.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without savePlaylist: expandPlaylist asked the
                // manager to save after expanding.
                boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist expandedPlaylist = Audio151929_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupList();
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no expanded playlist is available.
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has a
                    // visible effect, which is stopping the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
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
     * False when the service or the local playlist is null. Otherwise the answer comes from
     * isSamePlaylist against the service's current playlist, which may itself be null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist playlist2 = audioService.getPlaylist();

            if (playlist.isSamePlaylist(playlist2)) {
                isPlayingCurrentPlaylist = true;
            }
        }

        return isPlayingCurrentPlaylist;
    }

    /**
     * Before API level 23 (M) no separate grant is checked. From 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone. A null manager is
     * treated as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Runs in the background and reconciles each playlist item's cache record with the files on
     * disk and, when a player is bound, with the current playback state. onPostExecute redraws the
     * list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio151929 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Both the playlist and the cache service are required; otherwise the result is false
            // and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed, every cached item is treated as having no file, so
                // all of them are marked uncached.
                boolean cacheAllowed = NetworkState.isCachingAllowed();
                boolean queueAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison item
                    // for isSameItem.
                    AudioItem currentAudioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on each item, so the cancel in onStop ends the scan
                    // early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String source = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentAudioItem);

                            if (activity.audioCacheService.containsItem(source)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(source);

                                // A record marked cached whose file name is empty or whose file is
                                // gone is switched to uncached.
                                if (item.cached) {
                                    boolean fileExists = cacheAllowed;

                                    if (fileExists) {
                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                        } else {
                                            fileExists = false;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(source, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not marked cached becomes cached
                                    // if its file exists. Otherwise it is reset to NONE, and
                                    // either way it counts as a change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheAllowed;

                                        if (fileExists) {
                                            if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                            } else {
                                                fileExists = false;
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setCached(source, true);
                                        } else {
                                            activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The state is read from the CacheItem fetched above.
                                CacheItem.CacheState itemState = item.state;

                                // Queued items are requested again only when downloading is
                                // allowed, the item is downloadable and the item is not a live
                                // stream.
                                if (queueAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the live
                            // service. Each of these sets changed, so the list is redrawn while a
                            // track plays or pauses.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String source = audioItem.uri;

                            if (activity.audioCacheService.containsItem(source)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(source);

                                if (item.cached) {
                                    boolean fileExists = cacheAllowed;

                                    if (fileExists) {
                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                        } else {
                                            fileExists = false;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(source, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheAllowed;

                                        if (fileExists) {
                                            if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                            } else {
                                                fileExists = false;
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setCached(source, true);
                                        } else {
                                            activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed, because the raw AsyncTask passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Nothing is redrawn after a cancel or when no record changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now held and a request is
     * pending, requestSetAudio runs again and goes on to the storage-permission step. Otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetAudio(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play sends the service a play intent for the playlist's current index, or 0 when
            // there is no playlist. The service is given this playlist first, so the index refers
            // to it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio" + "151929");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {


                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local selection moves and the list is redrawn. audioService is non-null
                // here, because isPlayingCurrentPlaylist checked it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {


                // Next mirrors prev, with a MANUAL advance reason for the local-only case.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, not the playlist field, so it follows
                // the last saved mode.
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatModePref();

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

    /**
     * The item id is the list position and the group id selects the action; onCreateContextMenu
     * adds groups 1 to 4 and 6 with these meanings. An id of -1 goes straight to super. Groups
     * that break out of the switch still return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // Write-settings access is checked first and storage permission second, inside
                    // requestSetAudio. Both prompts keep the position in pendingPosition.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAudio(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAudio(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAudio(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }

                        return true;
                    }

                    break;

                case 4:
                    if (shareAllowed) {
                        boolean acted = false;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                // When buildNowPlayingText gives an empty string, the app name is
                                // shared instead.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                                if (shareIntent != null) {
                                    acted = true;
                                    startActivity(shareIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (acted) return true;
                    }

                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // metadata fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        boolean isRemote = false;

                        if (audioItem != null) {
                            isRemote = audioItem.type.isLiveStream();
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }

                    return true;

                // Groups 14 and 15 both play the chosen position directly.
                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio" + "151929");
                    return true;

                // Download-then-play for downloadable, non-live items. It builds a PLAY intent for
                // the track, wraps it in a PendingIntent, and hands that to the cache service so
                // the track plays after the download.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Request codes from IdGenerator keep this PendingIntent and the load
                            // one below distinct from earlier ones built the same way.
                            int autoPlayIntentRequestCode = IdGenerator.next();
                            Playlist onPlaylist = playlist;
                            String title = audioItem.title;
                            Intent onIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY", null, this, AudioService.class);

                            onIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", id);
                            onIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

                            if (onPlaylist != null) {
                                onIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID", onPlaylist.id);
                            }

                            onIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX", Audio151929_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                onIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", title);
                            }

                            // A PendingIntent that reloads the playlist file travels with the play
                            // intent.
                            Intent loadPlaylistIntent = Audio151929_PlaylistManager.buildLoadIntent(this, "Audio151929_playlist.json");
                            onIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, onIntent, 0);
                            if (autoPlayIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // an explicit DOWNLOAD intent starts it with the same uri and
                                // auto-play data.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);


                                    cacheServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheServiceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio" + "151929");
                            return true;
                        }
                    }

                    break;

                // Queues a download without auto-play, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);


                                cacheServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }

                    return true;

                // Cancelling works only while the cache service is bound. There is no intent
                // fallback here.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;

                // Pause and stop act only when position `id` is the current track of the playlist
                // the service is playing. Otherwise they break and still return true at the end.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }

                    break;

                // Rewind: the playing current track seeks to 0 and its stored progress is cleared.
                // Any other track only has its stored progress cleared, which needs the cache
                // service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlaying && playlist.isCurrent(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // Deletes the cached file through the bound cache service, or through an explicit
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then gets a playlist in one
     * of three ways. If the manager is busy, it waits for its broadcast. If the playlist is
     * expandable, it loads through the manager. Otherwise it builds the playlist from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio151929_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(-1);

            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // No null check here: the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getDefaultNameId(this);
        }

        // Set when the track-info dialog was showing or a fetch was pending, so the playlist load
        // uses max age 0.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is already loading or expanding, so no new request is sent and its broadcast
        // finishes the job. expandable is computed only on a fresh start, because a restore
        // already read it from the Bundle.
        if (Audio151929_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio151929_track_types, R.array.Audio151929_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio151929_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio151929_track_types, R.array.Audio151929_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. It drops to 0 while track info is showing or being
                // restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built right here from the resource arrays, with
                // the same path, origin and modes that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio151929/playlist_618747_57219_151929";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio151929_track_files, R.array.Audio151929_track_titles, R.array.Audio151929_track_descriptions, R.array.Audio151929_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleModePref();
                trackExpander.repeatMode = getRepeatModePref();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                setupList();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Runs after the controls are inflated, so findViewById finds the views to tint.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is a progress spinner. Each is created once and then
     * prepared by onPrepareDialog on every show. removeDialog(3) forces it to be built again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Closing the dialog either way clears the flag, so it is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling the spinner also cancels the fetch and forgets the item.
                        // removeDialog makes the next show start fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is always in the toolbar with the share icon. Otherwise it is removed
        // from the menu.
        if (showShareAction) {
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

        // The refresh item is kept only while needRefreshAction is set. An animation requested
        // before the menu existed starts now.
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
     * Cancels any metadata fetch and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text when it is prepared, plus the uri for
            // remote items. Otherwise it uses the playlist's current item, and it falls back to
            // the app name when the text is empty.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // These two shuffle entries leave handled false, so super.onOptionsItemSelected still
            // runs and decides the return value.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries count as handled only when a playlist exists. Otherwise super gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // The scroll position and state are saved before the playlist is re-expanded.
            // expandPlaylist starts the refresh animation.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio" + "151929");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section's heading, divider line and text are shown together only when its text
            // is non-empty, and hidden together otherwise.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        trackTitleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    {
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                            if (descLine != null) descLine.setVisibility(View.VISIBLE);
                            if (descText != null) {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);

                                // The scroll is posted, so it runs after the dialog has laid out
                                // its content and the offset can apply.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHeading != null) descHeading.setVisibility(View.GONE);
                            if (descLine != null) descLine.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the fetch for pendingItem. Live streams with a new uri use
            // RemoteTrackInfoTask. Live streams matching lastBad7Html show at once without
            // metadata. Other items use AssetInfoTask or DownloadInfoTask.
            case 3: {
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            RemoteTrackInfoTask.ResultListener taskListener = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onMetadataResult(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onPathResult(String path, int errCode) {
                                }
                            };
                            RemoteTrackInfoTask downloadInfoTask = new RemoteTrackInfoTask(taskListener);

                            trackInfoTask = downloadInfoTask;
                            downloadInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // For non-live items the dialog is filled from the AudioItem through
                        // showTrackInfo.
                        MetadataListener taskListener = new MetadataListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(audioItem, null);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(taskListener);

                            trackInfoTask = infoTask;
                            try {
                                String assetPath = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;

                                // The playlist folder is prefixed for assets, so folder "f" with
                                // uri "a.mp3" opens "f/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                infoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            Analytics.trackEvent("Audio", "Show Track Info", "Error");
                                        }
                                    });
                                }
                            }
                        } else {
                            DownloadInfoTask infoTask = new DownloadInfoTask(taskListener);

                            trackInfoTask = infoTask;
                            infoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the spinner is simply removed.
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
     * Checks the shuffle and repeat submenu entries that match the stored preferences. Repeat
     * defaults to the off entry for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);

        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                int modeItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = subMenu.findItem(modeItem);

                if (modeMenuItem != null) modeMenuItem.setChecked(true);
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);

        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int modeItem = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeMenuItem = subMenu.findItem(modeItem);

                if (modeMenuItem != null) modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm types. A denial does nothing,
     * and the pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, syncs again with the manager's stored status. EXPANDED expands
     * again, SAVED loads with the 24-hour max age, and any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio151929_PlaylistManager.getStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the track-info texts, the scroll position (read live from the dialog
     * only while it shows), the menu flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent, binds the cache service and registers each receiver
     * only if it is not already registered, matching onStop's cleanup. updateControls then shows
     * the idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;

            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Only cacheBound is checked, so a cache bind that has not yet connected may be requested
        // again on the next start.
        if (!cacheBound) {
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");


            // The category is added to each filter alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }



        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It also
     * cancels the sync task, unbinds the services, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio151929_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // playerBinding is cleared only together with playerBound, so a bind that never connected
        // keeps onStart from binding again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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



        // Both views are looked up again on the next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Blinking restarts in onServiceConnected after the next bind when still paused.
        stopBlinking();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * An rgb of -1 leaves the controls background unchanged. The text colour is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int swatchTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored. Other positions play directly and log a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio" + "151929");
    }

    /**
     * Entries use the item position as their id and a group id that onContextItemSelected maps to
     * an action. The ringtone entry also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Checks that external storage is mounted, the playlist exists, the index is valid, the item
     * is not a live stream and, for ringtones, that the device has phone service. Only then does
     * it pass the item, folder and type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setAsRingtone(int itemIndex, int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current index first, then reads the item from the adapter. Nothing is sent when the
     * adapter, the item or the service is missing, but the index change stays.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem itemToPlay = null;

        if (adapter != null) {
            itemToPlay = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", position);

            startService(serviceIntent);

            // Clearing titleView makes the next title update look the view up again.
            titleView = null;

            // If the player is not bound yet, the same play intent is used to bind.
            // onServiceConnected then refreshes the controls.
            if (!playerBound) {
                playerBinding = true;

                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Mode preferences live in this named file. List position and player state use getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF. valueOf never returns null, so the fallback chain runs only when
     * getSharedPreferences gives null. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String savedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedModeName);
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
     * Defaults to SEQUENTIAL, with the same rules as getRepeatModePref.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedModeName);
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
     * Puts a playlist built with path, origin and modes, but without addTracks, into the manager's
     * static holder. It then sends EXPAND with the resource array ids and asks the manager to save
     * afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151929_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio151929/playlist_618747_57219_151929";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.ownerClassName = getClass().getName();

        Audio151929_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151929_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151929_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151929_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151929_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151929_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then restores the saved
     * scroll position and may run a pending auto-play.
     */
    private void setupList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151929);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }



        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play runs only when the service is stopped, or paused on another playlist.
                // Either way autoPlayTrack is reset afterwards.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // With no pending auto-play, the method returns here and leaves autoPlayFirst
                // untouched.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Puts the current playlist into the manager's static holder and sends SAVE for the playlist
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151929.PlaylistManager.action.SAVE", null, this, Audio151929_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151929_playlist.json");
        Audio151929_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the player
     * state and current index, using synchronous commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == RecyclerView.NO_POSITION) firstPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The views are looked up lazily and cached. A missing view is skipped.
     */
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
     * statusText is updated even when no title view exists, so a later lookup or save still has
     * the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Refreshes the seek bar and current time, then reschedules itself every 1000 ms through
     * seekBar.postDelayed while the service is playing. It stops once playback stops or the
     * service or seekBar is gone.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(com.E.L.I.lab.dev3939.andapps060.TimeFormatter.format(pos));
                    } else {
                        // A position of -1 is passed to setProgress, which clamps it to the
                        // minimum, and the time text shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when it exists. Otherwise startProgressWhenReady
     * stays true until onCreateOptionsMenu creates the item.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The flag is always cleared, even when the menu item does not exist yet.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // Stops the paused-state blinking and leaves the current time visible.
    private void stopBlinking() {
        // Nothing happens until the current-time view has been looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again on every call. When the service plays this playlist, it syncs the
     * range, title, times, seek listener and buttons. Otherwise it resets everything to the idle
     * no_track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are positions on the
                    // same scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text exists, or it
                    // still shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(com.E.L.I.lab.dev3939.andapps060.TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTime(com.E.L.I.lab.dev3939.andapps060.TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Each call while playing posts another positionUpdater run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. User drags seek only while
                // this playlist plays, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(com.E.L.I.lab.dev3939.andapps060.TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: the seek bar is disabled, progress and both times are zeroed, the
                // no_track title is shown, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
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
}
