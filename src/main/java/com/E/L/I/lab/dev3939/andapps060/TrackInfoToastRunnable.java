/*
 * Runnable that closes the getting-track-info dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio151930 audio;

    TrackInfoToastRunnable(Audio151930 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio151930.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
