package com.E.L.I.lab.dev3939.andapps060;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, from its URL.
 */
final class DownloadInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    DownloadInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file can't be reached or is no audio it can read
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
