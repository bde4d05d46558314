/*
 * Drives section 29's activity from its launcher label and checks playback and pause, the share
 * text, the track-info dialog, and a queued download that resumes. Track info is read by picking
 * the menu entry and waiting only until the activity's trackInfoTask is cleared, then taking the
 * dialog's texts from Host. The download test drives the activity's lifecycle through a controller
 * and marks the remote file QUEUED while the screen is stopped.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 29 as the launcher starts it, then the rules in which its own code differs from section 20's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151929Test {
    /**
     * Used as the cache key in the download test and as the expected link at the end of row 2's
     * share text.
     */
    private static final String REMOTE = "http://localhost:8939/151929/song.wav";
    private final Host host;

    public Audio151929Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Picks "track info", waits for the lookup and returns the dialog's text. */
    private String trackInfo(Audio151929 activity, int index) throws Exception {
        // Each shown text in the expected results ends with "|". Row 0, for example, gives "Tone
        // A|Description|A short tone bundled with the app|".
        return Host.texts(host.trackInfo(activity, index, () -> activity.trackInfoTask == null));
    }

    @Test
    public void fromTheLauncherItsPlaylistPlaysAndPauses() throws Exception {
        Audio151929 activity = host.open("Audio 151929");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        host.click(Host.row(activity, 1));
        // The service's current item and state are checked together, so the click has to both
        // select the track and start it.
        assertEquals("Tone B Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals("Tone B", Host.text(activity, R.id.track_title));
        // Menu entry 16 on the playing row pauses the service rather than stopping it.
        host.pickAndRun(activity, 1, 16);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
    }

    @Test
    public void shareTextNamesTheAlbumBeforeTheArtistAndAddsALink() throws Exception {
        Audio151929 activity = host.open("Audio 151929");
        // With no album or artist set, the remote file's share text is its title followed by its
        // address.
        assertEquals("Listening to Remote song " + REMOTE, host.share(activity, 2));
        AudioItem item = Host.item(activity, 0);
        item.artist = "Artist";
        item.album = "Album";
        // Once both fields are set the album comes first, and this asset's share text ends with no
        // link.
        assertEquals("Listening to Tone A (Album, Artist)", host.share(activity, 0));
    }

    @Test
    public void trackInfoShowsAFilesTitleAndDescriptionAndAStreamsListeners() throws Exception {
        // The artist is registered for the remote file, yet the expected text for row 2 leaves it
        // out.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        Audio151929 activity = host.open("Audio 151929");
        assertEquals("Tone A|Description|A short tone bundled with the app|", trackInfo(activity, 0));
        // The metadata read from the file is not shown
        assertEquals("Remote song|Description|A file played from the local server|", trackInfo(activity, 2));
        assertEquals("Live stream\n\nLive song|Stream|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Description|A live stream from the local server|", trackInfo(activity, 3));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitle() throws Exception {
        Audio151929 activity = host.open("Audio 151929");
        Host.item(activity, 1).uri = "missing.wav";
        // A failed open of the asset still shows its title, but without the description shown in
        // the other cases.
        assertEquals("Tone B|", trackInfo(activity, 1));
    }

    @Test
    public void aQueuedDownloadIsResumedWhenTheScreenComesBack() throws Exception {
        ActivityController<Audio151929> controller = host.start("Audio 151929");
        // Takes the activity through pause and stop so the queued state is set while the screen is
        // away.
        controller.pause().stop();
        host.cacheService.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        // Coming back through restart and resume is what should pick up the QUEUED entry and start
        // its download.
        controller.restart().resume();
        // Polls until the download finishes; the assertion below states the final state
        // explicitly.
        host.await(() -> host.cacheService.getCacheItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getCacheItem(REMOTE).state);
    }
}
