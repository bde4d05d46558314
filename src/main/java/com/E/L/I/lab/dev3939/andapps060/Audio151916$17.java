package com.E.L.I.lab.dev3939.andapps060;

    // Shows the track info dialog once the track metadata has been read
    final class Audio151916$17 implements MetadataListener {
        final Audio151916 this$0;
        final AudioItem item;

        Audio151916$17(Audio151916 audio, AudioItem audioItem) {
            this$0 = audio;
            item = audioItem;
        }

        // Got the TrackMetadata; display it in the dialog
        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown with the collected fields.
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            this$0.infoTitle = item.title;
            if (metadata != null) {
                this$0.infoArtist = metadata.artist;
                this$0.infoAlbum = metadata.album;
                this$0.infoGenre = metadata.genre;
            } else {
                // A null metadata result still shows the dialog, with empty artist, album and
                // genre fields.
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoGenre = "";
            }
            this$0.infoComment = "";
            this$0.infoDescription = item.description;
            this$0.updateTrackInfoViews();
            // trackInfoReady is set before showDialog, so the dialog finds its fields ready to
            // read.
            this$0.trackInfoReady = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
