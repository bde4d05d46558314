/*
 * Metadata callback that closes dialog 3, releases the retriever and fills the activity's
 * track-info fields, taking title and description from the AudioItem and artist, album and genre
 * from the retrieved metadata. It then refreshes the text, prepares dialog 2 and shows it.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoMetadataCallback implements MetadataCallback {
   final Audio151929 activity;
   final AudioItem item;

   TrackInfoMetadataCallback(final Audio151929 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataRetrieved(final TrackMetadata metadata) {
      activity.removeDialog(3);
      activity.releaseMetadataRetriever();
      activity.trackInfoTitle = item.title;
      // Null metadata leaves artist, album and genre blank instead of null; the year is blank in
      // both cases.
      if (!(metadata == null)) {
         activity.trackInfoArtist = metadata.artist;
         activity.trackInfoAlbum = metadata.album;
         activity.trackInfoGenre = metadata.genre;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoGenre = "";
      }
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoText();
      activity.trackInfoRequested = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
