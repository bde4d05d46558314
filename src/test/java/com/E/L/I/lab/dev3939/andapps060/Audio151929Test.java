package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Section 29 as the launcher starts it, then the rules in which its own code differs from section 20's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151929Test {
    private static final String REMOTE = "http://localhost:8939/151929/song.wav";
    private final Host host;

    public Audio151929Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio151929 open() throws Exception {
        return host.<Audio151929>open(host.launch().get(), "Audio 151929").get();
    }

    private void pick(Audio151929 activity, int index, int group) throws Exception {
        assertTrue(Host.pick(activity, index, group));
        host.run();
    }

    /** Picks "track info", waits for the lookup and returns the dialog's text. */
    private String trackInfo(Audio151929 activity, int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        pick(activity, index, 6);
        host.await(() -> activity.trackInfoTask == null);
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void fromTheLauncherItsPlaylistPlaysAndPauses() throws Exception {
        Audio151929 activity = open();
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals("Tone B Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        pick(activity, 1, 16);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
    }

    @Test
    public void shareTextNamesTheAlbumBeforeTheArtistAndAddsALink() throws Exception {
        Audio151929 activity = open();
        pick(activity, 2, 4);
        assertEquals("Listening to Remote song " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        pick(activity, 0, 4);
        assertEquals("Listening to Tone A (Album, Artist)",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTitleAndDescriptionAndAStreamsListeners() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        Audio151929 activity = open();
        assertEquals("Tone A|Description|A short tone bundled with the app|", trackInfo(activity, 0));
        // The metadata read from the file is not shown
        assertEquals("Remote song|Description|A file played from the local server|", trackInfo(activity, 2));
        assertEquals("Live stream\n\nLive song|Stream|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Description|A live stream from the local server|", trackInfo(activity, 3));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitle() throws Exception {
        Audio151929 activity = open();
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        assertEquals("Tone B|", trackInfo(activity, 1));
    }

    @Test
    public void aQueuedDownloadIsResumedWhenTheScreenComesBack() throws Exception {
        ActivityController<Audio151929> controller = host.open(host.launch().get(), "Audio 151929");
        controller.pause().stop();
        host.cacheService.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        controller.restart().resume();
        host.await(() -> host.cacheService.getCacheItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getCacheItem(REMOTE).state);
    }
}
