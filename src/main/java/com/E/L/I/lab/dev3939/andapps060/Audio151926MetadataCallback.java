/*
 * Receives metadata for one item, closes the progress dialog and shows the track info dialog.
 * Title and description come from the item, while artist, album and year come from the metadata.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151926MetadataCallback implements MetadataListener {
	final Audio151926 audio;
	final AudioItem item;

	Audio151926MetadataCallback(final Audio151926 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadataInfo) {
		this.audio.removeDialog(Audio151926.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year as empty strings.
		if (metadataInfo != null) {
			this.audio.trackInfoArtist = metadataInfo.artist;
			this.audio.trackInfoAlbum = metadataInfo.album;
			this.audio.trackInfoYear = metadataInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.refreshTrackInfo();
		this.audio.showDialog(Audio151926.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
