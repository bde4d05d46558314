package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoResultListener implements StreamMetadataReader.MetadataListener {
    final Audio151930 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio151930 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata streamMeta) {
        Audio151930.access$3300(this.audio, this.item, streamMeta);
    }

    @Override
    public final void onError(String badHtml, int errorStatus) {
        // Only error statuses -3 and -1 keep the returned HTML on the activity; other errors are
        // dropped.
        if (errorStatus == -3 || errorStatus == -1) {
            this.audio.lastBadHtml = badHtml;
        }
    }
}
