/*
 * Fallback track-info display built only from the item's title and description, with artist,
 * album, year and Shoutcast fields empty. It shows dialog 2, and the analytics label records the
 * AssetFileDescriptor error case.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151928$18 implements Runnable
{

    final Audio151928 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Follows the same order as the metadata callback: remove dialog 3, reset, fill, refresh,
        // then show.
        this$0.removeDialog(3);
        Audio151928.resetTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio151928.populateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio151928.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio151928$18(Audio151928 outer, AudioItem item)
    {
        super();
        this$0 = outer;
        val$item = item;
    }
}
