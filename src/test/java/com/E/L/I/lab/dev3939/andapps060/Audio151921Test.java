package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 21 as the launcher starts it, and its track-info messages, which section 20 lacks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151921Test {
    private static final DataSource SONG = DataSource.toDataSource("http://localhost:8939/151921/song.wav");
    private final Host host;

    public Audio151921Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio151921 open() throws Exception {
        return host.<Audio151921>open(host.launch().get(), "Audio 151921").get();
    }

    /** Picks "track info" on the row and waits for the lookup and the dialogs it posts. */
    private void trackInfo(Audio151921 activity, int index) throws Exception {
        assertTrue(Host.pick(activity, index, 6));
        host.await(() -> activity.trackInfoTask == null && activity.trackInfoItem == null);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensListsPlaysAndShowsTrackInfo() throws Exception {
        Audio151921 activity = open();
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        trackInfo(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote song Artist", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text));
    }

    /**
     * An unreadable file gets a message, not an empty info dialog; a stream server without a
     * 7.html page gets its own message before the info dialog, and is not asked again.
     */
    @Test
    public void failedLookupsAreToldApart() throws Exception {
        ShadowMediaMetadataRetriever.addException(SONG, new IllegalArgumentException("not audio"));
        host.server.createContext("/7.html", exchange -> {
            host.requests.add("/7.html");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio151921 activity = open();
        trackInfo(activity, 2);
        assertEquals(activity.getString(R.string.track_info_load_problem_message),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        trackInfo(activity, 3);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(activity.getString(R.string.track_info_stream_not_found_message),
                text(shown.get(shown.size() - 2), android.R.id.message));
        assertEquals("Live stream", text(shown.get(shown.size() - 1), R.id.title_text));
        trackInfo(activity, 3);
        assertEquals(1, host.requests("/7.html"));
    }

    /** Cancelling the lookup of a stream says so once the lookup ends. */
    @Test
    public void aCancelledStreamLookupSaysSo() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        host.server.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio151921 activity = open();
        assertTrue(Host.pick(activity, 3, 6));
        ShadowDialog.getLatestDialog().cancel();
        answer.countDown();
        String cancelled = activity.getString(R.string.track_info_stream_load_cancel_message);
        host.await(() -> cancelled.equals(text(ShadowDialog.getLatestDialog(), android.R.id.message)));
        assertEquals(cancelled, text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }
}
