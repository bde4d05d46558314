/*
 * Shows the track-info dialog for one AudioItem when its track info could not be read, filling
 * only title and description from the item, clearing every other field and logging the error case
 * to analytics.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoErrorTask implements Runnable {

    private final Audio151920 outer;
    private final AudioItem item;

    TrackInfoErrorTask(final Audio151920 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {

        outer.removeDialog(Audio151920.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        // Unlike TrackInfoCallback, the dialog is prepared here before the fields are set.
        outer.prepareTrackInfoDialog();

        outer.trackTitle = item.title;

        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";

        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio151920.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
