package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android and the device do for the app under Robolectric: media info for every data source
 * the player opens (each track lasts 5 s), mounted storage, the started services run, the bound
 * ones connected; and the local server of the remote tracks on 127.0.0.1:8939 (an .m3u path gives
 * one song, /7.html a stream's statistics, any other path a few bytes).
 */
class Host implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * The server's handler thread adds to this list while the test thread reads it.
     */
    final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Destroyed in close, in the order they were started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Created unbound; the loop below binds it.
     */
    final HttpServer server = HttpServer.create();

    Host() throws Exception {
        // The manager keeps its playlist in a static field, which outlives a test
        Audio151920_PlaylistManager.setCurrentPlaylist(null);
        // 300 retries 200 ms apart: about 60 s before the BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                server.bind(new InetSocketAddress("127.0.0.1", 8939), 0);
                break;
            } catch (BindException e) {
                if (i == 300) {
                    throw e; // another run on this machine kept the port for a minute
                }
                Thread.sleep(200);
            }
        }
        // HttpServer matches the longest context path. A later statsPage context therefore takes
        // /7.html from this handler.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The M3U lists one relative entry lasting 120 s, so it resolves against the
            // playlist's own URL.
            byte[] body = (path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:120,Second song\nsong2.wav\n"
                    : path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Live song</body></html>"
                    : "RIFF audio").getBytes("UTF-8");
            // The length sent must equal the bytes written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The app sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A provider instead of per-source entries: any URI the app builds gets 5000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // bindService to AudioService connects to this one instance, the same one run() hands
        // started commands to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        // The cache service is bound only through an intent with this action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.E.L.I.lab.dev3939.andapps060.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    int requests(String path) {
        return Collections.frequency(requests, path);
    }

    /** From now on a stream's /7.html answers with this status and page (no body when null). */
    void statsPage(int status, String page) {
        // A latch already at zero: each answer goes out at once.
        statsPage(status, page, new CountDownLatch(0));
    }

    /** The same, each answer only once the test counts the latch down. */
    void statsPage(int status, String page, CountDownLatch answer) {
        // createContext rejects a path that already has a context, so this may be called only once
        // per Host.
        server.createContext("/7.html", exchange -> {
            requests.add("/7.html");
            try {
                // Without an executor, the server handles every exchange on one thread; while this
                // waits, other requests wait too.
                answer.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = page == null ? null : page.getBytes("UTF-8");
            // A length of -1 sends no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    /** Collects the local broadcasts, of the default category, of each of these actions after the prefix. */
    static List<Intent> broadcasts(Context context, String prefix, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // An intent matches only if all its categories are in the filter. Broadcasts with no
        // category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Receivers stay registered with LocalBroadcastManager, which outlives the test, until destroyed. */
    @Override
    public void close() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // the test destroyed it already
            }
        }
        audioService.onDestroy();
        cacheService.onDestroy();
        // No delay, so the port is free for the next Host.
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
        // Every row with the title is clicked. The first activity started is the one opened.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        // Setup may start services; they run before the activity is returned.
        run();
        return controller;
    }

    /** Opens the section with this title from the launcher. */
    <T extends Activity> ActivityController<T> start(String title) throws Exception {
        return open(launch().get(), title);
    }

    /** The activity of the section with this title, opened from the launcher. */
    <T extends Activity> T open(String title) throws Exception {
        return this.<T>start(title).get();
    }

    /** Runs the main looper and the services the app started, until none is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call takes one service from the queue until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // An IntentService gets a new instance per intent and handles it at once. Any other
            // service is the host's single instance; every class other than AudioService is taken
            // to be the cache service.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                (type == AudioService.class ? audioService : cacheService).onStartCommand(intent, 0, 1);
            }
            // A service may post work or start further services, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until the condition holds: background work (info lookups, deletes) ends on the main looper. */
    void await(BooleanSupplier condition) throws Exception {
        // Gives up after 1000 tries of at least 10 ms each without failing. The caller's
        // assertions decide.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        run();
    }

    static View row(Activity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out have a view holder.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks its context menu item of this group; false when there is none. */
    static boolean pick(Activity activity, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is the one picked.
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** Picks the row's context menu item of this group, which the activity must handle, and runs what it starts. */
    void pickAndRun(Activity activity, int index, int group) throws Exception {
        assertTrue(pick(activity, index, group));
        run();
    }

    /** Picks "share" on the row and gives the text the share intent carries. */
    String share(Activity activity, int index) throws Exception {
        pickAndRun(activity, index, 4);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    void click(View view) throws Exception {
        view.performClick();
        run();
    }

    /**
     * Picks "track info" on the row, runs until the lookup is done and gives the dialog shown last.
     * Robolectric's showDialog prepares a managed dialog only when it creates it; Android prepares
     * it on every show, as each lookup needs: the track info dialog (2) is removed first.
     */
    Dialog trackInfo(Activity activity, int index, BooleanSupplier done) throws Exception {
        activity.removeDialog(2);
        pickAndRun(activity, index, 6);
        await(done);
        return ShadowDialog.getLatestDialog();
    }

    /** What the track info dialog of the row shows once the lookup is done; then the user closes it. */
    String trackInfoText(Activity activity, int index, BooleanSupplier done) throws Exception {
        Dialog dialog = trackInfo(activity, index, done);
        String text = texts(dialog);
        pressOk(dialog);
        return text;
    }

    /** The user closes the dialog with its positive button. */
    void pressOk(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts the track info dialog shows, each followed by '|'. */
    static String texts(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.findViewById(R.id.scrollview), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are collected too.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static AudioItem item(Activity activity, int index) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** The titles the playlist's rows show. */
    static String rows(Activity activity) {
        StringBuilder text = new StringBuilder();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Every row must be laid out, as row() requires.
            text.append(((TextView) row(activity, i).findViewById(R.id.row_title)).getText()).append('\n');
        }
        return text.toString();
    }
}
