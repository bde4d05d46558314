/*
 * Runnable that fills the activity's track info for one item from the item alone, with artist,
 * album, genre and comment empty, and then shows dialog 2 in place of dialog 3. It takes the same
 * steps as the null-metadata case of Audio151927$17, but logs a different analytics label.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151927$18 implements Runnable
{ Audio151927$18 ( Audio151927 activity, AudioItem item ){
	this.activity = activity;
	this.item = item;
 }

	@Override
	public final void run ()
	{
		activity.removeDialog( 3 );
		activity.resetTrackInfo ();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo ();

		activity.trackInfoReady = true;
		activity.refreshTrackInfo ();
		activity.showDialog( 2 );

		Analytics.trackEvent ( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}

	final Audio151927 activity;
	final AudioItem item;

};
