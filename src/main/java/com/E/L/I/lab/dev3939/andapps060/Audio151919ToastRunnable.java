/*
 * Failure path: closes the progress dialog and shows a long toast saying the track info could not
 * be obtained, using the owner as the toast's Context.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class Audio151919ToastRunnable implements Runnable {
    final Audio151919 audio;

    Audio151919ToastRunnable(Audio151919 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio151919.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
