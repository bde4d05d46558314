/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class Audio151924$19
    implements Runnable
{

    final Audio151924 activity;

    Audio151924$19(Audio151924 audio151924)
    {
        activity = audio151924;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
