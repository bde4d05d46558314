/*
 * Like the metadata listener, this closes dialog 3 and shows dialog 2, but it takes only the title
 * and description from the item and leaves artist, album, year and comment empty. Its analytics
 * label marks the AssetFileDescriptor error case.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151924$18
    implements Runnable
{

    final Audio151924 activity;
    final AudioItem item;

    Audio151924$18(Audio151924 audio151924, AudioItem audioitem)
    {
        activity = audio151924;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio151924.access$5300(activity);
        Audio151924.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio151924.access$5100(activity);
        activity.trackInfoRequested = true;
        activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
