package com.E.L.I.lab.dev3939.andapps060;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a remote file given by its URL, or a local path.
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
            if (URLUtil.isNetworkUrl(url)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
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
