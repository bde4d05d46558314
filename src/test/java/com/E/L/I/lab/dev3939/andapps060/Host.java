package com.E.L.I.lab.dev3939.andapps060;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android and the device do for the app under Robolectric: media info for every data source
 * the player opens (each track lasts 5 s), the started services run, the bound ones connected; and
 * the local server of the remote tracks on 127.0.0.1:8939 (section 20's playlist, its stream's
 * 7.html page, any other path a few bytes of audio).
 */
class Host implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    final HttpServer server;
    final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    int requests(String path) {
        return java.util.Collections.frequency(requests, path);
    }

    Host() throws IOException {
        // The managers keep their playlist in a static field, which outlives a test
        Audio151920_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create();
        for (int i = 0; ; i++) {
            try {
                // Other test runs on this machine may hold the port for a while
                server.bind(new InetSocketAddress("127.0.0.1", 8939), 0);
                break;
            } catch (java.net.BindException e) {
                if (i == 300) {
                    throw e;
                }
                sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:120,Second song\nsong2.wav\n"
                    : path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Live song</body></html>"
                    : "RIFF audio";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final List<ActivityController<?>> started = new java.util.ArrayList<>();

    /**
     * Ends what the test started: its receivers stay registered with LocalBroadcastManager, a
     * singleton that outlives the test, until the activities and services are destroyed.
     */
    @Override
    public void close() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed by the test
            }
        }
        audioService.onDestroy();
        cacheService.onDestroy();
        server.stop(0);
    }

    /** Starts the launcher as the MAIN/LAUNCHER intent does. */
    ActivityController<LauncherActivity> launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, main).setup();
        started.add(controller);
        return controller;
    }

    /** Taps the launcher's row with this title and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(LauncherActivity launcher, String title) throws Exception {
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        run();
        return controller;
    }

    /** Runs the services the app started, until none is left, and the main looper. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Service service = type == AudioService.class ? audioService : cacheService;
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds: background work (info lookups, deletes) ends there. */
    void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        run();
    }

    /** The row the playlist shows for this index. */
    static View row(Activity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the context menu item of this group; false when the menu has none. */
    static boolean pick(Activity activity, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** The title of each row of the playlist, as the adapter binds it. */
    static String rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            PlaylistAdapter.RowHolder row = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(row, i);
            text.append(row.title.getText()).append('\n');
        }
        return text.toString();
    }
}
