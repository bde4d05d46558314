package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class Audio151920Test {
    private final Host host = new Host();

    private Audio151920 open() throws Exception {
        return host.<Audio151920>open(host.launch().get(), "Audio 151920").get();
    }

    private String text(Audio151920 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Audio151920 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylist() throws Exception {
        Audio151920 activity = open();
        assertEquals("Tone A\nTone B\nRemote song\nLive stream\n", Host.rows(activity));
    }

    @Test
    public void playerControls() throws Exception {
        Audio151920 activity = open();
        click(activity, R.id.play);
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Tone A 0:02 0:05", text(activity, R.id.track_title) + " " + text(activity, R.id.time_current) + " " + text(activity, R.id.time_total));
        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.next);
        assertEquals("Tone B", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Tone A", text(activity, R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, host.audioService.getPosition());
        assertEquals("0:04", text(activity, R.id.time_current));
    }
}
