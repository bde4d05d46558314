/*
 * Opens section 23 from the launcher and checks the rules its code holds apart from section 20.
 * Its trackInfo helper waits on the activity's pendingTask and pendingItem fields, then joins the
 * title, artist, album and year texts and the visibility of the stream stats view with bars, so
 * every expected string has five fields. Each test opens its own activity; tearDown closes the
 * host and clears two cache maps.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Section 23 as the launcher starts it, then the rules where its own code differs from section
 * 20's: the share text order, a file's tags in its own info listener, a stream whose 7.html page
 * has no stats asked for once, and remove download through the cache service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151923Test {
    private static final String REMOTE = "http://localhost:8939/151923/song.wav";
    private final Host host;

    public Audio151923Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        // Both cache maps are cleared by name, the shared one and this section's own, so a file
        // cached in one test is not found by the next in the same process.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio151923_cache.dat", null);
    }

    /** Picks "track info", waits for the lookup, and reads title|artist|album|year|stats visibility. */
    private String trackInfo(Audio151923 activity, int index) throws Exception {
        // This section's activity names its lookup fields pendingTask and pendingItem, so its wait
        // condition differs from the other sections'.
        Dialog dialog = host.trackInfo(activity, index, () -> activity.pendingTask == null && activity.pendingItem == null);
        // The last field is the int visibility constant, so View.GONE shows up as its numeric
        // value in the expected strings.
        return Host.text(dialog, R.id.title_text) + "|" + Host.text(dialog, R.id.artist_text) + "|" + Host.text(dialog, R.id.album_text)
                + "|" + Host.text(dialog, R.id.year_text) + "|" + dialog.findViewById(R.id.shoutcast_text).getVisibility();
    }

    @Test
    public void fromTheLauncherItListsPlaysAndShares() throws Exception {
        Audio151923 activity = host.open("Audio 151923");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));

        // A click on row 0 alone starts it, and the pause button must become visible once it
        // plays.
        host.click(Host.row(activity, 0));
        assertEquals("Tone A Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Its share text puts the album first: "title (album, artist, year)"
        AudioItem track = Host.item(activity, 0);
        track.artist = "Artist";
        track.album = "Album";
        track.year = "1999";
        assertEquals("Listening to Tone A (Album, Artist, 1999)", host.share(activity, 0));
    }

    @Test
    public void aFileShowsItsArtistAlbumAndYear() throws Exception {
        DataSource source = DataSource.toDataSource(REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // With all three tags on the remote file, the title, artist, album and year fields are
        // filled and the stats view is hidden.
        assertEquals("Remote song|Artist|Album|1999|" + View.GONE, trackInfo(host.open("Audio 151923"), 2));
    }

    @Test
    public void aStreamWhosePageHasNoStatsIsAskedOnlyOnce() throws Exception {
        // The stats page answers 200 with no stats in its body; both lookups show the bare stream
        // title with stats hidden, and the server sees one request, so the empty result is
        // remembered.
        host.statsPage(200, "<html><body>no stats</body></html>");
        Audio151923 activity = host.open("Audio 151923");
        assertEquals("Live stream||||" + View.GONE, trackInfo(activity, 3));
        assertEquals("Live stream||||" + View.GONE, trackInfo(activity, 3));
        assertEquals(1, host.requests("/7.html"));
    }

    @Test
    public void removeDownloadDeletesTheCachedFile() throws Exception {
        Audio151923 activity = host.open("Audio 151923");
        // Row 2 is downloaded first so a cached file exists on disk; the later pick must delete
        // it, and the test waits on the file rather than asserting at once.
        host.pickAndRun(activity, 2, 12);
        File file = new File(host.cacheService.getCachePath(REMOTE));
        assertTrue(file.exists());
        host.pickAndRun(activity, 2, 19);
        host.await(() -> !file.exists());
        assertFalse(file.exists());
    }
}
