/*
 * Tests drive SetRingtoneService under Robolectric by starting it with an intent that carries an
 * audio item, an asset folder and a ringtone type, then collect the local broadcasts it sends
 * back. A receiver registered before each test records each broadcast action, and the shadow
 * content resolver captures the written bytes and the insert values. System settings then show
 * which default sound, if any, was set.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ringtone service started as the activities start it, answering with its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and read by setAs and the assertions. An empty
     * list means no answer came.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the shared action prefix so tests can compare against short names such as
                // "[RINGTONE_SET]".
                answers.add(intent.getAction().replace("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /**
     * Each call builds a fresh service instance and blocks until the first answer arrives or the
     * wait runs out.
     */
    private void setAs(AudioItem item, int type) throws InterruptedException {
        Intent service = new Intent(context, SetRingtoneService.class);
        service.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER",
                "Audio151920/playlist_618747_57219_151920");
        service.putExtra("com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, service).create().startCommand(0, 1);
        // The service works on its own thread; its answer arrives through the main looper
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void copiesTheAssetAndMakesItTheDefaultNotificationSound() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // The test expects the service's insert to produce this id-1 entry, and the registered
        // stream receives whatever the service writes to it.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(entry, copy);

        // With type 2, the checks below expect a notification-only entry.
        setAs(new AudioItem("Tone", null, "tone_a.wav", AudioItem.TrackType.ASSET), 2);

        assertEquals("[RINGTONE_SET]", answers.toString());
        assertArrayEquals(context.getAssets().open("Audio151920/playlist_618747_57219_151920/tone_a.wav")
                .readAllBytes(), copy.toByteArray());
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // Joins the five inserted values into one string so a single assertion checks them all.
        assertEquals("tone_a.wav Notifications true false false", values.get(MediaStore.MediaColumns.DISPLAY_NAME)
                + " " + values.get(MediaStore.MediaColumns.RELATIVE_PATH)
                + " " + values.get(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)
                + " " + values.get(MediaStore.Audio.AudioColumns.IS_RINGTONE)
                + " " + values.get(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(entry.toString(), Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aMissingFileIsAnError() throws Exception {
        // The temporary folder never holds this file, so the URI names a path that does not exist.
        String missing = new File(folder.getRoot(), "missing.mp3").toURI().toString();
        setAs(new AudioItem("Bell", null, missing, AudioItem.TrackType.FILE), 1);

        assertEquals("[ERROR]", answers.toString());
        // On error, nothing is inserted and the ringtone setting stays unset.
        assertEquals(0, shadowOf(context.getContentResolver()).getInsertStatements().size());
        assertEquals(null, Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }
}
