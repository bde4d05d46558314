/*
 * Forwards a remote track-info task's callbacks to the owning screen for one item: metadata
 * results go to its handler, and path results store the returned HTML text only when loading
 * failed.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151919ResultListener implements RemoteTrackInfoTask.ResultListener {
    final Audio151919 audio;
    final AudioItem item;

    Audio151919ResultListener(Audio151919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(com.E.L.I.lab.dev3939.andapps060.StreamMetadata metaData) {
        this.audio.handleStreamMetadata(this.item, metaData);
    }

    @Override
    public final void onPathResult(String lastBadHtml, int loadStatus) {
        // Any other status keeps whatever text was stored before.
        if (loadStatus == RemoteTrackInfoTask.LOAD_PROBLEM || loadStatus == RemoteTrackInfoTask.NOT_FOUND) {
            this.audio.lastBadHtml = lastBadHtml;
        }

    }
}
