/*
 * Drives section 28's activity the way the launcher opens it and checks its playlist rows,
 * playback, share text and track-info dialog. Each test opens the activity by its launcher label
 * through a Host, which the constructor creates and tearDown closes. Track info is read by picking
 * a row's menu entry and waiting until both the activity's metadata task and pending item are
 * cleared. The dialog's visible text views are then joined in a fixed order and the dialog is
 * dismissed.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 28 as the launcher starts it, and what its own code does unlike section 20's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151928Test {
    /**
     * The remote track's address. The shadow metadata retriever is keyed on it, and row 2's share
     * text is expected to end with it.
     */
    private static final String REMOTE = "http://localhost:8939/151928/song.wav";
    private final Host host;

    public Audio151928Test() throws Exception {
        // JUnit builds a new instance for each test, so every test gets its own Host, and tearDown
        // closes it.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensFromTheLauncherPlaysAndSharesATrack() throws Exception {
        Audio151928 activity = host.open("Audio 151928");
        // Each of the five rows is followed by a newline, the last one included.
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        // Rows are zero-based, so index 1 is the second entry, "Tone B".
        host.click(Host.row(activity, 1));
        assertEquals("Tone B", Host.text(activity, R.id.track_title));
        assertEquals("Listening to Remote song " + REMOTE, host.share(activity, 2));
    }

    /** Its own listeners fill the dialog: a file's tags, a stream's listener statistics. */
    @Test
    public void trackInfoOfARemoteFileAndAStream() throws Exception {
        // The album is registered before the activity opens, so it is in place when the lookup for
        // row 2 reads the file's tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        Audio151928 activity = host.open("Audio 151928");
        assertEquals("Remote song|Remote album|A file played from the local server", trackInfo(activity, 2));
        assertEquals("Live stream\n\nLive song|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps|A live stream from the local server", trackInfo(activity, 3));
    }

    private String trackInfo(Audio151928 activity, int index) throws Exception {
        // The lookup counts as finished only once the metadata task is gone and no item is waiting
        // for one.
        Dialog dialog = host.trackInfo(activity, index, () -> activity.metadataTask == null && activity.pendingItem == null);
        String text = "";
        // The ids are read in this fixed order, and only visible views are joined with "|". Row 2,
        // for example, gives title|album|description, with the hidden artist, year and stream
        // views left out.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == TextView.VISIBLE) {
                text += (text.isEmpty() ? "" : "|") + view.getText();
            }
        }
        // Dismissing the dialog here lets the next trackInfo call find the next dialog, not this
        // one.
        host.pressOk(dialog);
        return text;
    }

    /** Unlike section 20, an asset it cannot open shows no info: the progress dialog just closes. */
    @Test
    public void anAssetThatCannotBeOpenedShowsNoInfo() throws Exception {
        Audio151928 activity = host.open("Audio 151928");
        // Points row 1 at an asset name that cannot be opened.
        Host.item(activity, 1).uri = "missing.wav";
        // Runs menu entry 6 on row 1, the same entry that starts a track-info lookup elsewhere in
        // these tests.
        host.pickAndRun(activity, 1, 6);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertFalse(activity.showingTrackInfo);
    }
}
