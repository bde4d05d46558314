/*
 * Fills the activity's track-info fields for one item and shows dialog 2 in place of dialog 3,
 * then logs an analytics event. Title and description always come from the item; artist, album and
 * genre come from the metadata, or are empty when it is null.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151927$17 implements TrackMetadataListener
{ Audio151927$17 ( Audio151927 activity, AudioItem item ){
	this.activity = activity;
	this.item = item;
 }

	@Override
	public final void onTrackMetadata ( TrackMetadata trackMetadata )
	{
		// resetTrackInfo runs before any field is set, so nothing from an earlier track survives.
		activity.removeDialog( 3 );
		activity.resetTrackInfo ();
		activity.trackInfoTitle = item.title;

		if ( trackMetadata!=null )
		{
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoGenre = trackMetadata.genre;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}

		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo ();

		// Marked ready only after prepareTrackInfo, just before the refresh and the dialog that
		// use it.
		activity.trackInfoReady = true;
		activity.refreshTrackInfo ();
		activity.showDialog( 2 );

		Analytics.trackEvent ( "Audio", "Show Track Info", "MediaMetadata" );
	}

	final Audio151927 activity;
	final AudioItem item;
};
