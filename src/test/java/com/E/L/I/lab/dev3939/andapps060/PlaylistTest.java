/*
 * Checks Playlist's track navigation under the repeat and shuffle modes, and that an AudioItem
 * written to a Parcel reads back as the same item, on a four-track list built by PlaylistExpander
 * from arrays like a section's.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Two assets, a remote file and a live stream, as a section's arrays give them
    private Playlist fourTracks() {
        // The types pair with the files by position; the descriptions array of four nulls gives
        // every track no description.
        String[] files = {"tone_a.wav", "tone_b.wav", "http://localhost:8939/151923/song.wav", "http://localhost:8939/151923/live/"};
        return new Playlist.PlaylistExpander(context).addTracks(files, new String[]{"Tone A", "Tone B", "Remote song", "Live stream"},
                new String[4], new String[]{"asset", "asset", "file", "stream"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = fourTracks();
        // Without repeat, next from the last index 3 gives -1; with ALL_TRACKS it wraps to 0, and
        // previous from 0 wraps back to 3.
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        // Shuffled, next visits every track once before wrapping around
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The index is taken before each of the four next calls, so four distinct values show that
        // no track repeats before the wrap.
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            visited.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(playlist.size(), visited.size());
        // Expected to hold against a fresh build even after the index, repeat and shuffle changes
        // above.
        assertTrue(playlist.isSamePlaylist(fourTracks()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = fourTracks().getItem(3);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start, since reading would otherwise begin where writing ended.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isSameItem(AudioItem.empty()));
    }
}
