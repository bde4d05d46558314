package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;

/**
 * The application's name, as the share text shows it.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label. */
    static int getDefaultNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name under the given string resource, or the application's label when there is none. */
    static String getAppName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
