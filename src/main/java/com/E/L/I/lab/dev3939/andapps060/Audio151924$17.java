/*
 * When metadata arrives for an AudioItem, removes dialog 3, fills the activity's track fields from
 * the item and the metadata, and shows dialog 2. A null MetadataInfo gives empty artist, album and
 * year instead of failing. trackInfoRequested is set before access$5500 and showDialog run, and an
 * analytics event is sent last.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151924$17
    implements MetadataListener
{

    final Audio151924 activity;
    final AudioItem item;

    Audio151924$17(Audio151924 audio151924, AudioItem audioitem)
    {
        activity = audio151924;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MetadataInfo metadatainfo)
    {
        activity.removeDialog(3);
        Audio151924.access$5300(activity);
        activity.trackTitle = item.title;
        if (metadatainfo != null)
        {
            activity.trackArtist = metadatainfo.artist;
            activity.trackAlbum = metadatainfo.album;
            activity.trackYear = metadatainfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio151924.access$5100(activity);
        activity.trackInfoRequested = true;
        Audio151924.access$5500(activity);
        activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
