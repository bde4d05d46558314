/*
 * Used when track metadata can't be read: fills the owning screen's track-info fields from the
 * item's own title and description, then swaps the progress dialog for the track-info dialog and
 * logs an analytics event tagged as the error path.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151917FallbackRunnable implements Runnable {
    final Audio151917 audio;
    final AudioItem item;

    Audio151917FallbackRunnable(Audio151917 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio151917.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfo();
        this.audio.applyTrackInfoMode();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and stream fields get empty strings, not null, so the dialog shows
        // only what the item itself carries.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio151917.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
