package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio151927 as the launcher starts it. The test plays the host's part: every track the player
 * opens lasts 5 s, the started services are run and the bound ones connected.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio151927Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio151927> controller;
    private Audio151927 activity;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ListView sections = launcher.getListView();
        for (int i = 0; i < sections.getCount(); i++) {
            if ("Audio 151927".equals(sections.getItemAtPosition(i))) {
                shadowOf(sections).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(Audio151927.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        runServices();
    }

    /** The app's process ends: its services and their static state go. */
    @After
    public void endProcess() {
        if (server != null) {
            server.stop(0);
        }
        controller.pause().stop().destroy();
        audioService.onDestroy();
        cacheService.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio151927_cache.dat", null);
    }

    /** Runs the services the app started, until none is left, and the main looper. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                (type == AudioService.class ? audioService : cacheService).onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    private void contextMenu(int index, String entry) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (entry.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
            }
        }
        runServices();
    }

    private String text(View view, int id) {
        TextView textView = view.findViewById(id);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "-";
    }

    /**
     * The track info dialog, once the background lookup has answered. Robolectric prepares a managed
     * dialog only when it creates it, so the tests remove it before the next lookup.
     */
    private View trackInfo() throws Exception {
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void listsPlaysAndPausesFromTheRowMenu() throws Exception {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            titles.append(text(row(i), R.id.row_title)).append('\n');
        }
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\n", titles.toString());
        row(1).performClick();
        runServices();
        assertEquals("Tone B Playing", text(activity.getWindow().getDecorView(), R.id.track_title) + " " + audioService.getState());
        contextMenu(1, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Unlike Audio151920, the file's own title tag names the track, and each tag goes to its field. */
    @Test
    public void fileTrackInfoShowsTheTagsByName() throws Exception {
        DataSource song = DataSource.toDataSource("http://localhost:8939/151927/song.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        contextMenu(2, "Track info");
        View dialog = trackInfo();
        assertEquals("Tagged song Artist Album - -", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text)
                + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text) + " " + text(dialog, R.id.shoutcast_text));
    }

    private HttpServer server;
    private int requests;

    /** A stream's 7.html statistics are shown; a page that gives none is remembered and not asked again. */
    @Test
    public void streamTrackInfoAsksItsServerOnceForNoStats() throws Exception {
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8939), 0);
            } catch (BindException e) {
                // The tracks name this port; another run on this machine may hold it a while
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/7.html", exchange -> {
            byte[] page = (++requests == 1 ? "<body>3,1,5,100,2,128,Song</body>" : "<body>busy</body>").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        contextMenu(3, "Track info");
        View dialog = trackInfo();
        assertEquals("Live stream\n\nSong|Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text));
        for (int i = 0; i < 2; i++) {
            activity.removeDialog(2);
            contextMenu(3, "Track info");
            assertEquals("- 2", text(trackInfo(), R.id.shoutcast_text) + " " + requests);
        }
    }
}
