/*
 * Handles track metadata for one audio item. It closes the progress dialog, fills the activity's
 * track-info fields from the item and the metadata, then shows the track-info dialog and logs an
 * analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class ShowTrackInfoCallback implements MetadataListener {
  final Audio151925 activity;
  final AudioItem item;

  ShowTrackInfoCallback(Audio151925 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    activity.removeDialog(Audio151925.DIALOG_GETTING_TRACK_INFO);
    activity.removeTrackInfoProgress();
    activity.trackInfoTitle = item.title;
    // Null metadata blanks artist, album and year so the dialog shows no values left from an
    // earlier track.
    if (metadata != null) {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.loadTrackInfoLayout();
    activity.showingTrackInfo = true;
    activity.weightTrackInfoViews();
    activity.showDialog(Audio151925.DIALOG_TRACK_INFO);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
