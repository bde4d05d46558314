package com.E.L.I.lab.dev3939.andapps060;

    // Shows the track info dialog without metadata when the metadata could not be read
    final class Audio151916$18 implements Runnable {
        final Audio151916 this$0;
        final AudioItem item;

        Audio151916$18(Audio151916 audio, AudioItem audioItem) {
            this$0 = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first so the info dialog replaces it.
            this$0.removeDialog(3);
            this$0.resetTrackInfo();
            this$0.prepareTrackInfoDialog();
            this$0.infoTitle = item.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
            this$0.infoComment = "";
            this$0.infoDescription = item.description;
            this$0.updateTrackInfoViews();
            this$0.trackInfoReady = true;
            this$0.showDialog(2);
            // The analytics label tells this path apart from the successful metadata path.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
