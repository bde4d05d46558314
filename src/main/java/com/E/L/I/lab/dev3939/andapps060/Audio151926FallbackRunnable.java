/*
 * When track info could not be read from the file, closes the progress dialog and shows the track
 * info dialog using only the item's title and description, with the other fields blanked, then
 * logs this fallback as an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151926FallbackRunnable implements Runnable {
	final Audio151926 audio;
	final AudioItem item;

	Audio151926FallbackRunnable(final Audio151926 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio151926.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearTrackInfo();
		// The refresh runs before the fields are filled, and updateTrackInfoViews runs after them.
		this.audio.refreshTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio151926.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
