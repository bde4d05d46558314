/*
 * Runnable that dismisses dialog 3 and shows a long toast saying that track information could not
 * be obtained.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio151929 activity;

   TrackInfoErrorRunnable(final Audio151929 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
