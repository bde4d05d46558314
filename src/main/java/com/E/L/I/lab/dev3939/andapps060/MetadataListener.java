package com.E.L.I.lab.dev3939.andapps060;

/**
 * Receives the result of AssetInfoTask or DownloadInfoTask on the main thread.
 */
interface MetadataListener {
    /**
     * @param metadata the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackMetadata metadata);
}
