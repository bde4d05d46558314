/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast in
 * the given activity.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class Audio151927$19 implements Runnable
{ Audio151927$19 ( Audio151927 activity ){ this.activity=activity; } @Override public final void run ()
	{
		activity.removeDialog( 3 );
		Toast.makeText ( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show ();
	}

	final Audio151927 activity;
};
