/*
 * Opens section 27 from the launcher, plays a row and pauses it from the row menu, and checks the
 * track info dialog for a tagged remote file and for a stream. Its text helper turns any field
 * that is not visible into a dash, so hidden and filled fields can be compared in one joined
 * string. tearDown closes the host and clears both cache maps.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 27 as the launcher starts it, and its track info, which reads what section 20 does not. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151927Test {
    private final Host host;

    public Audio151927Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        // The next process reads the cache files afresh
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio151927_cache.dat", null);
    }

    /** Picks "track info" on the row and returns the dialog, once the lookup has answered. */
    private Dialog trackInfo(Audio151927 activity, int index) throws Exception {
        return host.trackInfo(activity, index, () -> activity.trackInfoTask == null && activity.pendingTrackItem == null);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Only a VISIBLE view gives its text; INVISIBLE and GONE both give a dash.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void listsPlaysAndPausesFromTheRowMenu() throws Exception {
        Audio151927 activity = host.open("Audio 151927");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        // A plain row click starts that row; the pick that follows must pause it and bring back
        // the play button.
        host.click(Host.row(activity, 1));
        assertEquals("Tone B Playing", Host.text(activity, R.id.track_title) + " " + host.audioService.getState());
        host.pickAndRun(activity, 1, 16);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Unlike section 20, the file's title tag names the track, and each tag fills its own field. */
    @Test
    public void fileTrackInfoShowsTheTagsByName() throws Exception {
        DataSource song = DataSource.toDataSource("http://localhost:8939/151927/song.wav");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Year and stats come out as dashes: no year tag is set, and a file has no stream stats to
        // show.
        Dialog dialog = trackInfo(host.open("Audio 151927"), 2);
        assertEquals("Tagged song Artist Album - -", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text)
                + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text) + " " + text(dialog, R.id.shoutcast_text));
    }

    /** A stream's statistics are shown; a 7.html that gives none is remembered and not asked again. */
    @Test
    public void streamTrackInfoAsksNoMoreWhereItGotNoStats() throws Exception {
        Audio151927 activity = host.open("Audio 151927");
        // This first lookup runs before any statsPage call, so the page as the host serves it by
        // default yields the song line under the title and five lines of stats.
        Dialog dialog = trackInfo(activity, 3);
        assertEquals("Live stream\n\nLive song|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text));
        // From here the page answers 200 without stats; both lookups show the bare title, a hidden
        // stats view and a request count of 2, the first lookup's one plus one more.
        host.statsPage(200, "<html><body>busy</body></html>");
        for (int i = 0; i < 2; i++) {
            assertEquals("Live stream|- 2", text(trackInfo(activity, 3), R.id.title_text) + "|"
                    + text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text) + " " + host.requests("/7.html"));
        }
    }
}
