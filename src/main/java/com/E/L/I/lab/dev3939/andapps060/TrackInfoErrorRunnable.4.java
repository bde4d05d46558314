/*
 * Runnable that closes dialog 3, resets the owner's track info to the item's title and description
 * with every other field blank, shows it in dialog 2 and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio151931 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio151931 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{	
		owner.removeDialog(3);
		Audio151931.clearTrackInfo(owner);
		
		// Just back off to displaying what we 
		// already have
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio151931.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio151931.updateTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
