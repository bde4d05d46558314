/*
 * Receives the result of a metadata lookup for one AudioItem and shows it in the Audio151916
 * activity's track info dialog. It removes the progress dialog and clears the pending lookup. It
 * takes title and description from the item and artist, album and genre from the metadata. It then
 * refreshes the views and shows the info dialog.
 */
package com.E.L.I.lab.dev3939.andapps060;

    // Shows the track info dialog once the track metadata has been read
    final class Audio151916MetadataCallback implements MetadataListener {
        final Audio151916 activity;
        final AudioItem item;

        Audio151916MetadataCallback(Audio151916 audio, AudioItem audioItem) {
            activity = audio;
            item = audioItem;
        }

        // Got the TrackMetadata; display it in the dialog
        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            activity.removeDialog(Audio151916.DIALOG_GETTING_TRACK_INFO);
            activity.resetTrackInfo();
            activity.infoTitle = item.title;
            // A null result still shows the dialog, with only the title and description filled.
            if (metadata != null) {
                activity.infoArtist = metadata.artist;
                activity.infoAlbum = metadata.album;
                activity.infoGenre = metadata.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.trackInfoReady = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(Audio151916.DIALOG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
