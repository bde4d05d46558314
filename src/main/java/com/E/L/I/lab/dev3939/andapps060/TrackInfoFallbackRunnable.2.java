/*
 * Shows track info built from the audio item alone. It clears dialog 3, stops the metadata service
 * and loading animation, then shows dialog 2 and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoFallbackRunnable implements Runnable {

   final Audio151923 owner;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audio151923 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopMetadataService();
      this.owner.stopLoadingOwlDropsAnimation();
      this.owner.trackInfoTitle = this.item.title;
      // The other fields are blanked so values left on the owner from an earlier track do not
      // remain.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.setTrackInfoDialogIllustrationMain();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.sendEvent("Audio"
      , "Show Track Info", "Error (AssetFileDescriptor)");
   }

}
