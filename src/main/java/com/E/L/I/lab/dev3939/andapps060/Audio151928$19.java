/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class Audio151928$19 implements Runnable
{

    final Audio151928 this$0;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio151928$19(Audio151928 outer)
    {
        super();
        this$0 = outer;
    }
}
