/*
 * Passes a remote track-info lookup's results to the activity: metadata goes to showTrackInfo with
 * the item, while a path result only records the returned HTML.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151930ResultListener implements RemoteTrackInfoTask.ResultListener {
    final Audio151930 audio;
    final AudioItem item;

    Audio151930ResultListener(Audio151930 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(StreamMetadata streamMeta) {
        this.audio.showTrackInfo(this.item, streamMeta);
    }

    @Override
    public final void onPathResult(String badHtml, int errorStatus) {
        // Only LOAD_PROBLEM and NOT_FOUND store the HTML; any other status leaves lastBadHtml
        // unchanged.
        if (errorStatus == RemoteTrackInfoTask.LOAD_PROBLEM || errorStatus == RemoteTrackInfoTask.NOT_FOUND) {
            this.audio.lastBadHtml = badHtml;
        }
    }
}
