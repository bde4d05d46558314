/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class Audio151926ToastRunnable implements Runnable {
	final Audio151926 audio;

	Audio151926ToastRunnable(final Audio151926 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio151926.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
