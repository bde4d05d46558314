/*
 * Passes stream metadata for one AudioItem to the activity and stores the error message the reader
 * reports.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackStreamMetadataListener implements StreamMetadataReader.MetadataListener {
   final Audio151929 activity;
   final AudioItem item;

   TrackStreamMetadataListener(final Audio151929 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(final StreamMetadata metadata) {
      activity.showStreamMetadata(item, metadata);
   }

   @Override
   public final void onError(final String message, final int code) {
      // Only codes -3 and -1 store their message; other codes are dropped and any earlier message
      // stays.
      if (code != -3 && code != -1) return;
      activity.metadataErrorMessage = message;
   }
}
