package com.E.L.I.lab.dev3939.andapps060;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it logs each request and shows no ad, so the ad area stays empty.
 */
final class AdHelper {

    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        Log.i(TAG, "content ad requested by " + activity.getClass().getSimpleName() + " (none shown)");
        if (container != null) {
            container.removeAllViews();
        }
    }

    static void reset() {
        Log.i(TAG, "ads reset");
    }
}
