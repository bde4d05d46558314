/*
 * Runs each of fourteen PlaylistManager services, picked by a two-digit suffix, through EXPAND,
 * SAVE, LOAD and CANCEL intents and checks the local broadcasts each intent produces. The
 * constructor derives the action prefix from the suffix; setUp loads the class by name, registers
 * a collector for its five broadcast actions and serves the remote M3U on a fixed port. handle
 * runs one intent on a fresh service and returns what received reads, which clears the list so
 * each assertion sees only the broadcasts of its own intent. setPlaylist writes the manager's
 * static playlist, so each test sets it first instead of relying on an earlier test.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every PlaylistManager driven as the activities drive it: intents in, local broadcasts out.
 * Section 31's tracks include a remote M3U playlist, served here on 127.0.0.1:8939.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys carry no suffix, unlike the actions, so one prefix serves every manager.
     */
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each suffix becomes one run of both tests, named by the suffix through the {0} pattern.
        return Arrays.asList(new Object[][]{{"16"}, {"17"}, {"19"}, {"20"}, {"21"}, {"23"}, {"24"},
                {"25"}, {"26"}, {"27"}, {"28"}, {"29"}, {"30"}, {"31"}});
    }

    private final String nn;
    private final String prefix;
    private Class<? extends android.app.IntentService> manager;
    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private HttpServer server;

    public PlaylistManagerTest(String nn) {
        this.nn = nn;
        // For "16" this gives "com.E.L.I.lab.dev3939.andapps060.Audio151916.PlaylistManager.",
        // which is followed by "action." for requests and "broadcast." for replies.
        this.prefix = "com.E.L.I.lab.dev3939.andapps060.Audio1519" + nn + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // For "16" this loads Audio151916_PlaylistManager; a suffix with no such class fails setUp
        // with ClassNotFoundException.
        manager = (Class<? extends android.app.IntentService>) Class.forName(
                "com.E.L.I.lab.dev3939.andapps060.Audio1519" + nn + "_PlaylistManager");
        // Registered before any intent is handled, so the first broadcast of a test is not missed.
        received = Host.broadcasts(context, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // The port is fixed because section 31's track arrays name localhost:8939.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8939), 0);
        server.createContext("/151931/more.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:120,Song Two\nsong2.wav\n#EXTINF:-1,Radio Two\nhttp://localhost:8939/151931/live2/\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0); // again after errorsAndCancel stopped it: a no-op
    }

    // The manager's setter for its shared playlist: the one static void (Playlist) method
    private void setPlaylist(Playlist playlist) throws Exception {
        // Every matching method is invoked; if none matches, nothing happens and the playlist
        // stays as it was.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                m.setAccessible(true);
                m.invoke(null, playlist);
            }
        }
    }

    private Intent request(String action, String filename) {
        // The explicit component sends the intent to this manager; errorsAndCancel passes a null
        // filename to test a LOAD with no file.
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private List<String> handle(Intent intent) {
        // A new service per intent: handleIntent runs the request on this thread, so its
        // broadcasts are queued by the time it returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        return received();
    }

    /** The broadcasts received since the last look, as ACTION or ACTION:STATUS. */
    private List<String> received() {
        // LocalBroadcastManager delivers through the main looper, so the broadcasts only reach the
        // collector once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The extra 10 characters are "broadcast.", so "...PlaylistManager.broadcast.ERROR"
            // with status ERROR_SAVING reads "ERROR:ERROR_SAVING".
            result.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
        }
        received.clear();
        return result;
    }

    private Playlist readSaved(String filename) throws Exception {
        // Reads a file back the way the app does, load first and readPlaylist second.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, filename);
        return loader.readPlaylist(context);
    }

    // As an activity starts a refresh: an empty playlist from its expander, then EXPAND of
    // section 31's arrays
    private Intent startRefresh() throws Exception {
        // The path and owner class name come back as the saved playlist's folder and id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio151931/playlist_618747_57219_151931";
        expander.ownerClassName = "com.E.L.I.lab.dev3939.andapps060.Audio151931";
        setPlaylist(expander.build());
        // The file name depends on the suffix, e.g. Audio151916_playlist.json.
        Intent expand = request("EXPAND", "Audio1519" + nn + "_playlist.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio151931_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio151931_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio151931_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio151931_track_types);
        // With this flag one EXPAND produces two broadcasts, PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        Intent expand = startRefresh();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));

        Playlist saved = readSaved("Audio1519" + nn + "_playlist.json");
        assertEquals("com.E.L.I.lab.dev3939.andapps060.Audio151931", saved.id);
        assertEquals("Audio151931/playlist_618747_57219_151931", saved.folder);
        // Two assets, a file, a stream, then the remote playlist's file and stream
        assertEquals(6, saved.size());
        assertEquals("tone_a.wav", saved.getItem(0).uri);
        assertEquals(true, saved.getItem(0).isAsset());
        assertEquals(true, saved.getItem(3).type.isLiveStream());
        assertEquals("http://localhost:8939/151931/song2.wav", saved.getItem(4).uri);
        assertEquals(false, saved.getItem(4).type.isLiveStream());
        assertEquals(true, saved.getItem(5).type.isLiveStream());

        // Clearing the static playlist makes the LOAD read the file instead of finding the
        // expanded list still in memory.
        setPlaylist(null);
        Intent load = request("LOAD", "Audio1519" + nn + "_playlist.json");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load));
        // The preferences file is named by the prefix without its trailing dot, e.g.
        // "...Audio151916.PlaylistManager".
        assertEquals(PlaylistStatus.FRESH.name(), context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        // SAVE writes the loaded playlist
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(request("SAVE", "copy.json")));
        assertEquals(6, readSaved("copy.json").size());

        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the same LOAD now
        // reports STALE.
        Thread.sleep(5);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(load));
    }

    @Test
    public void errorsAndCancel() throws Exception {
        setPlaylist(null);
        // With no current playlist, EXPAND and SAVE both report an error, as does a LOAD with no
        // file name.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), handle(request("EXPAND", "x.json")));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), handle(request("SAVE", "x.json")));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), handle(request("LOAD", null)));
        // A file that doesn't exist is not an error: it is reported as NOT_LOADED with status
        // NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(request("LOAD", "missing.json")));
        // A file that is not a saved playlist is not used, whatever its age
        FileOutputStream out = context.openFileOutput("broken.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Intent broken = request("LOAD", "broken.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(broken));

        // The remote playlist can't be read
        server.stop(0);
        // Stopped, the server refuses the request for more.m3u, and the expansion fails as a
        // whole.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), handle(startRefresh()));

        // A CANCEL arriving while a LOAD waits
        Intent load = request("LOAD", "missing.json");
        // CANCEL reaches this same instance through onStartCommand before handleIntent runs the
        // queued LOAD, which then reports CANCELLED_LOADING rather than NOT_FOUND.
        IntentServiceController<?> service = Robolectric.buildIntentService(manager, load).create();
        service.get().onStartCommand(request("CANCEL", null), 0, 1);
        service.handleIntent().destroy();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), received());

        // A CANCEL arriving while an EXPAND waits
        IntentServiceController<?> expanding = Robolectric.buildIntentService(manager, startRefresh()).create();
        expanding.get().onStartCommand(request("CANCEL", null), 0, 1);
        expanding.handleIntent().destroy();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), received());
    }
}
