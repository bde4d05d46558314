/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio151931 owner;

	UnableToGetTrackInfoRunnable(Audio151931 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
