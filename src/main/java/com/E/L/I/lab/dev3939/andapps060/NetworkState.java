package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Connectivity and storage gates for the download cache. The callers pass no Context, so the
 * application context is taken from the running process.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * The application of the running process, or null before it exists.
     */
    static Context getApplicationContext() {
        try {
            // Reflective call to a framework method outside the public SDK; any failure ends as
            // null instead of an exception.
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                    .invoke(null);
            return (Context) application;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        Context context = getApplicationContext();
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // No active network counts as not connected.
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        // Without a context the answer is false, so downloads wait.
        return false;
    }

    /**
     * Cached files are used only while the app's private storage, where the cache lives, is there.
     */
    public static boolean isCachingAllowed() {
        Context context = getApplicationContext();
        if (context != null) {
            File dir = context.getFilesDir();
            // A missing files folder, or one that is not a directory, turns caching off.
            return dir != null && dir.isDirectory();
        }
        return false;
    }

    /**
     * Queued downloads are resumed only with a connection.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
