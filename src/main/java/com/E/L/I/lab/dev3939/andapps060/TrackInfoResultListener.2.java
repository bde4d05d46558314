package com.E.L.I.lab.dev3939.andapps060;

/**
 * Forwards stream metadata results to the owning screen for one audio item.
 */
final class TrackInfoResultListener implements StreamMetadataFetcher.MetadataListener {

   final Audio151923 owner;
   final AudioItem item;

   TrackInfoResultListener(Audio151923 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Shows the track info for the received metadata.
    * 
    * @param metadata the StreamMetadata.
    */
   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   /**
    * Keeps the response message when no valid metadata could be obtained.
    * 
    * @param responseCode the response code.
    */
   @Override
   public final void onError(String responseMessage, int responseCode) {
      // Stores the response message for codes -1 and -3 only; every other error code is ignored.
      if (responseCode == -3
      || responseCode == -1) {
         this.owner.lastBadHtml = responseMessage;
      }
   }

}
