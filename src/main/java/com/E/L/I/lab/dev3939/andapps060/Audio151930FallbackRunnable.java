/*
 * Runnable that replaces the getting-track-info dialog with the track-info dialog filled only from
 * the item's title and description, blanking artist, album, year and Shoutcast fields, and logs an
 * analytics event labelled as an AssetFileDescriptor error.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151930FallbackRunnable implements Runnable {
    final Audio151930 audio;
    final AudioItem item;

    Audio151930FallbackRunnable(Audio151930 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio151930.DIALOG_GETTING_TRACK_INFO);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio151930.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
