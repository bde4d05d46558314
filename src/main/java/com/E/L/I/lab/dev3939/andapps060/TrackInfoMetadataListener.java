/*
 * Receives a metadata result for an item and fills the owner's track info fields from it before
 * showing them. It closes dialog 3, uses the item's title and description, and takes artist, album
 * and year from the metadata. It then marks info as showing, opens dialog 2 and logs an analytics
 * event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoMetadataListener implements MetadataListener {
    final AudioItem item;
    final Audio151921 owner;

    TrackInfoMetadataListener(Audio151921 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(MetadataInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearShowTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Null info leaves artist, album and year as empty strings, so showTrackInfo still gets a
        // value for each.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.dismissAlertDialogWhenNotPlaying();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
