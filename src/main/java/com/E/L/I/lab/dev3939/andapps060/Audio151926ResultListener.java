/*
 * Forwards remote stream metadata for one item to showTrackInfo and keeps the HTML from a failed
 * path lookup.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151926ResultListener implements RemoteTrackInfoTask.ResultListener {
	final Audio151926 audio;
	final AudioItem item;

	Audio151926ResultListener(final Audio151926 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(final StreamMetadata stats) {
		this.audio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onPathResult(final String html, final int status) {
		// Only LOAD_PROBLEM and NOT_FOUND store the HTML; any other status leaves lastBadHtml
		// unchanged.
		switch (status) {
		case RemoteTrackInfoTask.LOAD_PROBLEM:
		case RemoteTrackInfoTask.NOT_FOUND:
			this.audio.lastBadHtml = html;
			break;
		}
	}
}
