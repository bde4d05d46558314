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

    // Section 23's playlist as its activity builds it
    private Playlist section23() {
        return new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio151923_track_files,
                R.array.Audio151923_track_titles, R.array.Audio151923_track_descriptions,
                R.array.Audio151923_track_types).build();
    }

    @Test
    public void onlyARemotePlaylistMakesASectionExpandable() {
        assertFalse(Playlist.isExpandable(context, R.array.Audio151923_track_types, R.array.Audio151923_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio151931_track_types, R.array.Audio151931_track_files));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = section23();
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
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            visited.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(playlist.size(), visited.size());
        assertTrue(playlist.isSamePlaylist(section23()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = section23().getItem(3);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isSameItem(AudioItem.empty()));
    }
}
