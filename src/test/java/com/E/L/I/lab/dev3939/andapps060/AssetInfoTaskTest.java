/*
 * Robolectric tests of AssetInfoTask. Each test registers tags, or an exception, for a
 * descriptor's DataSource in ShadowMediaMetadataRetriever. It then runs the task and checks what
 * reaches the listener and whether the descriptor was closed.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The asset task reading the tags that the test registers for a file descriptor. */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set from the listener's callback, so each run overwrites it.
     */
    private TrackMetadata result;
    private boolean called;
    private boolean closed;

    /**
     * Each call makes a new empty file in the temporary folder, with offset 0 and length 0.
     */
    private AssetFileDescriptor openTrack() throws Exception {
        File file = folder.newFile("track.mp3");
        // Closing a ParcelFileDescriptor needs java.io opened to Robolectric; the test's descriptor
        // only notes that the task closes it.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0) {
            @Override
            public void close() {
                closed = true;
            }
        };
    }

    /**
     * get() waits for the background work. Idling the main looper then runs the result delivery,
     * and without it the listener would not have run yet.
     */
    private void run(AssetFileDescriptor fd) throws Exception {
        AssetInfoTask task = new AssetInfoTask(metadata -> {
            called = true;
            result = metadata;
        });
        task.execute(fd);
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readsTheTagsOfTheAsset() throws Exception {
        AssetFileDescriptor fd = openTrack();
        // Shadow tags are keyed by DataSource, built here from the same descriptor with offset 0
        // and length 0.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(fd);
        // Genre is never registered and is not checked.
        assertEquals("Song Artist Album 1999", result.title + " " + result.artist + " " + result.album + " " + result.year);
        assertEquals(true, closed);
    }

    @Test
    public void anUnreadableFileGivesNull() throws Exception {
        AssetFileDescriptor fd = openTrack();
        // The exception stands in for a file that is not audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), 0, 0),
                new IllegalArgumentException("not audio"));
        run(fd);
        // The called flag tells a listener that received null apart from one that never ran.
        assertEquals(true, called);
        assertNull(result);
    }
}
