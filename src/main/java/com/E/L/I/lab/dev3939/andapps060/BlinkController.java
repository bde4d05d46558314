/*
 * A Runnable that reposts itself on a main-looper Handler acts as the repeating timer, so start()
 * and stop() only add or remove that one callback.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start() and stop().
 */
final class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        // Removing any pending tick first keeps a single chain running: calling start() twice does
        // not double the rate, and the first toggle still waits a full interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
