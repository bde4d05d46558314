/*
 * Drives section 20 through each job its screen offers: opening from the launcher with the
 * playlist saved and no ad shown, the player buttons and seek bar, shuffle, repeat and refresh
 * from the options menu, playback and download entries of the row context menu, the share text,
 * the track info dialog for a tone, a remote file and a stream, and keeping state across a restart
 * and a configuration change. The lookUp, trackInfo and dialogText helpers chain: lookUp waits
 * until the activity's lookup task and pending item are both null, and dialogText reads the
 * dialog's text before closing it with OK.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Section 20 as the launcher starts it, each job of its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151920Test {
    /**
     * The share text of row 2 ends with this address and the cache service is queried by it, so it
     * has to equal the playlist entry's address exactly.
     */
    private static final String REMOTE = "http://localhost:8939/151920/song.wav";
    private final Host host;

    public Audio151920Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Picks "track info" and waits for the lookup. */
    private Dialog lookUp(Audio151920 activity, int index) throws Exception {
        return host.trackInfo(activity, index, () -> activity.trackInfoTask == null && activity.pendingTrackItem == null);
    }

    private String trackInfo(Audio151920 activity, int index) throws Exception {
        return dialogText(lookUp(activity, index));
    }

    /** The text the track info dialog shows; then the user closes it. */
    private String dialogText(Dialog dialog) throws Exception {
        // The text is taken before pressing OK, so the dialog is already closed by the time the
        // caller starts the next lookup.
        String text = Host.texts(dialog);
        host.pressOk(dialog);
        return text;
    }

    @Test
    public void opensWithItsExpandedPlaylistNoAdAndUpToTheLauncher() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        assertEquals("Audio 151920", activity.getActionBar().getTitle().toString());
        assertTrue(activity.getFileStreamPath("Audio151920_playlist.json").exists());
        // The looper is idled for two seconds first, so the ad container is checked for children
        // only after any work posted within that window has run, not just at creation.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        // The action bar's home item must start the launcher activity, compared by the class name
        // of the next started intent's component.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerControls() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        host.click(activity.findViewById(R.id.play));
        // 2100 ms of looper time puts playback just past two seconds, so the shown position reads
        // 0:02 against the tone's total of 0:05.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals("Tone A 0:02 0:05", Host.text(activity, R.id.track_title) + " " + Host.text(activity, R.id.time_current) + " " + Host.text(activity, R.id.time_total));
        host.click(activity.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(activity.findViewById(R.id.next));
        assertEquals("Tone B", Host.text(activity, R.id.track_title));
        host.click(activity.findViewById(R.id.prev));
        assertEquals("Tone A", Host.text(activity, R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; host.run then lets
        // the seek reach the service before position 4000 and its label 0:04 (4000 ms is four
        // whole seconds) are checked.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, host.audioService.getPosition());
        assertEquals("0:04", Host.text(activity, R.id.time_current));
        // Stop is reached here only from the options menu, and the state is read after host.run so
        // the request has been handled.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals("Stopped", host.audioService.getState().name());
    }

    @Test
    public void shuffleRepeatAndRefreshFromTheMenu() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        host.click(activity.findViewById(R.id.play));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SHUFFLE ONE_TRACK", host.audioService.getShuffleMode() + " " + host.audioService.getRepeatMode());
        // The count is taken first because opening already fetched the m3u once; refresh must add
        // exactly one fetch and still leave five rows, so the refreshed entries do not pile onto
        // the old ones.
        int fetched = host.requests("/151920/more.m3u");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(fetched + 1, host.requests("/151920/more.m3u"));
        assertEquals(5, Host.rows(activity).split("\n").length);
    }

    @Test
    public void contextMenuPlayback() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        // Each pick chooses a context menu entry on a row and runs the queued work; the asserts
        // after each give the state that entry must leave: row 1 playing, then paused, then at
        // position 0, then row 0 current, then stopped.
        host.pickAndRun(activity, 1, 14);
        assertEquals("Tone B Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        host.pickAndRun(activity, 1, 16);
        assertEquals("Paused", host.audioService.getState().name());
        host.pickAndRun(activity, 1, 18);
        assertEquals(0, host.audioService.getPosition());
        host.pickAndRun(activity, 0, 15);
        assertEquals("Tone A", host.audioService.getCurrentItem().title);
        host.pickAndRun(activity, 0, 17);
        assertEquals("Stopped", host.audioService.getState().name());
    }

    @Test
    public void shareText() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        // An item with no album or year shares as its title followed by its address; once album
        // and year are set, row 0 shares as Tone A (Album, 1999) with no address.
        assertEquals("Listening to Remote song " + REMOTE, host.share(activity, 2));
        AudioItem item = Host.item(activity, 0);
        item.album = "Album";
        item.year = "1999";
        assertEquals("Listening to Tone A (Album, 1999)", host.share(activity, 0));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
        // The artist tag is registered for the remote address only, so only row 2's dialog gains
        // an Artist pair; the tone shows only its description.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        Audio151920 activity = host.open("Audio 151920");
        assertEquals("Tone A|Description|A short tone bundled with the app|", trackInfo(activity, 0));
        assertEquals("Remote song|Artist|Remote artist|Description|A file played from the local server|", trackInfo(activity, 2));
        assertEquals("Live stream\n\nLive song|Stream|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Description|A live stream from the local server|", trackInfo(activity, 3));
    }

    @Test
    public void downloadRemoveCancelAndDownloadAndPlay() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        host.pickAndRun(activity, 2, 12);
        // After the first pick the cache entry for the address is DOWNLOADED; the pick that
        // follows must clear its cached flag, which is awaited rather than asserted at once.
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getCacheItem(REMOTE).state);
        host.pickAndRun(activity, 2, 19);
        host.await(() -> !host.cacheService.getCacheItem(REMOTE).cached);
        // A cancel while the download waits goes to the downloader
        Host.pick(activity, 2, 12);
        Host.pick(activity, 2, 13);
        // The queue's first started service is discarded, so the one read next must carry the
        // downloader's cancel action.
        shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.E.L.I.lab.dev3939.andapps060.FileDownloader.action.CANCEL",
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
        host.run();
        // host.run first settles the cancelled download; a pick on row 4 must then end with the
        // second song playing.
        host.pickAndRun(activity, 4, 11);
        assertEquals("Second song Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
    }

    @Test
    public void aLoadedPlaylistIsMergedWithThePlayingOne() throws Exception {
        // The first activity plays row 1 and is taken through pause, stop and destroy, and
        // host.run lets its pending work finish before a second activity opens.
        ActivityController<Audio151920> first = host.start("Audio 151920");
        host.pickAndRun(first.get(), 1, 14);
        first.pause().stop().destroy();
        host.run();
        Audio151920 activity = host.open("Audio 151920");
        // Loaded from the saved file, not expanded again
        assertEquals(1, host.requests("/151920/more.m3u"));
        // The request count stays at the 1 from the first opening, and the service keeps index 1
        // with Tone B in the player, so the loaded list was merged with the one playing rather
        // than replacing it.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", Host.text(activity, R.id.track_title));
    }

    @Test
    public void trackInfoStaysAfterAConfigurationChange() throws Exception {
        ActivityController<Audio151920> controller = host.start("Audio 151920");
        // The stream lookup has finished before recreate; after host.run the newest dialog must
        // still be showing and hold the stream's text on the new activity instance.
        lookUp(controller.get(), 3);
        controller.recreate();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("Live stream\n\nLive song|Stream|Stream is online"));
    }

    @Test
    public void aTrackWithNoFileShowsWhatThePlaylistKnows() throws Exception {
        Audio151920 activity = host.open("Audio 151920");
        AudioItem item = Host.item(activity, 1);
        // With a file name that does not exist, the read fails, yet the dialog keeps the title and
        // description the playlist holds.
        item.uri = "missing.wav";
        assertEquals("Tone B|Description|A higher tone bundled with the app|", trackInfo(activity, 1));
    }
}
