package com.E.L.I.lab.dev3939.andapps060;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's information off the main thread (AssetInfoTask,
 * DownloadInfoTask, RemoteTrackInfoTask). The screens keep the running one in a field of this type
 * so they can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the track that setDataSource opens; null when the file can't be reached or
     * is no audio the retriever can read (setDataSource throws).
     */
    TrackMetadata readMetadata(Params track) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The base setDataSource throws UnsupportedOperationException, so a subclass that does
            // not override it also ends up in the catch below and gets null.
            setDataSource(retriever, track);
            // All five tags are read here, inside the try, because the finally block releases the
            // retriever right after.
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Release runs on success and failure alike, so no retriever stays open whatever
                // setDataSource does.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Opens the track in the retriever; the tasks that read a file's tags open theirs. */
    void setDataSource(MediaMetadataRetriever retriever, Params track) {
        throw new UnsupportedOperationException();
    }
}
