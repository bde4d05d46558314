/*
 * Shows track info when only the item itself is available. It closes dialog 3, fills in the item's
 * title and description with the other fields blank, sets showingTrackInfo, opens dialog 2 and
 * logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio151921 owner;

    TrackInfoFallbackRunnable(Audio151921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearShowTrackInfo();
        this.owner.dismissAlertDialogWhenNotPlaying();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
