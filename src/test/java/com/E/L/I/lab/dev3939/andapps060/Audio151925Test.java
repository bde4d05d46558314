/*
 * Opens section 25 from the launcher, plays the first row and reads the track info dialog for a
 * tone, the stream and a tone with an unreadable file, then turns the screen during a tone's
 * lookup. Each lookup in the first test waits until the activity has cleared both its task and its
 * pending item.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Section 25 as the launcher starts it; its track info goes through its own four callback files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio151925Test {
    private final Host host;

    public Audio151925Test() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensPlaysAndShowsTrackInfo() throws Exception {
        Audio151925 activity = host.open("Audio 151925");
        BooleanSupplier done = () -> activity.trackInfoTask == null && activity.pendingTrackItem == null;
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(activity));
        host.click(activity.findViewById(R.id.play));
        assertEquals("Tone A Playing", host.audioService.getCurrentItem().title + " " + host.audioService.getState());
        assertEquals("Tone A|Description|A short tone bundled with the app|", host.trackInfoText(activity, 0, done));
        assertEquals("Live stream\n\nLive song|Stream|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Description|A live stream from the local server|", host.trackInfoText(activity, 3, done));
        // With a file name that does not exist on row 1, the dialog text falls back to the
        // playlist's title and description.
        Host.item(activity, 1).uri = "missing.wav";
        assertEquals("Tone B|Description|A higher tone bundled with the app|", host.trackInfoText(activity, 1, done));
    }

    @Test
    public void aTurnWhileATonesInfoIsReadKeepsTheScreen() throws Exception {
        ActivityController<Audio151925> controller = host.start("Audio 151925");
        // The turn follows the pick with no host.run in between, so it comes while the tone's
        // lookup is under way.
        Host.pick(controller.get(), 0, 6);
        controller.recreate();
        // Android shows the progress dialog again after the turn; Robolectric's recreate leaves it out.
        controller.get().showDialog(Audio151925.DIALOG_GETTING_TRACK_INFO);
        // host.run lets the lookup finish on the new instance; the list must then still hold all
        // five rows.
        host.run();
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\nSecond song\n", Host.rows(controller.get()));
    }
}
