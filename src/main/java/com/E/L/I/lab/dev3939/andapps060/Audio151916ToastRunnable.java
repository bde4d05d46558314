package com.E.L.I.lab.dev3939.andapps060;

import android.widget.Toast;

    // Tells the user that the track info could not be read
    final class Audio151916ToastRunnable implements Runnable {
        final Audio151916 activity;

        /**
         * Only the activity is kept; no item is needed, as this path shows a fixed message.
         */
        Audio151916ToastRunnable(Audio151916 audio) {
            activity = audio;
        }

        // Display a Toast
        @Override
        public final void run() {
            // Dialog 3 is removed so it does not stay on screen alongside the toast.
            activity.removeDialog(Audio151916.DIALOG_GETTING_TRACK_INFO);
            // The value 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
