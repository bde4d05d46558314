/*
 * Opens section 24 from the launcher, plays the first row and downloads the remote file, then
 * checks the rules its code holds apart from section 20. Removing a download must leave the
 * application's started-service queue empty while the cached file disappears. The track info
 * dialog must show a remote file's own title and its artist, album and year tags by name, fall
 * back to the playlist for a bundled tone, and still show the stream's stats.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 24 as the launcher starts it, and the rules in which its own code differs from 20's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151924Test {
    /**
     * Metadata is registered and the cached path is looked up under this address, so it has to
     * match row 2's entry.
     */
    private static final String REMOTE = "http://localhost:8939/151924/song.wav";
    private final Host host;

    public Audio151924Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensListsPlaysAndRemovesADownload() throws Exception {
        Audio151924 activity = host.open("Audio 151924");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        host.click(activity.findViewById(R.id.play));
        assertEquals("Tone A Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals("Tone A", Host.text(activity, R.id.track_title));
        // The download is run to completion, so the cached file exists before removal is tried.
        host.pickAndRun(activity, 2, 12);
        File file = new File(host.cacheService.getCachePath(REMOTE));
        assertTrue(file.exists());
        // remove download: the bound cache service's deleteCachedFile, not Context.deleteFile nor an intent
        assertTrue(Host.pick(activity, 2, 19));
        // The queue must be empty right after the pick, so no intent started a service; the file's
        // deletion is then awaited.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.await(() -> !file.exists());
        assertFalse(file.exists());
    }

    /** Picks "track info", waits for the lookup and returns the dialog's visible texts. */
    private String trackInfo(Audio151924 activity, int index) throws Exception {
        // Host.texts flattens the dialog into its visible texts, each followed by a bar, so labels
        // and values alternate as in Artist|File artist|.
        return Host.texts(host.trackInfo(activity, index, () -> activity.trackInfoTask == null && activity.pendingTrackItem == null));
    }

    /** Unlike 20, a file's own title wins over the playlist's; with no metadata the playlist's shows. */
    @Test
    public void trackInfoTakesTheFilesTitleAndTagsByName() throws Exception {
        // All four tags sit on the same remote address before opening; the expected text has the
        // file's title first, then the Artist, Album and Year pairs in that order, then the
        // playlist's description.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_TITLE, "File title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "File artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "File album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio151924 activity = host.open("Audio 151924");
        assertEquals("File title|Artist|File artist|Album|File album|Year|1999|Description|A file played from the local server|", trackInfo(activity, 2));
        // Row 0 has no registered metadata, so the playlist's title stands and only its
        // description follows.
        assertEquals("Tone A|Description|A short tone bundled with the app|", trackInfo(activity, 0));
        // Only the start of the stream text is compared, up to the listener line.
        assertTrue(trackInfo(activity, 3).startsWith("Live stream\n\nLive song|Stream|Stream is online\nListeners: 12 (9 unique)"));
    }
}
