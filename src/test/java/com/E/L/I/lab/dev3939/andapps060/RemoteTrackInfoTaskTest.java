/*
 * Runs RemoteTrackInfoTask against a local server that serves a Shoutcast-style /7.html page, or
 * no page, and records what the task reports through its listener. run executes the task on the
 * stream URL, waits for it with get and then idles the main looper, so the callbacks have run
 * before the assertions. The three tests cover a page of statistics, a page that holds none, and
 * no page at all.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream task against a Shoutcast 7.html page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTrackInfoTaskTest {
    private HttpServer server;
    private String streamUrl;
    private final List<String> paths = new ArrayList<>();
    private StreamMetadata result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so these tests don't need 8939.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The URL's path is ";stream.mp3", while the page served is /7.html, at the root of the
        // same host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void servePage(String body) {
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private void run() throws Exception {
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
            @Override
            public void onMetadataResult(StreamMetadata metadata) {
                result = metadata;
            }

            @Override
            public void onPathResult(String path, int errCode) {
                // Each report is stored as "url code" so a whole list can be compared as one
                // string.
                paths.add(path + " " + errCode);
            }
        });
        task.execute(streamUrl);
        // get blocks until the background work ends, and idling then runs the callbacks it posted
        // to the main looper.
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readsListenerStatisticsFromTheServerRoot() throws Exception {
        // Fields in order: 12 current listeners, status 1, peak 30, max 100, 9 unique, bitrate
        // 128; the title keeps its own comma, so the title is everything after the sixth field.
        servePage("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist - Song, Live</body></html>");
        run();
        assertEquals(new ArrayList<String>(), paths);
        assertEquals("12 1 30 100 9 128 Artist - Song, Live", result.currentListeners + " " + result.status
                + " " + result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners
                + " " + result.bitrate + " " + result.getSongTitle());
    }

    @Test
    public void aPageThatIsNotOneReportsTheStreamThenEmpty() throws Exception {
        servePage("<html><body>It works!</body></html>");
        run();
        assertEquals("[" + streamUrl + " " + RemoteTrackInfoTask.LOAD_PROBLEM + "]", paths.toString());
        // assertSame needs empty() to return one shared instance, and the task to pass that very
        // instance.
        assertSame(StreamMetadata.empty(), result);
    }

    @Test
    public void aMissingPageReportsNotFound() throws Exception {
        // No page is registered, so the request gets a 404, which the task reports as NOT_FOUND.
        run();
        assertEquals("[" + streamUrl + " " + RemoteTrackInfoTask.NOT_FOUND + "]", paths.toString());
        assertSame(StreamMetadata.empty(), result);
    }
}
