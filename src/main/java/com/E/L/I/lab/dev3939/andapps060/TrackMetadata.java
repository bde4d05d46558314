package com.E.L.I.lab.dev3939.andapps060;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A field is null when the file does not carry that tag.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks. All reads must finish before the
        // caller releases the retriever.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
