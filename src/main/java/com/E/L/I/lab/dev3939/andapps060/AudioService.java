package com.E.L.I.lab.dev3939.andapps060;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. The activities bind to it (action START) and
 * send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions with startService; it answers with
 * local broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These names go out in STATE_CHANGED as EXTRA_STATE, so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    // The running instance, reached by the managers' hooks on the main thread...
    private static AudioService instance;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    /**
     * This is set only in onPrepared and cleared in releasePlayer, so it is false from a new
     * player until that player has prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private boolean autoStart;

    // A PLAY request waiting for its playlist to be loaded by its manager...
    private String pendingPlaylistId;
    /**
     * This is meaningful only while pendingPlaylistId is not null.
     */
    private int pendingTrackIndex;

    /**
     * Retries made for the current track after player errors; the activities set it to 0 before
     * they play, and each new track or a track that prepares resets it.
     */
    public int retryCount;

    /**
     * The manager has read a playlist. A PLAY request that waits for it is played now.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * The manager has expanded a playlist; it passes the expanded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    // The managers run on worker threads, the player on the main thread...
    private static void deliverPlaylist(final Playlist playlist) {
        if (playlist != null) {
            // The post moves the work to the main thread, where commands and player callbacks also
            // run, so playlistReady needs no locking. The instance is read when the post runs, so
            // a service destroyed in between receives nothing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioService service = instance;
                    if (service != null) {
                        service.playlistReady(playlist);
                    }
                }
            });
        }
    }

    private void playlistReady(Playlist loaded) {
        // Only the playlist that the waiting PLAY asked for is taken. With an index that is out of
        // range for the loaded playlist, the request keeps waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Playback goes on with the current track; the new playlist is followed from the next track
     * on. With auto start set, a playlist saved while playing starts playing when the player is
     * stopped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing starts when the player is already preparing, playing or paused.
        if (autoStart && playlist != null && state == PlaybackState.Stopped
                && playlist.playerState == PlaybackState.Playing) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes over the network: a live stream or a remote file not in the cache.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * Milliseconds, or -1 without a prepared track.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 without a prepared track.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not a position read back from the
            // player.
            localBroadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins. The service field is used only when there is no playlist
        // or its mode is null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; before that the channel id given to the builder is
        // ignored. Creating a channel that already exists again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The player type is kept from the last command that carried one, and it is sent with
            // every STATE_CHANGED.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Without an index, the current track of the current playlist plays, or index 0
                // when there is no playlist.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Every PLAY cancels an earlier wait, so a late load of a playlist that is no
                // longer wanted does not start playing.
                pendingPlaylistId = null;
                if (playlistId != null && loadIntent != null
                        && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Another playlist: its manager loads it and calls onPlaylistLoaded
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        setNowPlayingText(title);
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // When the load intent is canceled, the request is dropped: nothing plays
                        // and no ERROR is sent.
                        pendingPlaylistId = null;
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                // Pause is ignored while preparing, so that track still starts once it has
                // prepared.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
                // Activities that are still bound keep the service alive after stopSelf.
                stopSelf();
            } else if (ACTION_NEXT.equals(action)) {
                playNext();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // If previous leaves an index that is out of range, play returns and the current
                // playback goes on.
                if (playlist != null) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // A killed service is not restarted, so playback must be asked for again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        // A newer instance created before this one is destroyed is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // After the last track the playlist has no current track, unless all tracks repeat...
    private void playNext() {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // At the end of a playlist without repeat there is no valid current index, so playback
        // stops.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /**
     * The paused current track resumes where it was; any other index starts that track.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs all four conditions; otherwise the track is prepared again from its
        // start.
        if (state == PlaybackState.Paused && isPrepared() && playlist.isCurrent(index)
                && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A new track gets its own full set of retries.
        retryCount = 0;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        preparePlayer();
    }

    /**
     * Assets are read from the playlist folder, remote files from the cache when it holds them,
     * anything else from its URL.
     */
    private void preparePlayer() {
        // The old player is released first, so two players never hold the audio and the wake lock
        // at once.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This keeps the CPU awake while playing with the screen off, and it needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "jazz" and URI "a.mp3" give the asset path "jazz/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor right after setDataSource is allowed; the player keeps
                // its own copy.
                fd.close();
            } else {
                String cachedPath = getCachedPath(currentItem.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same retry path as player errors, so a track that cannot be
            // opened is tried again before ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // The file AudioCacheService downloaded for this URL, if it is still there...
    private String getCachedPath(String uri) {
        // Only the "audio_cache.dat" map is looked at. A track cached under another cache file is
        // streamed from its URL.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && uri != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            // A cached entry whose file is gone falls back to streaming.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * One-track repeat plays the track again; otherwise the playlist moves on in its play order,
     * and playback stops when it has no current track left.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // This prepares the same track again without play(), so no TRACK_CHANGED is sent and
            // retryCount is left unchanged.
            preparePlayer();
        } else {
            playNext();
        }
    }

    /**
     * The track is prepared again while retries are left; then playback stops with an ERROR
     * broadcast.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 2, a track is tried at most three times: the first attempt plus two
        // retries.
        if (currentItem != null && retryCount < MAX_RETRIES) {
            retryCount++;
            preparePlayer();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true;
        }
        String message = getString(R.string.audio_service_error, nowPlayingText);
        stopPlayback();
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message));
        return true;
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    /**
     * The playlist keeps the state, so a saved playlist tells whether it was playing. The
     * notification shows while a track is preparing or playing.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // Calling this again while already in the foreground replaces the notification, so it
            // shows the current text.
            startForeground(R.id.audio_service_notification, buildNotification());
        } else {
            // A paused or stopped player drops the foreground state and removes its notification.
            stopForeground(true);
        }
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification() {
        // The playlist id is the class name of the activity that shows it
        Intent intent = playlist.id != null ? new Intent().setClassName(this, playlist.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromNotification", true) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = intent != null ? PendingIntent.getActivity(this, 0, intent, 0) : null;
        PendingIntent stopIntent = PendingIntent.getService(this, 0,
                new Intent(ACTION_STOP, null, this, AudioService.class), 0);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop), stopIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false)
                .build();
    }

    /**
     * This is the number of retries after the first attempt, not the total number of attempts.
     */
    private static final int MAX_RETRIES = 2;
    private static final String NOTIFICATION_CHANNEL = "audio_service";

    static final String ACTION_PLAY = "com.E.L.I.lab.dev3939.andapps060.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.E.L.I.lab.dev3939.andapps060.audio.action.PAUSE";
    static final String ACTION_STOP = "com.E.L.I.lab.dev3939.andapps060.audio.action.STOP";
    static final String ACTION_NEXT = "com.E.L.I.lab.dev3939.andapps060.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.E.L.I.lab.dev3939.andapps060.audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = "com.E.L.I.lab.dev3939.andapps060.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.E.L.I.lab.dev3939.andapps060.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.E.L.I.lab.dev3939.andapps060.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.E.L.I.lab.dev3939.andapps060.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps060.broadcast.ERROR";

    static final String EXTRA_STATE = "com.E.L.I.lab.dev3939.andapps060.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps060.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.E.L.I.lab.dev3939.andapps060.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.E.L.I.lab.dev3939.andapps060.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps060.extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps060.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.E.L.I.lab.dev3939.andapps060.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.E.L.I.lab.dev3939.andapps060.extra.PLAYLIST_LOAD_INTENT";
}
