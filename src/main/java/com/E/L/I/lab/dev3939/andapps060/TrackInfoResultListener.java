/*
 * Passes fetched listener stats with the item to the owner's showTrackInfo; on failure it may note
 * the URL.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoResultListener implements ListenerStatsFetcher.ResultListener {
    final AudioItem item;
    final Audio151921 owner;

    TrackInfoResultListener(Audio151921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStats(ListenerStats stats) {
        this.owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Error codes -3 and -1 record the URL in lastBadTrackInfoUrl; any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                this.owner.lastBadTrackInfoUrl = url;
                return;
            default:
                return;
        }
    }
}
