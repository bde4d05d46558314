/*
 * Supplies the remote-URL data source to TrackInfoTask's metadata reading and hands whatever
 * readMetadata returns to the listener on the UI thread.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.media.MediaMetadataRetriever;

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
        // Only the first URL is read, so execute must be given at least one or params[0] throws.
        return readMetadata(params[0]);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
