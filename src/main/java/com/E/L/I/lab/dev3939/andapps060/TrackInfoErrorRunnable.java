/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio151921 owner;

    TrackInfoErrorRunnable(Audio151921 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
