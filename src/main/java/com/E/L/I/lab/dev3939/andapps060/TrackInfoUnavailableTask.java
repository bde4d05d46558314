/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {
  final Audio151925 activity;

  TrackInfoUnavailableTask(Audio151925 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio151925.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
