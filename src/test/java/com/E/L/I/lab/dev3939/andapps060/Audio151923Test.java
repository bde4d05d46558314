package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio151923_cache.dat", null);
    }

    private Audio151923 open() throws Exception {
        return host.<Audio151923>open(host.launch().get(), "Audio 151923").get();
    }

    private void pick(Audio151923 activity, int index, int group) throws Exception {
        assertTrue(Host.pick(activity, index, group));
        host.run();
    }

    private static AudioItem item(Audio151923 activity, int index) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks "track info", waits for the lookup, and reads title|artist|album|year|stats visibility. */
    private String trackInfo(Audio151923 activity, int index) throws Exception {
        pick(activity, index, 6);
        host.await(() -> activity.pendingTask == null && activity.pendingItem == null);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Robolectric prepares a managed dialog only when it creates it; Android on every show
        activity.removeDialog(2);
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text)
                + "|" + text(dialog, R.id.year_text) + "|" + dialog.findViewById(R.id.shoutcast_text).getVisibility();
    }

    @Test
    public void fromTheLauncherItListsPlaysAndShares() throws Exception {
        Audio151923 activity = open();
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));

        Host.row(activity, 0).performClick();
        host.run();
        assertEquals("Tone A Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Its share text puts the album first: "title (album, artist, year)"
        AudioItem track = item(activity, 0);
        track.artist = "Artist";
        track.album = "Album";
        track.year = "1999";
        pick(activity, 0, 4);
        assertEquals("Listening to Tone A (Album, Artist, 1999)",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFileShowsItsArtistAlbumAndYear() throws Exception {
        DataSource source = DataSource.toDataSource(REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Remote song|Artist|Album|1999|" + View.GONE, trackInfo(open(), 2));
    }

    @Test
    public void aStreamWhosePageHasNoStatsIsAskedOnlyOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] pages = new int[1];
        server.createContext("/7.html", exchange -> {
            pages[0]++;
            byte[] page = "<html><body>no stats</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Audio151923 activity = open();
            item(activity, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/";
            assertEquals("Live stream||||" + View.GONE, trackInfo(activity, 3));
            assertEquals("Live stream||||" + View.GONE, trackInfo(activity, 3));
            assertEquals(1, pages[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removeDownloadDeletesTheCachedFile() throws Exception {
        Audio151923 activity = open();
        pick(activity, 2, 12);
        File file = new File(host.cacheService.getCachePath(REMOTE));
        assertTrue(file.exists());
        pick(activity, 2, 19);
        host.await(() -> !file.exists());
        assertFalse(file.exists());
    }
}
