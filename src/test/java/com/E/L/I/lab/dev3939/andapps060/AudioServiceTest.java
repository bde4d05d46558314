/*
 * Tests the player service as an activity uses it. setUp builds section 23's four-track playlist,
 * binds the service and gives it the playlist. Tests send action intents as start commands and
 * advance the main looper clock so the shadow player's one-second tracks complete. State is
 * checked through the bound instance, the playlist and the collected broadcasts, which extras
 * drains action by action. Other cases cover retrying a track that fails, playing a remote file
 * from the cache, and a deferred play that must first load its playlist.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player as an activity uses it: bound for its state, driven by action intents, heard through
 * its local broadcasts. It plays section 23's playlist: two assets, a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioServiceTest {
    private static final String P = "com.E.L.I.lab.dev3939.andapps060.";
    private static final String SONG = "http://localhost:8939/151923/song.wav";
    private static final String LIVE = "http://localhost:8939/151923/live/";

    private List<Intent> received;
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Counts every shadow media player created, through the create listener set in setUp.
     */
    private int players;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every asset descriptor is one source to the shadow player; each track plays 1 s
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", SONG, LIVE}) {
            // MediaInfo(1000, 0) gives each source a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
        received = Host.broadcasts(app, P + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");

        // Section 23's tracks without its remote playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio151923/playlist_618747_57219_151923";
        // Four tracks, in the same order as the titles and types: two assets, a file and a stream.
        expander.addTracks(new String[]{"tone_a.wav", "tone_b.wav", SONG, LIVE}, new String[]{"Tone A", "Tone B", "Remote song", "Live stream"},
                new String[4], new String[]{"asset", "asset", "file", "stream"});
        expander.ownerClassName = P + "Audio151923";
        playlist = expander.build();

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's reference is used here to get the service instance and call it directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.retryCount = 0;
        // The settings below are made on the bound instance before any test sends a play action.
        service.setAutoStart(false);
    }

    @After
    public void tearDown() {
        // Clears the file-descriptor transform and the registered sources so the next test starts
        // empty.
        DataSource.reset();
        // Drops the static cache map that aCachedRemoteFilePlaysFromTheCache installs.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs work posted to the main looper without moving its clock, so no track reaches its
        // end.
        idle(0);
    }

    private void idle(long millis) {
        // Moves the looper's clock forward. With 1000 ms tracks, idle(1000) completes exactly one
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The values of one extra in the broadcasts of one action received so far, which are dropped
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        // List.add always returns true, so each matching broadcast is both collected and removed.
        // A missing extra is recorded as "null". An empty extra name simply counts the broadcasts.
        received.removeIf(intent -> (P + "broadcast." + action).equals(intent.getAction())
                && values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null)));
        return values;
    }

    @Test
    public void playsThePlaylistTrackAfterTrackThenStops() {
        send(service.getPlayAction(), 0);
        // Playing a track that is not prepared goes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Tone A"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPrepared() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Each completion plays the next track: the other asset, the remote file, the stream
        idle(1000);
        assertEquals("Tone B", service.getNowPlayingText());
        idle(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        idle(1000);
        assertEquals(LIVE, service.getCurrentItem().uri);
        // Four TRACK_CHANGED broadcasts: the start at index 0, then one for each of the three
        // completions.
        assertEquals(4, extras("TRACK_CHANGED", "").size());

        // Without repeat, the end of the list stops the player
        idle(1000);
        assertTrue(service.isStopped());
        // After the stream completes there is no next track, so the index falls to -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousRepeatAndShuffleFollowThePlaylist() {
        send(service.getPlayAction(), 2);
        // Next from the remote file at index 2 moves to the stream at index 3, and previous moves
        // back to 2.
        send(service.getNextAction(), null);
        assertEquals("Live stream", service.getNowPlayingText());
        send(service.getPreviousAction(), null);
        assertEquals(2, playlist.getCurrentIndex());

        // One track repeats the track, all tracks wrap around after the last
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        // Under ONE_TRACK, the completion replays index 2 instead of advancing.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), null);
        idle(1000);
        // Next goes from 2 to 3, and under ALL_TRACKS the stream's completion wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled, the tracks play in the playlist's play order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        // Reads the shuffled order by stepping the playlist five times by hand. That is one more
        // step than there are tracks, so the wrap under ALL_TRACKS is checked too.
        for (int i = 0; i < 5; i++) {
            order.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // Playback restarts at the first recorded index, and each completion must then land on the
        // next recorded index.
        send(service.getPlayAction(), order.get(0));
        for (int i = 1; i < 5; i++) {
            idle(1000);
            assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
        }
    }

    @Test
    public void pauseKeepsThePlaceAndPlayResumesThere() {
        send(service.getPlayAction(), 1);
        idle(400);
        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // Two seconds pass while paused, yet the position stays at 400 ms.
        idle(2000);
        assertEquals(400, service.getPosition());
        received.clear();
        send(service.getPlayAction(), 1);
        // Resuming a prepared track broadcasts only Playing, with no Preparing step.
        assertEquals(List.of("Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(400, service.getPosition());

        service.seekTo(700);
        idle(0);
        assertEquals(List.of("700"), extras("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(700, service.getPosition());
        send(service.getStopAction(), null);
        assertTrue(service.isStopped() && !service.isPrepared());
        // Stop releases the prepared track, and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackThatFailsIsRetriedThenReported() {
        // Setting the remote file's source now throws, so every attempt to play it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        assertEquals(3, players);
        assertTrue(service.isStopped());
        assertEquals(List.of("Unable to play Remote song"), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void aCachedRemoteFilePlaysFromTheCache() throws IOException {
        // Builds a cache map that says the remote file is cached at an empty local file, then
        // installs it as the service's cache index.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        File file = new File(cacheMap.createPath(SONG));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cacheMap.setCached(SONG, true);
        cacheMap.setPath(SONG, file.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
        // The remote address itself now fails, so Playing can be reached only through the cached
        // local path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("not cached"));

        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aDeferredPlayLoadsItsPlaylistFirst() {
        // A second service with no playlist set.
        AudioService other = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio151920_PlaylistManager.buildLoadIntent(app, "Audio151920_playlist.json");
        // The PLAY intent carries the load request as a PendingIntent, along with the playlist id,
        // the track index and a title to show in the meantime.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.TITLE", "Remote song")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        other.onStartCommand(play, 0, 1);
        // The service fires the load request and stays stopped, showing the title it was given.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(other.isStopped());
        assertEquals("Remote song", other.getNowPlayingText());

        // The manager hands over what it loaded
        AudioService.onPlaylistLoaded(playlist);
        // The play is carried out only after the loaded playlist is handed over and the looper
        // runs.
        idle(0);
        assertTrue(other.isPlaying());
        assertEquals(2, other.getPlaylist().getCurrentIndex());
    }
}
