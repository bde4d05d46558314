/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks, and the seek bar, time labels,
 * title and play/pause buttons mirror a bound AudioService. Per-track cache flags are kept in step
 * with a bound AudioCacheService. The playlist comes from a playlist manager service when the
 * track resources are expandable: it loads a saved JSON file, or expands the resource arrays if
 * nothing was loaded. Otherwise onCreate builds the playlist straight from those arrays. The
 * manager, the audio service and the ringtone service report back by local broadcasts, whose
 * receivers live only between onStart and onStop, the same span in which both services are bound.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the local and the
 * service playlist, while context menu groups drive track info dialogs, sharing, ringtone setting
 * and cache actions.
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

public class Audio151927 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether a
     * parent screen can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;

    /**
     * -1 means not resolved yet; onCreate replaces it with AppInfo.getDefaultNameId, and the share
     * paths pass it to AppInfo.getAppName when no track text is available.
     */
    int appInfoCode = -1;

    // For context menu
    private int pendingType = -1;
    /**
     * pendingType holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingIndex the track, while a settings screen or permission request is outstanding; -1 in
     * both means nothing is pending, and every path resets the two together.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    // For Toast
    private Toast toast = null;

    /**
     * Created in onCreate; all three receivers are registered through it, so they only see
     * broadcasts sent within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Color to use for indicators
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both start as the same placeholder and are replaced by applyColors; the shuffle and repeat
     * indicators take activeColor when their mode is on and inactiveColor when it is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // For binding to service
    private boolean retaining;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected runs, so a second onStart or
     * playTrack does not bind again while the first connection is still pending; onStop clears it
     * together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in onServiceConnected; null until the first connection and again after
     * onDestroy, which is why almost every use is null-checked.
     */
    private AudioService audioService;

    private boolean cacheBound;
    /**
     * Bound in onStart and released in onStop; when null, the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask infoFetcher;

    // List of tracks
    protected RecyclerView recycler;
    /**
     * Also used to save the first fully visible row under "listIndex" and to scroll back to it in
     * updateList.
     */
    protected LinearLayoutManager layoutManager;

    // Options menu items
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before the refresh menu item existed, so onCreateOptionsMenu
     * starts the progress animation once the item is found; it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only when the
     * playlist is expandable, and is saved across recreation.
     */
    private boolean needRefreshAction;

    // Context menu options
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * These flags gate both the context menu entries and their handlers; with the values set here,
     * only track info and share are offered.
     */
    private boolean allowShare = true;

    // Options menu options
    private boolean showShareAction = true;

    // Player controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every tick of blinkTimer, so the current-time label alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkOn = false;

    // For track information
    boolean showingTrackInfo;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created with the activity on the main thread; task callbacks post through it so dialog and
     * field changes happen on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Started by cacheConnection on each cache bind and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index read from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever
     * of updateList or onServiceConnected first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the cache service's entry for each track of the current playlist with the files
     * on disk and the live playback state, off the main thread. The activity field must be set
     * before execute, as cacheConnection does. doInBackground returns a Boolean telling whether
     * any entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio151927 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Starts false and is OR-ed with each track's change, so a single change anywhere
            // makes the whole list redraw.
            boolean result = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // The network policy is read once per run, so every track in this pass is judged
                // by the same two answers.
                final boolean autoCache = NetworkState.isCachingAllowed();
                final boolean autoDownloadQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, current is the AudioItem.empty()
                    // placeholder, so isSameItem matches no track and none is treated as the one
                    // playing.
                    final boolean samePlaylist =
                        activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem current = (samePlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends the pass
                    // early; entries already changed keep their new values.
                    for (int i=0; i<count && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean isCurrent = item.isSameItem(current);
                            // Only tracks the cache service already knows are reconciled; unknown
                            // tracks are skipped here but can still get a live state below.
                            if (activity.audioCacheService.containsItem(path)) {
                                boolean updateStatus = false;
                                final CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(path);
                                // A track marked cached loses that mark when caching is not
                                // allowed or its file is gone. For example, with caching
                                // disallowed, an entry whose file still exists is set to not
                                // cached.
                                if (cacheItem.cached) {
                                    // Completed download
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        // No longer exists in cache
                                        updateStatus = true;
                                        activity.audioCacheService.setCached(path, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Finished an in-progress download
                                    updateStatus = true;
                                    // A finished download only becomes cached when caching is
                                    // allowed and the file exists; otherwise its state is reset to
                                    // NONE, and in both cases the row is redrawn.
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                // The state is taken from the CacheItem fetched before the updates
                                // above.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are handed to the downloader only when the network
                                // allows downloads, and live streams or items that are not
                                // downloadable are never requested.
                                if (autoDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                           && (!samePlaylist || !isCurrent)) {
                                    // A track still shown as playing or streaming that is no
                                    // longer the service's current item is set to STOPPED. For
                                    // example, after moving from track 2 to track 3, track 2's
                                    // leftover PLAYING becomes STOPPED.
                                    updateStatus = true;
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                }
                                result = result || updateStatus;
                            }

                            // The current track's state is taken from the service itself:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // service state leaves the entry untouched.
                            if (samePlaylist && isCurrent) {
                                // Is current media
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                // Any write here counts as a change, even if the entry already
                                // held that state, so the list is redrawn on every pass while
                                // something is playing or paused.
                                if (state != null) {
                                    activity.audioCacheService.setStatus(path, state);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Idle
                    final int count = activity.currentPlaylist.size();
                    for (int i=0; i<count && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                boolean updateStatus = false;
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        updateStatus = true;
                                        activity.audioCacheService.setCached(path, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    updateStatus = true;
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = result || updateStatus;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            final Boolean updated = (Boolean) result;
            // The whole adapter is refreshed because the changed rows are not tracked; a cancelled
            // task or a missing list skips the refresh.
            if (!isCancelled() && updated && activity.recycler != null) {
                final RecyclerView.Adapter fAdapter = activity.recycler.getAdapter();
                if (fAdapter != null) {
                    fAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup, since the loop stops at its next isCancelled check.
         */
        @Override
        protected final void onCancelled() {
            // Nothing to do
        }
    }

    // For UI updates
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // BlinkController runs this repeatedly; it does nothing before the current-time view
            // has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggled after the change, so the next tick reverses it: hidden, visible, hidden
                // and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text for one track. With a title, the non-empty values among artist, album
     * and item.year go in parentheses, joined by ", ", and a remote item then gets its uri added
     * after a space. With no title the uri alone is used. The result is always wrapped in the
     * listening_to string, so it is never empty, even for a null item.
     */
    private String getListeningToText(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Append artist, album and song title in parentheses
                final String artistName = item.artist;
                final String albumName  = item.album;
                // Holds item.year despite its name; it is the third value placed in the
                // parentheses.
                final String songTitle  = item.year;

                boolean hasArtist = false;
                boolean hasAlbum  = false;
                boolean hasSong   = false;

                if (artistName != null && artistName.length() > 0) hasArtist = true;
                if (albumName  != null && albumName.length()  > 0) hasAlbum  = true;
                if (songTitle  != null && songTitle.length()  > 0) hasSong   = true;

                // Worked example: title "Song", artist "A", album empty and year "1999" give "Song
                // (A, 1999)"; with no artist, album or year the parentheses are left out entirely.
                if (hasArtist || hasAlbum || hasSong) {
                    title += " (";

                    if (hasArtist) {
                        title += artistName;

                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if (hasSong) {
                            title += ", " + songTitle;
                        }
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasSong) {
                            title += ", " + songTitle;
                        }
                    } else if (hasSong) {
                        title += songTitle;
                    }

                    title += ")";
                }

                // Remote items get their link after the metadata, e.g. "Song (A) " followed by the
                // uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                // An item with no title and an empty uri leaves listeningTo as "", so the
                // formatted string carries no track name.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // The text is always passed through the listening_to format string.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Second step of setting a sound. It needs WRITE_EXTERNAL_STORAGE: if that is not granted, it
     * either explains why in a confirm dialog or asks straight away. The request code is the menu
     * group, so onRequestPermissionsResult can tell which sound type to set, and pendingIndex
     * carries the track. If permission is already granted, it sets the sound at once.
     */
    private void trySetRingtone(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        // The pending values are stored first because the permission path returns here and
        // finishes later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(Audio151927.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The system says an explanation should be shown, so the request is made only after
            // the user presses OK in the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio151927.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType, the menu group, becomes the request code that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio151927.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            // Declining, or any button other than OK, drops the pending request so
                            // a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a tap outside drops the request in the same
                // way as Cancel.
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

            } else {
                // No explanation needed; the system permission prompt is shown directly, again
                // with the group as request code.
                ActivityCompat.requestPermissions(Audio151927.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns without clearing the pending values; onRequestPermissionsResult clears them
            // after using pendingIndex.
            return;
        }

        // Already has permission; type is the context menu group
        switch (type) {
            // Groups 1 to 3 map to the ringtone, notification and alarm types; any other value
            // sets nothing but still clears the pending state below.
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The pending values are cleared after the synchronous path so a stale request cannot be
        // replayed from onActivityResult.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * This screen's own playlist, null until one is built or loaded. It is replaced on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by the service's own instance in
     * onServiceConnected when both hold the same playlist.
     */
    private Playlist currentPlaylist;

    /**
     * Asks the playlist manager service to read the saved JSON file, passing maxAge as its
     * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.action.LOAD",
                null,
                Audio151927.this,
                Audio151927_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151927_playlist.json");
        // onCreate passes 0 while a track info dialog is open or pending; otherwise callers pass
        // 86,400,000, one day in milliseconds.
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Track info dialog
    private View trackInfoView;
    /**
     * Contents of track info dialog 2, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set when the lookup starts and cleared when it ends or is
     * cancelled. It is saved as "GettingTrackInfo" so the lookup can restart after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose stats lookup came back empty; it is saved in instance
     * state. It is volatile so a write from a task callback on another thread is seen by the main
     * thread.
     */
    volatile String lastBad7Html;

    /**
     * Shows the track info dialog (id 2) for a live stream. The work is posted to the main thread
     * because the stats listener may run elsewhere. It first removes the progress dialog (id 3).
     * Clearing trackInfoTask and pendingTrackItem marks the lookup as finished, so it is not resumed
     * after recreation.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata stats) {
        // Cleared before posting, so an instance-state save that happens before the post runs no
        // longer records a pending lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String description = "";
                    // The empty() result is compared by identity, so only that shared instance or
                    // null counts as no stats.
                    if (stats == null || stats == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Include listener stats
                        final String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A known song title goes after two line breaks, e.g. "Station" then a
                        // blank line then the song.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle += eol + eol + stats.getSongTitle();
                        }

                        // A status of 0 shows offline and any other value online; the listener,
                        // peak, maximum and bitrate lines follow, one per line.
                        description += getString(stats.status != 0
                                                 ? R.string.metadata_status_online
                                                 : R.string.metadata_status_offline);
                        description += eol
                            + getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners);
                        description += eol
                            + getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners);
                        description += eol
                            + getString(R.string.metadata_max_listeners,
                                        stats.maxListeners);
                        description += eol
                            + getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for a
                    // stream, and the scroll resets to the top.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // When the lookup failed, the result callback has just set lastBad7Html to
                    // this uri, so isNewBad7Html is false and the event is labelled "Invalid
                    // 7.html".
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle button with activeColor in SHUFFLE mode and inactiveColor in SEQUENTIAL
     * mode; any other mode gets the inactive tint and an early return.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = inactiveColor;
            // SEQUENTIAL and the default branch reset the drawable; SHUFFLE keeps whatever
            // drawable is set.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches shuffle mode on both playlists, updates the indicator, stores the mode under
     * "PLAYLIST_MODE" and shows the message if it is non-empty (the options menu passes null, so
     * no toast). The local playlist is reshuffled first; the service playlist is reshuffled only
     * when its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The service may hold a different playlist object or none at all; both cases are handled
        // below.
        Playlist playlist = (audioService != null
                             ? audioService.getPlaylist()
                             : null);
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // When the service's order already matches the local playlist, which includes
                    // the case where both are the same object after onServiceConnected adopted it,
                    // it is not shuffled a second time.
                    if (!playlist.hasSameOrder(currentPlaylist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // getPrefs is the shared file read back by getShuffleMode and getRepeatMode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so an immediate getShuffleMode, as in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }
        // A null or empty message shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon with inactiveColor, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both with activeColor. An unknown mode gets
     * the inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                // ONE_TRACK is the only mode that changes the drawable to the repeat-one icon.
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applied after the switch with SRC_IN, so this filter replaces any one set inside a
            // case.
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, updates the indicator,
     * stores the mode under "REPEAT_MODE" and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Either side may be missing; each one that exists is updated independently.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, so callers tell them apart by the which argument;
        // the cancel listener handles back and outside taps.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Shows the pause button and hides play only when active is true and the service is playing
     * this playlist; otherwise the reverse. Both buttons are looked up lazily and cached in their
     * fields.
     */
    private void updatePlayButtons(boolean active) {
        // A playing service on another playlist still shows Play on this screen.
        active = (active && isPlayingCurrent());

        // onStop does not clear these fields, so once found they are reused.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service builds for it; null or empty names give false without touching the
     * disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when url is non-null and differs from the last uri whose stats lookup failed; a null
     * url gives false. For example, with lastBad7Html equal to item.uri the stats request is
     * skipped.
     */
    private boolean isNewBad7Html(final String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * First step for ringtone, notification or alarm when the app cannot yet write system
     * settings: after OK it opens the system screen, and the answer arrives in onActivityResult as
     * request code 50.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri tells the system screen which app the toggle applies to.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps060"));
                        // Request code 50 is the value onActivityResult checks before resuming
                        // with pendingType and pendingIndex.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        // Cancel, back or an outside tap all drop the pending request.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Gives the service a newly loaded copy of the playlist while keeping the track it is on. If
     * the service holds a different, non-matching playlist it is left alone and nothing is handed
     * over. If the service holds an older copy of the same playlist, its current track is found in
     * the new copy and made current there, and the player state is copied across before the new
     * list is set.
     */
    private void updateServicePlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers pass currentPlaylist itself, so this compares the service's list with
                // the playlist just received.
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    // The service is playing a different playlist: return without calling
                    // setPlaylist so its playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is looked up again when it is unset or points at another item than
                    // the service's current one. For example, a track at index 3 in the old copy
                    // and index 5 in the new copy gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The item is matched first and then, if not found, by uri alone; -1
                            // from both leaves the new playlist's index unchanged.
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the new copy shows the same playing or paused status.
                playlist.playerState = audioService.getState();
            }
            // Reached whenever the service's playlist is null or matches or is the same playlist;
            // retryCount restarts at 0 for the new list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reuses one Toast, so quick messages replace each other instead of queuing; null or empty
     * text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text; the message is set on it each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor from requestedColor, or from the toolbar theme's text color when
     * requestedColor is -1. inactiveColor is derived from that theme, or equals activeColor when
     * the theme is missing. It then tints the transport buttons, title and time labels with
     * activeColor and both indicators with inactiveColor.
     */
    private void applyColors(final int requestedColor) {
        // -1 means no color was supplied; if the theme resource is also missing, activeColor keeps
        // its previous value.
        if (requestedColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(
                    ThemeUtils.createTheme(this, themeResId));
            }
        } else {
            activeColor = requestedColor;
        }

        // With no toolbar theme, active and inactive colors are the same, so the indicators look
        // the same on and off.
        inactiveColor = activeColor;
        final int themeResId = ThemeUtils.getAttrResourceId(
            this, R.attr.toolbar_theme);
        // ThemeUtils derives the inactive shade from activeColor, so activeColor must be final
        // before this runs.
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.createTheme(this, themeResId), activeColor);
        }

        // These views are looked up fresh rather than taken from the cached fields, so tinting
        // works even before updatePlayButtons has cached them.
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle =
            (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView time =
            (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // later retint whichever mode is on.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound: after checking storage, the playlist, the index, the stream
     * type and phone support, it hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows a long toast and returns; the service's answer
     * arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int index, final int type) {
        final String storageState = Environment.getExternalStorageState();
        // External storage must be mounted; getTypeLabel names the sound type in the message, so
        // type must be one of the three RingtoneManager constants.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // A missing playlist falls through to the error_no_playlist toast at the end; an invalid
        // index leaves item null and shows the selected-item error.
        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(index)) {
                item = currentPlaylist.getItem(index);
            }
            if (item != null) {
                // Live streams cannot be used as sound files.
                if (item.type.isLiveStream()) {
                    // Live stream
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getTypeLabel(type)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; notification and alarm sounds are still allowed
                // on devices without a phone.
                if (!hasPhoneService()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The folder lets the service locate asset tracks, in the same way onPrepareDialog
                // joins the folder and uri.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE",
                                type);
                startService(intent);
                return;
            }
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
    }

    /**
     * Finds the total-time view on first use and caches it.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes index current in the local playlist, then, if the adapter has an item there and the
     * service exists, hands the playlist to the service and starts playback of that index. If the
     * service is not bound yet it binds with the same intent; otherwise it refreshes the controls
     * at once.
     */
    private void playTrack(final int index) {
        // The index is set even when nothing ends up playing, so the local playlist can move
        // without the service.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so recycler must already be set up by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null
                          ? (AudioItem)adapter.getItem(index)
                          : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                // The service class and action come from the bound instance, so the intent reaches
                // the same service.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio151927.this,
                        audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // bindRequested is set first so onStart will not bind a second time while this
                // bind is pending.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection,
                                Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string.
     */
    private String getTypeLabel(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            // Any other type throws IllegalArgumentException; setRingtone and its callers pass
            // only the three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Records the title in statusText before the view check, so the value is saved even when the
     * layout has no title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the playlist manager expanding the track resource arrays into a fresh playlist and
     * saving it to the JSON file. A playlist built without tracks, carrying path, origin, modes
     * and owner class, is placed in the manager's static slot before the service starts. The
     * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and the refresh icon animates
     * until then.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio151927_PlaylistManager.class);

        // Uses the application context for the intent but the activity for the expander.
        final Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.path =
            "Audio151927/playlist_618747_57219_151927";

        playlistExpander.origin =
            Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // build is called without addTracks, unlike the direct path in onCreate; the tracks are
        // supplied by the four resource arrays named below.
        final Playlist tempPlaylist = playlistExpander.build();

        // Must be set before startService, since the manager works from this static slot.
        Audio151927_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        expandIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio151927_track_files);
        expandIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio151927_track_titles);
        expandIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio151927_track_descriptions);
        expandIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio151927_track_types);
        expandIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", "Audio151927_playlist.json");
        // Asks the manager to write the expanded list to the same file that loadPlaylist reads.
        expandIntent.putExtra(
            "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh animation, or defers it until the menu exists.
        updateRefreshIcon();
    }

    /**
     * Shows currentPlaylist, creating the adapter the first time and swapping its playlist
     * afterwards, and restores the saved scroll row. With a bound service it then plays any
     * pending auto-play track.
     */
    private void updateList() {
        if (recycler == null) {
            return;
        }

        // The adapter gets this activity as its three listeners, for clicks, context menus and
        // itself.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio151927));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // getPreferences(0) is the activity's private file, separate from getPrefs; a missing
        // "listIndex" scrolls to row 0.
        final SharedPreferences savedValues = getPreferences(0);
        if (savedValues != null) {
            final int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both a playlist and a service exist; whichever of this method and
        // onServiceConnected gets there first consumes it.
        if (currentPlaylist != null && audioService != null) {
            // An explicit track from the launching intent wins over playing from the start.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist =
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist. For
                // example, with the service playing another list, nothing starts but autoPlayTrack
                // is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayFirst = false;
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean samePlaylist =
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Private preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; separate from
     * getPreferences(0), which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored; the playlist, then the service,
     * then OFF are used when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            if (repeatMode == null) {
                if (currentPlaylist != null) {
                    repeatMode = currentPlaylist.repeatMode;
                } else if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        } else if (currentPlaylist != null) {
            repeatMode = currentPlaylist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored, and falls back to the
     * playlist, then the service, then SEQUENTIAL when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with repeat mode, a stored name that is not a ShuffleMode constant makes valueOf
            // throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's private preferences; onPause and refresh call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, e.g. an empty list or one row taller than
            // the screen.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0 so updateList scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences savedValues = getPreferences(0);
            if (savedValues != null) {
                final SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // Player state and current track are stored only when a playlist exists;
                        // the row position is stored either way.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // Synchronous write, so the value is on disk before refresh starts expanding.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Matches the two SetRingtoneService actions it is registered for; neither branch changes any
     * state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: loaded or expanded lists replace currentPlaylist and
     * the screen; not-loaded falls back to expanding resources; an expanding error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's list
                // with the old local playlist; true also when the service has no playlist, false
                // when the service is missing.
                final boolean samePlaylist =
                    (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Modes come from preferences and override whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through this static slot rather than in the
                // broadcast.
                final Playlist tempList =
                    Audio151927_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    currentPlaylist = tempList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Runs before updateList so the service keeps its track position in the new
                    // copy.
                    updateServicePlaylist(currentPlaylist);

                    updateList();
                    applyCurrentIndicators();
                    // Writes the loaded list back to the file.
                    savePlaylist();

                    // samePlaylist can only be true with a non-null service, so this dereference
                    // is covered by that check.
                    if (samePlaylist) {
                        // Set audio service to current playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updateUi();

                    // Restarts blinking when the screen reloads while paused on this playlist.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                       .equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                       .equals(action)) {
                // Same order as the loaded case: the old playlist is compared before replacement.
                final boolean samePlaylist =
                    (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempList =
                    Audio151927_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    currentPlaylist = tempList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateServicePlaylist(currentPlaylist);

                    updateList();
                    applyCurrentIndicators();

                    if (samePlaylist) {
                        // Set audio service to current playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // "Refresh" in progress, stop animation
                hideRefreshIcon();
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_SAVED"
                       .equals(action)) {
                // Nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.ERROR"
                       .equals(action)) {
                // A missing STATUS extra is ignored.
                final String status =
                    intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a string that is not a PlaylistStatus constant.
                    final PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);

                    // Only an expanding error needs handling here, because it is the only one
                    // started with the refresh animation running.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped entirely, including errors and
            // position updates.
            if (!isPlayingCurrent()) {
                // Update is not for current playlist
                return;
            }
            // After any state change the list is redrawn so row indicators follow.
            if ("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state
                String playbackState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise,
                // including for a missing extra.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the new title, shows Pause, and resets position and time to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text; the seek
                    // bar is looked up here because onStop cleared the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Keeps the no_track text but blanks any other title, such as the last
                        // song name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows Play and starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // recycler is set in onCreate, before receivers are registered in onStart.
                RecyclerView.Adapter fAdapter = recycler.getAdapter();
                if (fAdapter != null) {
                    fAdapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position
                if (seekBar != null) {
                    // Missing extras default to position 0.
                    int newPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text (possibly Shoutcast metadata)
                String nowPlaying =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the title does not
                // already show no_track, any text is replaced with "" so a stopped player shows no
                // song name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR".equals(action)) {
                // An error occurred
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist exists, and the service holds the same
     * playlist as this screen.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Auto-play of track 0; onCreate sets it false, and updateList and onServiceConnected clear it
     * once used.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the track resources must go through the playlist manager; it decides loading in
     * onCreate, reloading in onRestart and saving in onStop, and is saved in instance state.
     */
    private boolean playlistIsExpandable;

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device with no phone radio; a missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress, or, before the menu is built, sets
     * startProgressWhenActionReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshIcon() {
        final boolean updateWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            updateWhenReady = false;
        } else {
            updateWhenReady = true;
        }
        startProgressWhenActionReady = updateWhenReady;
    }

    /**
     * Collapses the refresh action view to end the progress display.
     */
    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Even if refreshItem is null, clear the flag so a new one
        // is not automatically set to an animated state.
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the player controls from the service. When it plays this playlist, the seek bar is
     * enabled with max equal to the duration, position and times are filled in, progressRunnable
     * is scheduled while playing, and a seek listener is installed. Otherwise the controls reset
     * to zero and "no track".
     */
    private void updateUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service playing another playlist is treated the same as no service.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                // Before preparation there is no duration, so only the progress resets.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so live stream
                    // text set by broadcasts is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String newValue = "0:00";
                    int newPosition = audioService.getPosition();
                    // -1 means no position is available; the bar and label show zero.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        newValue = TimeFormatter.format(newPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(newValue);

                    newValue = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        newValue = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(newValue);

                    // Starts the one-second refresh loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser) {
                        // Only user drags seek; progress set by code leaves the player alone. The
                        // time label follows the drag even when the service is on another
                        // playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar sb) {
                        // Nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar sb) {
                        // Nothing to do
                    }
                });
                // Shows Pause only while the service is actually playing.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // No service or another playlist: the seek bar is disabled and everything shows
                // its idle values.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter fAdapter = recycler.getAdapter();
                if (fAdapter != null) {
                    fAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connecting, takes the service instance, refreshes the controls and restarts blinking if
     * paused. It then reconciles playlists: the screen adopts the service's playlist when both are
     * the same, hands over its own when the service has none, and leaves a different playlist
     * alone. Finally it runs any pending auto-play and refreshes both indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef returns the
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateUi();

            // Blink if we're paused
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation needs a local playlist; without one only the indicators are
            // refreshed.
            if (currentPlaylist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so the local one is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service already has a playlist; adopt it if it is this one
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance means index changes made by the service are visible
                        // to the adapter directly.
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter =
                            (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set audio service to current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play runs only once a playlist is present, and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators follow the stored modes, not the playlist values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Asks the playlist manager to write currentPlaylist to the JSON file; the list travels
     * through the manager's static slot, which is set just before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.action.SAVE",
            null,
            this,
            Audio151927_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME",
                            "Audio151927_playlist.json");
        // The slot must hold the list before startService, since the manager reads it from there.
        Audio151927_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Prepares the cache service and starts a reconciliation pass each time it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before this screen's cache file is merged into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio151927_cache.dat");
            // A new task per bind; onStop cancels the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio151927.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clears cacheBound so onStart binds again.
            cacheBound = false;
            infoFetcher = null;
        }
    };

    /**
     * Stops the blink timer and makes the time label visible again, so blinking never leaves the
     * label hidden; nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both indicators from the stored shuffle and repeat modes.
     */
    private void applyCurrentIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Runnable to update the seek bar and time
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service is playing and stops once it is not;
            // after onStop the seek bar is null and the loop ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // For -1 the bar is set to -1 and the label shows "0:00".
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }

                    // Checked after the update, so the final position is still drawn when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A list row was tapped: plays that index and logs a play event.
     */
    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as -1 for a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio151927");
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id names the action (6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track index,
     * which is how onContextItemSelected decodes the choice.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
                                          final int index) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                final AudioItem item = currentPlaylist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; with a missing item the
                    // generic title is shown instead.
                    menu.add(6,                     // groupId
                             index,                 // ID to pass to onContextItemSelected
                             0,                     // int order
                             R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs phone support, the same test setRingtone makes.
                if (allowRingtone && hasPhoneService()) {
                    menu.add(1,                     // groupId
                             index,                 // ID to pass to onContextItemSelected
                             0,                     // int order
                             R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(2,                     // groupId
                             index,                 // ID to pass to onContextItemSelected
                             0,                     // int order
                             R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3,                     // groupId
                             index,                 // ID to pass to onContextItemSelected
                             0,                     // int order
                             R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4,                     // groupId
                             index,                 // ID to pass to onContextItemSelected
                             0,                     // int order
                             R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151927_activity_title);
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
     * Class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the answer from the system write-settings screen opened by requestWriteSettings.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue with request
                if (pendingType != -1 && pendingIndex != -1) {
                    // Resumes at the storage permission step, which may itself prompt again before
                    // the sound is set.
                    trySetRingtone(pendingType, pendingIndex);
                }
            } else {
                // The user left the setting off, so the pending request is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service; previous and next go to
     * the service only when it plays this playlist, and otherwise just move the local selection
     * without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this playlist and starts at its current index, or 0 when no
            // playlist exists.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio151927.this,
                            audioService.getClass());
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio151927");
                }

            } else if (viewId == R.id.pause) {
                // Pause and stop do nothing before the service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                                audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                                audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // Previous and next only control the service when it is on this playlist, so
                // another list playing elsewhere is never skipped from here.
                if (isPlayingCurrent())  {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Moves the local selection and redraws the rows; nothing starts playing.
                    currentPlaylist.previous();
                    final RecyclerView.Adapter fAdapter = recycler.getAdapter();
                    if (fAdapter != null) {
                        fAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter fAdapter = recycler.getAdapter();
                    if (fAdapter != null) {
                        fAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Cycle mode
                final Playlist.ShuffleMode oldMode = getShuffleMode();
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other stored
                // mode becomes SEQUENTIAL.
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycle mode
                final Playlist.RepeatMode oldMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (oldMode) {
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
     * The item id is the track index and the group id the action. Ringtone groups 1 to 3 first
     * need write-settings (requestWriteSettings, onActivityResult), then storage permission
     * (trySetRingtone, onRequestPermissionsResult), before setRingtone starts the service. Groups
     * reaching the final break report true as handled even when nothing ran; unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // -1 marks an item that carries no track index.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 4 and 6 match the entries added in onCreateContextMenu.
        switch (menuItem.getGroupId()) {
            case 1:
                // When the flag is off the case breaks out and still returns true.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        // Allowed to write settings, continue
                    } else {
                        // Not allowed to write settings yet. Request permission.
                        requestWriteSettings(1, index);
                        return true;
                    }
                    // Settings access is already granted, so it goes straight to the storage
                    // permission step.
                    trySetRingtone(1, index);
                    return true;
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        // Allowed to write settings, continue
                    } else {
                        // Not allowed to write settings yet. Request permission.
                        requestWriteSettings(2, index);
                        return true;
                    }
                    trySetRingtone(2, index);
                    return true;
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        // Allowed to write settings, continue
                    } else {
                        // Not allowed to write settings yet. Request permission.
                        requestWriteSettings(3, index);
                        return true;
                    }
                    trySetRingtone(3, index);
                    return true;
                }
                break;

            // Shares the track text built by getListeningToText as plain text through the system
            // chooser.
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem =
                                                currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            String listeningTo = getListeningToText(selectedItem);
                            // getListeningToText always wraps its text in listening_to, so this
                            // app-name fallback only applies if that resource formats to an empty
                            // string.
                            if (listeningTo.length() == 0) {
                                listeningTo =
                                    getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appInfoCode));
                            }
                            shareIntent =
                                new Intent(Intent.ACTION_SEND);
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
                        return true;
                    }
                }
                break;

            // Records the track and shows progress dialog 3; onPrepareDialog then starts the
            // lookup for pendingTrackItem.
            case 6:
                if (currentPlaylist != null) {
                    final AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog reads it during
                        // that call.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it once the download finishes, by
            // handing the cache service a PendingIntent that starts AudioService with this index
            // and playlist.
            case 11:
                if (currentPlaylist != null) {
                    final AudioItem selectedItem =
                                            currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Download and play the track immediately
                                final int notificationId = IdGenerator.next();
                                // Captures the playlist so its id goes into the play intent.
                                final Playlist tempPlaylist = currentPlaylist;
                                final String title = (selectedItem != null ? selectedItem.title : null);
                                final Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
                                // The playlist id and manager prefix let the service tell which
                                // playlist the index refers to.
                                if (tempPlaylist != null) {
                                    // Playlist id
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID", tempPlaylist.id);
                                }
                                // The prefix is taken from the manager class itself.
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_MANAGER_PREFIX", Audio151927_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.TITLE", title);
                                }

                                // For restoring playlist if Activity/App killed/destroyed
                                Intent loadIntent = Audio151927_PlaylistManager.createLoadIntent(this, "Audio151927_playlist.json");
                                // A second IdGenerator value gives this PendingIntent a request
                                // code different from the play intent's, so the two are not merged
                                // by the system.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                // notificationId doubles as the request code, keeping this
                                // PendingIntent distinct from earlier ones.
                                final PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                    this, notificationId,
                                    playIntent,
                                    0);

                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with autoplay on.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        // The application context is used, so the request does not
                                        // depend on this activity staying alive.
                                        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", true);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                } else {
                                    // Returns before logging, so no play event is recorded when
                                    // the service could not be reached.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio151927");
                            } else {
                                // Cannot download/cache live stream
                            }
                        } else {
                            // Not a remote file
                        }
                    }
                }
                break;

            // Same checks as group 11, but downloads in the background with autoplay off.
            case 12:
                if (currentPlaylist != null) {
                    final AudioItem selectedItem =
                                            currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Download in background
                                final Intent intent;
                                // The intent variable is only assigned on the unbound path.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(
                                        selectedItem.uri);
                                } else {
                                    intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            } else {
                                // Cannot download/cache live stream
                            }
                        } else {
                            // Not a remote file
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; when unbound, nothing happens.
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    final AudioItem selectedItem =
                            currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both just play the track.
            case 14:
                // FALL THROUGH
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio151927");
                break;

            // Pause, stop and rewind only act when the chosen row is the service's current track
            // on this playlist.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    // A row that is not current is ignored.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            // Stop applies the same current-track check as pause.
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewind: for the playing track it seeks to 0 and resets the stored progress; for any
            // other track it only resets the stored progress, which needs the cache service.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean handled = false;
                    // handled decides whether rows are redrawn.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                currentPlaylist.getItemUri(index), 0);
                        }
                        handled = true;

                    } else if (audioCacheService != null) {
                        // Not the current track, so only its stored progress is reset.
                        audioCacheService.setProgress(
                            currentPlaylist.getItemUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter fAdapter =
                            recycler.getAdapter();
                        if (fAdapter != null) {
                            fAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Groups not listed here are passed to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every case that breaks out of the switch is reported as handled.
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and menu state, reads the auto-play
     * extra, and then obtains the playlist. If the manager is idle, an expandable playlist is
     * loaded through it and any other playlist is built straight from resources. If the manager is
     * busy, its result will come by broadcast. Colors come from the theme until
     * onToolbarSwatchReady supplies real ones.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass creates the content view, which must exist before any findViewById below.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        this.setToolbarTitle(R.string.Audio151927_activity_title);

        // The music controls live in a ViewStub that is inflated here with the shared
        // music_controls layout.
        ViewStub musicControlsViewStub =
            (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
            musicControlsViewStub.setInflatedId(-1);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Every control forwards clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The list is required; the rest of the class uses recycler without a null check.
        recycler = (RecyclerView)findViewById(R.id.recycler);

        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Resolved only once; it is -1 on first creation.
        if (appInfoCode == -1) {
            appInfoCode =
                AppInfo.getDefaultNameId(
                this);
        }

        // Check if we are displaying a track information dialog
        boolean trackInfoPending = false;

        // Restore values that were used for track information
        if (savedInstanceState != null) {

            // Dialog state is restored first, since it decides the playlist max age below.
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring this keeps a failed stream uri from being queried again after recreation.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem =
                    (AudioItem)savedInstanceState.getParcelable(
                        "GettingTrackInfo");
            // A saved item means a lookup was in progress; dialog 3 shown again will restart it
            // from onPrepareDialog.
            trackInfoPending = this.pendingTrackItem != null;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore options menu settings
            startProgressWhenActionReady =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so onRestart and onStop keep treating the playlist the same way after
            // recreation.
            playlistIsExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // autoPlayTrack comes from the intent on every creation, including recreation.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Starts a load only when the manager is not already loading or expanding, so recreation
        // does not queue a second request.
        if (!Audio151927_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                Playlist.isExpandable(this,
                R.array.Audio151927_track_types,
                R.array.Audio151927_track_files);

            // Expandable playlists go through the manager and show a refresh item.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 0 while a track info dialog is shown or pending, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; the long cast comes first so the product is computed as a long.
                final long maxAge =
                    ((showingTrackInfo || trackInfoPending)
                        ? 0
                        : (long)24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the app resources
                final Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                // The same path that expandPlaylist uses.
                playlistExpander.path
                    = "Audio151927/playlist_618747_57219_151927";

                // Tracks are added from the four resource arrays, so this playlist is complete
                // without the manager.
                final Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                    R.array.Audio151927_track_files,
                    R.array.Audio151927_track_titles,
                    R.array.Audio151927_track_descriptions,
                    R.array.Audio151927_track_types);
                tracksExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // The built playlist is shown at once; no broadcast follows on this path.
                currentPlaylist = tracksExpander.build();
                updateList();
            }
        } else {
            // Busy manager: after recreation the saved flags are kept; on first creation they are
            // computed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                    Playlist.isExpandable(this,
                    R.array.Audio151927_track_types,
                    R.array.Audio151927_track_files);
            }
            // Shows the refresh animation while an expansion is still running.
            if (Audio151927_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(Audio151927.this,
                    (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in the rotation field.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's colors until onToolbarSwatchReady passes real ones.
        applyColors(-1);
    }

    private int rotation = -1;

    /**
     * Creates the managed dialogs: 2 shows track info and 3 shows progress while the info is
     * fetched. onPrepareDialog fills and drives them.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // An indeterminate progress dialog; onPrepareDialog starts the lookup when it is
            // shown.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds and prepares it again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // With no task running, a cancel leaves the pending item and the dialog as
                        // they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, keeps the refresh item
     * only when needRefreshAction is true, and starts any deferred refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The nested null check repeats the outer one; the item ends up always shown, with the
        // share icon.
        if (showShareAction) {
            final MenuItem shareMenuOption = menu.findItem(R.id.share);
            if (shareMenuOption != null) {
                shareMenuOption.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuOption != null) {
                    shareMenuOption.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only here; updateRefreshIcon and hideRefreshIcon work on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Catches a refresh that started before the menu existed.
            if (startProgressWhenActionReady) {
                updateRefreshIcon();
            }
        } else {
            // Without refresh support the field is cleared so later animation calls do nothing.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload is called with the inflater and a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(Audio151927.this,
                    (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference so later callbacks skip the
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Callbacks that arrive after this see no service and skip the service paths.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions: refresh, share, shuffle and repeat modes, jump to current and stop.
     * Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then rebuilds the playlist from resources.
            case R.id.refresh:
                // Save playlist state
                savePlaylistState();

                // Recreate playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                            "Refresh", "Audio151927");

                Analytics.trackEvent("Audio",
                            "Refresh", null);

                handled = true;
                break;

            // Share prefers the service's now-playing text, followed by the track link for remote
            // items; otherwise it uses the local current item, and finally the app name.
            case R.id.share:
                String listeningTo = "";
                // Display current track (or station) name

                if (audioService != null && audioService.isPrepared()) {
                    // Now-playing text equal to no_track is not shared.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo =
                            getString(R.string.listening_to, trackTitle);
                    }

                    // The link is added even when no title text was found, so a remote item alone
                    // shares just its uri.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            // Add the track link
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += item2.uri;
                        }
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Used when the service is missing or not prepared and the local playlist has
                    // a current track.
                    listeningTo =
                        getListeningToText(currentPlaylist.getCurrentItem());
                }

                // Falls back to the app name so the shared text is never empty.
                if (listeningTo.length() == 0) {
                    listeningTo =
                        getString(R.string.listening_to,
                                  AppInfo.getAppName(this, appInfoCode));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle items leave handled false, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items work only with a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Counts as handled even when there is no service to stop.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Called after super.onPause; it records state only and does not touch playback.
        savePlaylistState();
        // Reset on every pause.
        retaining = false;
    }

    /**
     * Dialog 2 shows each field only when it is non-empty, hiding its heading and divider
     * otherwise, and restores the saved scroll after layout. Dialog 3 starts the lookup for
     * pendingTrackItem. Live streams use a stats task unless their URL already failed, assets are
     * opened from the playlist's audio folder, and other items are read as local files. Every path
     * ends by removing dialog 3 and, on success, showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The view exists only after onCreateDialog(2); the fields may be null or empty,
                // which hides the rows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                        (TextView)trackInfoView.findViewById(
                            R.id.title_text);
                    // An empty title shows the track_has_no_title text.
                    if (titleTextView != null) {
                        titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                        (TextView)trackInfoView.findViewById(
                            R.id.artist_text);
                    // Each section shows its heading, divider and text only when it has text; the
                    // same pattern repeats for album, year, trackInfoShoutcast and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                        (TextView)trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                        (TextView)trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                        trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                        trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLineView =
                        trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            // Only the description section restores the scroll position.
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out and
                                // the content height is known; scrolling at once could be clamped
                                // to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                            (int)0,
                                            trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The lookup for pendingTrackItem starts each time the dialog is shown.
            case 3:
                // After recreation the system shows this managed dialog again and pendingTrackItem
                // comes back from "GettingTrackInfo", so the lookup restarts here.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use the stats task; other items use metadata tasks.
                    if (item.type.isLiveStream()) {
                        // Shoutcast
                        if (isNewBad7Html(item.uri)) {
                            // Re-set so it is still non-null if state is saved while the task
                            // runs.
                            pendingTrackItem = item;

                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                new RemoteTrackInfoTask.ResultListener() {
                                    @Override
                                    public void onMetadataResult(final StreamMetadata stats) {
                                        // Remember a 7.html location that gave no stats
                                        if (stats == null || stats == StreamMetadata.empty()) {
                                            // Remembered so a second request for the same stream
                                            // skips the network and shows the dialog straight away
                                            // with empty stats.
                                            lastBad7Html = item.uri;
                                        }
                                        // showTrackInfo posts to the handler, so the dialog
                                        // changes happen on the main thread whichever thread this
                                        // callback runs on.
                                        showTrackInfo(item, stats);
                                    }

                                    @Override
                                    public void onPathResult(final String path, final int errCode) {}
                                });
                            // Stored so cancelling dialog 3 or onDestroy can cancel it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // This 7.html location already failed
                        showTrackInfo(item, StreamMetadata.empty());
                        // Returns before the metadata path below.
                        return;
                    }

                    // Same reason as for live streams: keeps the item recorded while the task
                    // runs.
                    pendingTrackItem = item;
                    // Shared by the asset and local-file tasks; a null metadata result leaves
                    // every field null.
                    final MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata metadata) {
                            // The values are read before posting, so the Runnable only needs final
                            // locals.
                            final String title = metadata != null ? metadata.title : null;
                            final String artist = metadata != null ? metadata.artist : null;
                            final String album = metadata != null ? metadata.album : null;
                            final String year = metadata != null ? metadata.year : null;
                            // Cleared at once, like in showTrackInfo, so a save after this point
                            // no longer records a pending lookup.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // A missing title falls back to the playlist's title; a
                                        // null artist, album or year hides that row.
                                        trackInfoTitle = (title != null && title.length() > 0)
                                                ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, relative to the playlist
                    // folder.
                    if (item.isAsset()) {
                        // Asset
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFile = item.uri;
                            // A folder such as "music" and a uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the uri as is.
                            final String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (audioFolder != null
                                    && !"".equals(audioFolder)) {
                                assetFile = audioFolder
                                            + "/" + assetFile;
                            }
                            // openFd throws IOException for a missing asset, which is handled
                            // below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            return;
                        } catch (IOException ex) {
                            // On failure the lookup ends: the task is dropped, the dialog removed
                            // and a toast names the track.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(
                                            getString(R.string.unable_to_get_track_info,
                                                    item.title));
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Local file
                    final DownloadInfoTask localTask = new DownloadInfoTask(listener);
                    // Any item that is neither a live stream nor an asset is handed to
                    // DownloadInfoTask with its uri.
                    trackInfoTask = localTask;
                    localTask.execute(new String[]{item.uri});
                    return;
                }

                // No item to look up, e.g. after the pending track was lost: the progress dialog
                // is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                // Records that the dialog was shown without a track.
                Analytics.trackEvent("Audio",
                            "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeRoot = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeRoot != null) {
            final SubMenu shuffleModeMenu = shuffleModeRoot.getSubMenu();
            if (shuffleModeMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                final int shuffleModeItemId =
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                final MenuItem shuffleModeItem =
                    shuffleModeMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeRoot = menu.findItem(R.id.repeat_mode);
        if (repeatModeRoot != null) {
            final SubMenu repeatModeMenu = repeatModeRoot.getSubMenu();
            if (repeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                // An unknown repeat mode checks the off item.
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatModeItem =
                    repeatModeMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        // The superclass can still refuse to show the menu.
        if (!super.onPrepareOptionsMenu(menu)) {
            return false;
        }
        return true;
    }

    /**
     * Final permission step for setting a sound: the request code is the menu group from
     * trySetRingtone, and the track comes from pendingIndex. Only a grant of the first permission
     * sets the sound.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults)
    {
        // Request code is the context menu group
        switch (requestCode) {
            // Groups 1 to 3 map to ringtone, notification and alarm; a denial or an empty result
            // does nothing.
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including denials and codes passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Reloads an expandable playlist when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Directly built playlists need no reload.
        if (playlistIsExpandable) {
            AdHelper.reset();

            final PlaylistStatus status =
                Audio151927_PlaylistManager.readStatus(this);
            // EXPANDED rebuilds the list from resources; SAVED loads the file if it is at most one
            // day (86,400,000 ms) old; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets retaining before handing over to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending lookup, the failed stream uri, the dialog contents and scroll, the menu
     * flags and the title, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending; onCreate treats a missing value as none.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Updated in the field too, so a dialog prepared later uses the same position.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",  trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save options menu settings
        outState.putBoolean("StartProgressWhenActionReady",
                              startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Lets onCreate show the last title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three broadcast receivers, then refreshes the
     * controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start so a changed preference is picked up.
        playerType = PodcastPreferences.getStreamType(this);

        // Skips binding while a bind from onStart or playTrack is still pending.
        if (!serviceBound && !bindRequested) {
            // Bind to media service
            bindRequested = true;
            // The START action is sent through bindService, which creates the service if needed.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service whenever it is not bound, and each bind starts a cache sync in
        // cacheConnection.
        if (!cacheBound) {
            // Bind to cache service
            bindService(new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only while null, so a repeated onStart never registers a receiver twice.
        if (audioServiceReceiver == null) {
            // Set up a filter for our broadcast events
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to match broadcasts sent with that category.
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
            // Set up a filter for our broadcast events
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps060.Audio151927.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered last, after the service receivers.
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the services reconnect, so the controls show the values available now and
        // onServiceConnected refreshes them.
        updateUi();
    }

    /**
     * Saves an expandable playlist if the manager is idle, cancels the cache sync, unbinds both
     * services, unregisters every receiver and drops cached views, so onStart can set them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is saving or expanding, so its work is not overlapped.
        if (playlistIsExpandable) {
            if (!Audio151927_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the task's loop at its next check; onPostExecute is then not called.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBound and bindRequested are cleared together so the next onStart binds again.
        if (serviceBound) {
            // Unbind from service
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Clears cacheBound here as well, since onServiceDisconnected is not called for a normal
        // unbind.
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

        // These views are looked up again on the next update.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenActionReady so a new menu does not start animating.
        hideRefreshIcon();

        // Blinking restarts in onServiceConnected after the next bind when still paused.
        stopBlinking();
    }

    /**
     * Called with colors taken from the toolbar; -1 means no color was found.
     */
    @Override
    protected void onToolbarSwatchReady(
            final int primaryColor, final int titleColor) {
        // The music controls take the toolbar's primary color as their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(
                    toolbarColor);
            }
        }

        // A title color of -1 makes applyColors use the theme's text color.
        applyColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The content layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
