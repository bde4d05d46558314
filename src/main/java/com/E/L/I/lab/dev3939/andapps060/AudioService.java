package com.E.L.I.lab.dev3939.andapps060;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service; for now only what the PlaylistManagers call.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The playlist the service plays; static so the PlaylistManagers can hand it over.
     */
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
