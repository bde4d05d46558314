/*
 * Fills an Audio151916 activity's track info fields from an AudioItem alone, then swaps the
 * progress dialog for the track info dialog. Run it where dialogs may be shown, because run
 * removes one dialog and shows another.
 */
package com.E.L.I.lab.dev3939.andapps060;

    // Shows the track info dialog without metadata when the metadata could not be read
    final class Audio151916FallbackRunnable implements Runnable {
        final Audio151916 activity;
        final AudioItem item;

        Audio151916FallbackRunnable(Audio151916 audio, AudioItem audioItem) {
            activity = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(Audio151916.DIALOG_GETTING_TRACK_INFO);
            activity.resetTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.infoTitle = item.title;
            // Artist, album, genre and comment are set empty so nothing from an earlier track
            // stays in the dialog.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.trackInfoReady = true;
            activity.showDialog(Audio151916.DIALOG_TRACK_INFO);
            // The analytics label marks this as the failure path.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
