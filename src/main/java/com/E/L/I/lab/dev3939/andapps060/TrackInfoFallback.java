/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone (blank artist,
 * album, genre and year), then releases the metadata retriever, replaces dialog 3 with dialog 2
 * and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoFallback implements Runnable {
   final Audio151929 activity;
   final AudioItem item;

   TrackInfoFallback(final Audio151929 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.releaseMetadataRetriever();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoGenre = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoText();
      // Set before prepareTrackInfoDialog and showDialog, which run next.
      activity.trackInfoRequested = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
