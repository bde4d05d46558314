/*
 * Handles the metadata lookup result for one item by filling the owning screen's track-info
 * fields. Title and description come from the item, and artist, album and year come from the
 * result. The fields are then refreshed, the info is marked as showing, the display mode is
 * applied, and the progress dialog is replaced by the track-info dialog.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151919MetadataCallback implements MetadataListener {
    final Audio151919 audio;
    final AudioItem item;

    Audio151919MetadataCallback(Audio151919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metaData) {
        this.audio.removeDialog(Audio151919.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, but with those three fields set to empty strings.
        if (metaData != null) {
            this.audio.trackInfoArtist = metaData.artist;
            this.audio.trackInfoAlbum = metaData.album;
            this.audio.trackInfoYear = metaData.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.applyTrackInfoMode();
        this.audio.showDialog(Audio151919.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
