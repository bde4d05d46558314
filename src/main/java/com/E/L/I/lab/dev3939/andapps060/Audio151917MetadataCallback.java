/*
 * Receives the metadata lookup result for one item and fills the owning screen's track-info
 * fields. Title and description come from the item, and artist, album and year come from the
 * result. It then refreshes the fields, marks the info as showing, applies the display mode and
 * replaces the progress dialog with the track-info dialog.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151917MetadataCallback implements MetadataListener {
    final Audio151917 audio;
    final AudioItem item;

    Audio151917MetadataCallback(Audio151917 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata ms) {
        this.audio.removeDialog(Audio151917.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields set to empty strings
        // instead.
        if (ms != null) {
            this.audio.trackInfoArtist = ms.artist;
            this.audio.trackInfoAlbum = ms.album;
            this.audio.trackInfoYear = ms.year;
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
        this.audio.showDialog(Audio151917.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
