/*
 * Fills the outer object's track-info fields from the item's title and description and the
 * returned metadata, then shows dialog 2 and records an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151928$17 implements MetadataCallback
{

    final Audio151928 this$0;
    final AudioItem val$item;

    @Override
	public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed and the state reset before the fields are filled, so no values from
        // an earlier track stay behind.
        this$0.removeDialog(3);
        Audio151928.resetTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata leaves artist, album and year empty instead of null. The Shoutcast field
        // is always cleared on this path.
        if(trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio151928.populateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio151928.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

   Audio151928$17(Audio151928 outer, AudioItem item)
    {
        super();
        this$0 = outer;
        val$item = item;
    }
}
