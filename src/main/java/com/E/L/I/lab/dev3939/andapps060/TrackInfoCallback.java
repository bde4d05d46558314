/*
 * Shows track details for one AudioItem once metadata arrives: it closes the progress dialog,
 * clears the old track fields, takes title and description from the item and artist, album and
 * year from the metadata, then opens the track-info dialog and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoCallback implements MetadataListener {

    private final Audio151920 outer;
    private final AudioItem item;

    TrackInfoCallback(final Audio151920 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackMetadata metadataInfo) {
        outer.removeDialog(Audio151920.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();

        outer.trackTitle = item.title;

        if (metadataInfo != null) {
            outer.trackArtist = metadataInfo.artist;
            outer.trackAlbum = metadataInfo.album;
            outer.trackYear = metadataInfo.year;
        }
        else {
            // Null metadata still opens the dialog, with these fields left empty.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";

        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio151920.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
