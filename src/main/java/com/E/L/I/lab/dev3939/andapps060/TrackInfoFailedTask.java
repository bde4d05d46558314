/*
 * Closes the progress dialog and shows a long toast saying the track info could not be obtained,
 * changing no track fields.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    private final Audio151920 outer;

    TrackInfoFailedTask(final Audio151920 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(Audio151920.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
