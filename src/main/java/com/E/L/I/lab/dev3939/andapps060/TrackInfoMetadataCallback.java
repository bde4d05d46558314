/*
 * Receives track metadata and fills the owner's track info fields from it and from the audio item.
 * It closes dialog 3 and stops the metadata service first, then stops the loading animation, shows
 * dialog 2 and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoMetadataCallback implements MetadataCallback {

   final Audio151923 owner;
   final AudioItem item;

   TrackInfoMetadataCallback(Audio151923 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Fills in and shows the track info dialog.
    * 
    * @param metadata the TrackMetadata, may be null.
    */
   @Override
   public final void onTrackMetadata(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.stopMetadataService();
      this.owner.trackInfoTitle = this.item.title;
      // With null metadata, artist, album and year are set to empty strings, so values from an
      // earlier track are not kept.
      if (metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      }
      else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.setTrackInfoDialogIllustrationMain();
      this.owner.showingTrackInfo = true;
      this.owner.stopLoadingOwlDropsAnimation();
      this.owner.showDialog(2);
      Analytics.sendEvent("Audio"
      , "Show Track Info", "MediaMetadata");
   }

}
