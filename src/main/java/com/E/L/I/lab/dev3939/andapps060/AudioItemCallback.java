/*
 * Receives the results of a remote track-info lookup for one AudioItem: some error codes record
 * the path as bad on the Audio151920 screen, and metadata is shown for the item.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class AudioItemCallback implements RemoteTrackInfoTask.ResultListener {

    private final Audio151920 outer;
    private final AudioItem item;

    AudioItemCallback(final Audio151920 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onPathResult(final String path, final int errCode) {
        // Only the -3 and -1 result codes remember the path as a bad one.
        if (errCode != RemoteTrackInfoTask.LOAD_PROBLEM && errCode != RemoteTrackInfoTask.NOT_FOUND) {
            // Any other code leaves the last bad path unchanged.
            return;
        }
        outer.lastBadHtml = path;
    }

    @Override
    public void onMetadataResult(final StreamMetadata listenerStats) {

        outer.showTrackInfo(item, listenerStats);

    }
}
