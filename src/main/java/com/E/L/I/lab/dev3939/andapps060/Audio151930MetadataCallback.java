/*
 * Metadata listener that closes the getting-track-info dialog and shows the track-info dialog with
 * the item's title and description plus artist, album and year from the metadata, then logs an
 * analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151930MetadataCallback implements MetadataListener {
    final Audio151930 audio;
    final AudioItem item;

    Audio151930MetadataCallback(Audio151930 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.audio.removeDialog(Audio151930.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(Audio151930.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
