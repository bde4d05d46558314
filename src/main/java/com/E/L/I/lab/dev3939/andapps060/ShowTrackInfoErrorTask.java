/*
 * Used when a track's metadata cannot be read. It closes the progress dialog and shows the
 * track-info dialog with only the item's title and description, then logs an error event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class ShowTrackInfoErrorTask implements Runnable {
  final Audio151925 activity;
  final AudioItem item;

  ShowTrackInfoErrorTask(Audio151925 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio151925.DIALOG_GETTING_TRACK_INFO);
    activity.removeTrackInfoProgress();
    activity.weightTrackInfoViews();
    activity.trackInfoTitle = item.title;
    // Blanking these fields keeps values from an earlier track out of the dialog.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.loadTrackInfoLayout();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio151925.DIALOG_TRACK_INFO);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
