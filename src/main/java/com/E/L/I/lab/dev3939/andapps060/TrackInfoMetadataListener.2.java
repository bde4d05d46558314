/*
 * Fills the owner's track-info fields when metadata arrives, then closes dialog 3 and shows dialog
 * 2. Title and description come from the item; artist, album and year come from the metadata, or
 * are empty strings when it is null. The event is then logged.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio151931 owner;
	final AudioItem item;

	TrackInfoMetadataListener(Audio151931 audio,
			AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(MetadataInfo metadata)
	{		
		owner.removeDialog(3);
		Audio151931.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;			
		}
		else
		{		
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio151931.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio151931.updateTrackInfoDialog(owner);
		owner.showDialog(2);		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
