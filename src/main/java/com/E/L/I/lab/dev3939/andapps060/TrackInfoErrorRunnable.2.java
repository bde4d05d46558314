/*
 * Removes the owner's dialog with id 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

   final Audio151923 owner;

   TrackInfoErrorRunnable(Audio151923 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info
      , Toast.LENGTH_LONG).show();
   }

}
