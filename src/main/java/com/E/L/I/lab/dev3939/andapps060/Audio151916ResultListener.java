package com.E.L.I.lab.dev3939.andapps060;

    // Listener for the metadata lookup of a track
    final class Audio151916ResultListener implements RemoteTrackInfoTask.ResultListener {
        final Audio151916 activity;
        final AudioItem item;

        Audio151916ResultListener(Audio151916 audio, AudioItem audioItem) {
            activity = audio;
            item = audioItem;
        }

        // Pass the loaded StreamMetadata for this track on to the activity
        @Override
        public final void onMetadataResult(StreamMetadata metadata) {
            // The stored item goes with the metadata, so the activity knows which track the result
            // belongs to.
            activity.showTrackInfo(item, metadata);
        }

        // Remember the file name when its status is an error
        @Override
        public final void onPathResult(String filename, int error) {
            // Only codes -3 and -1 record the file name; every other code is ignored.
            switch (error) {
                case RemoteTrackInfoTask.LOAD_PROBLEM:
                case RemoteTrackInfoTask.NOT_FOUND:
                    // Later errors overwrite errorFileName, so it holds the name from the most
                    // recent LOAD_PROBLEM or NOT_FOUND result.
                    activity.errorFileName = filename;
                    return;
                default:
                    return;
            }
        }
    }
