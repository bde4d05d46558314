/*
 * Drives section 31's activity from its launcher label and checks its playlist file, playback,
 * track info, failed and cancelled stream lookups, and share text. Track info is read from the
 * activity's trackInfo fields once infoTask and pendingItem are both cleared. The dialog reporting
 * a failed lookup is found among the shown dialogs by its message, which equals the stream's
 * address. Request counts on the stats page show whether a later lookup asked the server again.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 31 as the launcher starts it, then the rules in which its own code differs from section 20's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151931Test {
    private final Host host;

    public Audio151931Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Picks "track info", waits for the lookup and gives the text the info dialog shows. */
    private String trackInfo(Audio151931 activity, int index) throws Exception {
        host.trackInfo(activity, index, () -> activity.infoTask == null && activity.pendingItem == null);
        // Reads the fields the activity stores for the dialog, not the dialog's views. A missing
        // artist therefore shows up as an empty field between the two "|".
        return activity.trackInfoTitle + "|" + activity.trackInfoArtist + "|" + activity.trackInfoDescription;
    }

    /** The showing dialog that tells why this lookup failed. */
    private static AlertDialog failure(String url) {
        // Scans every dialog shown so far and returns the first one still showing whose message is
        // exactly this address, or null if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && url.equals(message.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void opensListsPlaysAndPausesFromTheContextMenu() throws Exception {
        Audio151931 activity = host.open("Audio 151931");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        // Opening the activity alone is expected to write its playlist file to app storage.
        assertTrue(activity.getFileStreamPath("Audio151931_playlist.json").exists());
        host.click(Host.row(activity, 1));
        assertEquals("Tone B Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals("Tone B", Host.text(activity, R.id.track_title));
        host.pickAndRun(activity, 1, 16);
        assertEquals("Paused", host.audioService.getState().name());
    }

    @Test
    public void aFileShowsItsTagsAndAFailedStreamIsNotAskedAgainOnceTheUserSawWhy() throws Exception {
        String remote = "http://localhost:8939/151931/song.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        // Sets up the stats page so the stream lookup fails; the failure dialog checked below
        // confirms this.
        host.statsPage(404, null);
        Audio151931 activity = host.open("Audio 151931");
        assertEquals("Remote song|Remote artist|A file played from the local server", trackInfo(activity, 2));
        // The failed stream lookup still gives the title and description, with an empty artist.
        assertEquals("Live stream||A live stream from the local server", trackInfo(activity, 3));
        AlertDialog failure = failure("http://localhost:8939/151931/live/");
        assertNotNull(failure);
        // While the failure dialog is still up, a second lookup asks the server again, which
        // brings the count to 2.
        trackInfo(activity, 3);
        assertEquals(2, host.requests("/7.html"));
        // Once the user has dismissed the failure dialog, a further lookup makes no new request
        // and the count stays at 2.
        host.pressOk(failure);
        trackInfo(activity, 3);
        assertEquals(2, host.requests("/7.html"));
    }

    @Test
    public void aStreamLookupTheUserCancelledIsNoFailure() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The latch holds back the stats page's answer, so the progress dialog can be cancelled
        // while the request is still open.
        host.statsPage(404, null, answer);
        Audio151931 activity = host.open("Audio 151931");
        host.pickAndRun(activity, 3, 6);
        // Keeps the task itself, because the activity's infoTask field may be cleared once the
        // task ends.
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        // The answer is released only after the cancel, so the 404 reaches a lookup the user has
        // already cancelled.
        answer.countDown();
        // Waits for the task to finish so that any failure dialog would already be showing.
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(failure("http://localhost:8939/151931/live/"));
    }

    @Test
    public void theSharedTextNamesTheAlbumBeforeTheArtist() throws Exception {
        Audio151931 activity = host.open("Audio 151931");
        AudioItem item = Host.item(activity, 0);
        item.artist = "Artist";
        item.album = "Album";
        assertEquals("Listening to Tone A (Album, Artist)", host.share(activity, 0));
    }
}
