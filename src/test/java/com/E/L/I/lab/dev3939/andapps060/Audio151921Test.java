package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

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

    /** Picks "track info" on the row and waits for the lookup and the dialogs it posts. */
    private Dialog trackInfo(Audio151921 activity, int index) throws Exception {
        // This section clears trackInfoItem, not pendingTrackItem, when its lookup ends.
        return host.trackInfo(activity, index, () -> activity.trackInfoTask == null && activity.trackInfoItem == null);
    }

    @Test
    public void opensListsPlaysAndShowsTrackInfo() throws Exception {
        Audio151921 activity = host.open("Audio 151921");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        host.click(Host.row(activity, 1));
        assertEquals("Tone B", Host.text(activity, R.id.track_title));
        // The shadow is read at lookup time, so registering the tag after opening still takes
        // effect.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Dialog dialog = trackInfo(activity, 2);
        assertEquals("Remote song Artist", Host.text(dialog, R.id.title_text) + " " + Host.text(dialog, R.id.artist_text));
    }

    /**
     * An unreadable file gets a message, not an empty info dialog; a stream server without a
     * 7.html page gets its own message before the info dialog, and is not asked again.
     */
    @Test
    public void failedLookupsAreToldApart() throws Exception {
        ShadowMediaMetadataRetriever.addException(SONG, new IllegalArgumentException("not audio"));
        // A 404 for the stats page marks the stream as not found.
        host.statsPage(404, null);
        Audio151921 activity = host.open("Audio 151921");
        trackInfo(activity, 2);
        assertEquals(activity.getString(R.string.track_info_load_problem_message),
                Host.text(ShadowDialog.getLatestDialog(), android.R.id.message));
        trackInfo(activity, 3);
        // The not-found message is the dialog before last. The info dialog is shown after it.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(activity.getString(R.string.track_info_stream_not_found_message),
                Host.text(shown.get(shown.size() - 2), android.R.id.message));
        assertEquals("Live stream", Host.text(shown.get(shown.size() - 1), R.id.title_text));
        trackInfo(activity, 3);
        // The second lookup of the stream does not ask the server again.
        assertEquals(1, host.requests("/7.html"));
    }

    /** Cancelling the lookup of a stream says so once the lookup ends. */
    @Test
    public void aCancelledStreamLookupSaysSo() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The latch holds the server's reply until after the user cancels.
        host.statsPage(404, null, answer);
        Audio151921 activity = host.open("Audio 151921");
        assertTrue(Host.pick(activity, 3, 6));
        // The cancel comes while the reply is still held back.
        ShadowDialog.getLatestDialog().cancel();
        answer.countDown();
        String cancelled = activity.getString(R.string.track_info_stream_load_cancel_message);
        // The cancel message appears only once the lookup ends, so this waits for it.
        host.await(() -> cancelled.equals(Host.text(ShadowDialog.getLatestDialog(), android.R.id.message)));
        assertEquals(cancelled, Host.text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }
}
