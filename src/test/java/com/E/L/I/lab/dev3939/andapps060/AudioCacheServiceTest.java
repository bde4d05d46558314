/*
 * Runs the cache service against a local HTTP server on a free port. The tests reach the service
 * the way an activity does: through DOWNLOAD, DELETE and SAVE_CACHE intents, or through the
 * instance its binder holds. Each worker the service starts (downloader, loader, saver, updater)
 * is taken from Robolectric's started-service queue and run by hand, and the tests must run them
 * in the order the service queued them. Results are read from the local broadcasts it sends.
 * tearDown clears the static cache maps that tests share.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.E.L.I.lab.dev3939.andapps060.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The cache service as an activity uses it: DOWNLOAD / DELETE intents or the bound service, with
 * its local broadcasts. The workers it starts are run as the framework would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {
    /**
     * The package prefix used for the intent actions and extras.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps060.";
    /**
     * Forty thousand zero bytes served as every track; a downloaded file must match them byte for
     * byte.
     */
    private static final byte[] TRACK = new byte[40000];

    private List<Intent> received;
    /**
     * Every service controller a test creates, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Holds back the second half of slow.mp3 until a test, or tearDown, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 binds to a free port; base then takes the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            if (name.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.mp3 is an HTML page; slow.mp3 waits for the test halfway through.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 40000-byte length is declared first, then the body is sent as two
                // 20000-byte halves.
                exchange.sendResponseHeaders(200, TRACK.length);
                exchange.getResponseBody().write(TRACK, 0, 20000);
                // Flushing the first half lets the downloader see data and reach DOWNLOADING while
                // slow.mp3 is still blocked.
                exchange.getResponseBody().flush();
                try {
                    if (name.endsWith("slow.mp3")) {
                        release.await();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                exchange.getResponseBody().write(TRACK, 20000, 20000);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Collects every broadcast with these six action suffixes under the AudioCache.broadcast
        // prefix.
        received = Host.broadcasts(app, P + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED");
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Releasing the latch before stopping the server lets a handler still blocked on slow.mp3
        // return.
        release.countDown();
        server.stop(0);
        // The cache maps are held statically across tests in one process, so both are cleared here
        // to keep tests apart.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio151920_cache.dat", null);
    }

    private static Intent intent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private <T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {
        // Only create is run here; each test delivers its own start commands.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        return controller;
    }

    /** The next service the cache service starts, once it has. */
    private Intent nextStartedService(Class<? extends Service> expected) throws InterruptedException {
        // Polls until the service has queued a start request, since the request may come only
        // after posted work has run.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent next = shadowOf(app).getNextStartedService();
        // Fails if the service started a different worker than the test expected, so workers must
        // be run in the order they were started.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the next service the cache service starts, as the framework would. */
    private <T extends Service> ServiceController<T> runStartedService(Class<T> expected) throws InterruptedException {
        // Delivers the queued intent as start id 1, as the framework would.
        return create(expected, nextStartedService(expected)).startCommand(0, 1);
    }

    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = create(AudioCacheService.class, null);
        // The binder carries a reference to the service instance, so tests can call its methods
        // directly.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** Lets the workers' and the main thread's work run until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, and each round idles the main looper so
        // work posted there runs. If the condition never holds, the assertion below fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the cache service to broadcast this. */
    private Intent await(String action) throws InterruptedException {
        waitFor(() -> received.stream().anyMatch(i -> i.getAction().endsWith("broadcast." + action)));
        // The matched broadcast is removed, so a later await for the same action needs a new
        // broadcast. When several tests or steps wait for ERROR, each one consumes one broadcast.
        Intent intent = received.stream().filter(i -> i.getAction().endsWith("broadcast." + action)).findFirst().get();
        received.remove(intent);
        return intent;
    }

    @Test
    public void downloadLandsInCacheIsFoundThereAndDeleted() throws Exception {
        String url = base + "track.mp3";
        ServiceController<AudioCacheService> controller = create(AudioCacheService.class, null);
        controller.withIntent(intent("DOWNLOAD", url)).startCommand(0, 1);
        runStartedService(FileDownloader.class);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        AudioCacheService service = controller.get();
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);

        // Start id 2 marks a second DOWNLOAD of a URL that is already cached.
        controller.withIntent(intent("DOWNLOAD", url)).startCommand(0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A file already in the cache must start no new downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
        // No "downloading" notification is left up for a file that was not downloaded.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting a cached file needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // This runs with no active network; the DELETED broadcast still arrives and the file is
        // gone.
        controller.withIntent(intent("DELETE", url)).startCommand(0, 3);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        AudioCacheService service = bind();
        service.requestDownload(url);
        // The downloader is started, and the loop waits until the first half has arrived and the
        // state is DOWNLOADING.
        ServiceController<FileDownloader> downloader = runStartedService(FileDownloader.class);
        waitFor(() -> service.getCacheItem(url).state == CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // The cancel queues another FileDownloader intent, which is delivered to the running
        // downloader as start id 2.
        downloader.withIntent(nextStartedService(FileDownloader.class)).startCommand(0, 2);
        // Only now is the server's second half released, so the cancel takes effect while the
        // download is still open.
        release.countDown();
        waitFor(() -> service.getCacheItem(url).state == CacheState.CANCELLED);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void refusedTypeOrMissingFileGivesAnError() throws Exception {
        ServiceController<AudioCacheService> controller = create(AudioCacheService.class, null);
        // Each case pairs a file with text expected in the ERROR broadcast's FILE extra: the
        // refused content type, or the 404 status.
        String[][] cases = {{"page.mp3", "text/html"}, {"missing.mp3", "404"}};
        for (String[] c : cases) {
            String url = base + c[0];
            // The same controller takes both downloads, so the second case also checks that an
            // earlier error leaves later requests working.
            controller.withIntent(intent("DOWNLOAD", url)).startCommand(0, 1);
            runStartedService(FileDownloader.class);
            assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains(c[1]));
            assertEquals(CacheState.ERROR, controller.get().getCacheItem(url).state);
            assertFalse(controller.get().isDownloaded(url));
            assertFalse(new File(controller.get().getCachePath(url)).exists());
        }
    }

    @Test
    public void indexSurvivesMergeSaveAndLoad() throws Exception {
        String url = base + "track.mp3";
        // A download made before a section's cache file is selected is kept in it and saved.
        AudioCacheService service = bind();
        service.requestDownload(url);
        runStartedService(FileDownloader.class);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Selecting the section's cache file starts a loader. Its ERROR is expected because that
        // file does not exist yet.
        service.selectCache("Audio151920_cache.dat");
        runStartedService(AudioCacheLoader.class);
        await("ERROR"); // no such file yet
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedService(AudioCacheSaver.class);
        await("SAVED");
        AudioCacheService.putCacheMap("Audio151920_cache.dat", null); // a new process

        // The index file takes the section's file in, which is deleted, and is saved.
        service = bind();
        service.selectCache("audio_cache.dat");
        // Merging starts a second loader after the first. The two report one ERROR and one LOADED,
        // and each await takes whichever matching broadcast has arrived.
        service.mergeCache("Audio151920_cache.dat");
        runStartedService(AudioCacheLoader.class);
        await("ERROR");
        runStartedService(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(service.isDownloaded(url));
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedService(AudioCacheSaver.class);
        await("SAVED");
        assertFalse(app.getFileStreamPath("Audio151920_cache.dat").exists());
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // A newly bound service that loads only the index file must find the download at the same
        // path.
        service = bind();
        service.selectCache("audio_cache.dat");
        runStartedService(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getCachePath(url));
    }

    @Test
    public void downloadFinishingAfterASwitchIsMarkedInItsOwnCacheFile() throws Exception {
        String url = base + "track.mp3";
        AudioCacheService service = bind();
        // The loader started by this select is run before the download is requested.
        service.selectCache("Audio151920_cache.dat");
        runStartedService(AudioCacheLoader.class);
        service.requestDownload(url);
        // The switch happens after the download is requested but before its worker runs, so the
        // download finishes under the other cache.
        service.selectCache("audio_cache.dat");
        // These four workers are run in the order the service started them; nextStartedService
        // fails on any other order.
        runStartedService(FileDownloader.class);
        runStartedService(AudioCacheSaver.class);
        runStartedService(AudioCacheLoader.class);
        runStartedService(AudioCacheUpdater.class);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // Loads the section's file from disk to show the download was marked there, not in the
        // cache selected later.
        assertTrue(AudioCacheMap.load(app, "Audio151920_cache.dat").isCached(url));
    }
}
