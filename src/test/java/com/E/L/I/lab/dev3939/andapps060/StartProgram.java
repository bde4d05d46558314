package com.E.L.I.lab.dev3939.andapps060;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The program's start under Robolectric, the host: launches the MAIN/LAUNCHER activity, prints its
 * list of sections, opens the first one, prints its playlist and plays its first track. Run with
 * mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The host is closed even when a step throws.
        try (Host host = new Host()) {
            LauncherActivity launcher = host.launch().get();
            ListView list = launcher.getListView();
            System.out.println("== " + launcher.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            // The first section in the launcher's list is the one opened.
            String section = (String) list.getItemAtPosition(0);
            AndromoActivity activity = host.<AndromoActivity>open(launcher, section).get();
            System.out.println("== " + activity.getActionBar().getTitle());
            // (?m)^ matches at every line start, so each playlist row is indented by two spaces.
            System.out.print(Host.rows(activity).replaceAll("(?m)^", "  "));
            host.click(activity.findViewById(R.id.play));
            // Runs main-looper work due within the next 2 seconds, so playback has moved on before
            // the title and times are printed.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            System.out.println("  [" + Host.text(activity, R.id.track_title) + "  " + Host.text(activity, R.id.time_current)
                    + " / " + Host.text(activity, R.id.time_total) + "]");
        }
    }
}
