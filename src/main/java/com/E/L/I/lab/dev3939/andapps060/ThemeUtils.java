package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme of a context.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // With the default of 0, a theme colour of transparent black cannot be told apart from
        // none.
        int color = a.getColor(0, 0);
        // The TypedArray must be recycled, and only after the colour has been read.
        a.recycle();
        return color;
    }

    /** The resource the theme gives the attribute, or 0 when it gives none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId names the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context with the given theme laid over the context's own. */
    static Context createTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour at half its opacity. */
    static int getInactiveColor(Context context, int activeColor) {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        // The fallback halves the alpha of the active colour; for example, alpha 255 becomes 127.
        if (color == 0 || color == activeColor) {
            color = Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
                    Color.green(activeColor), Color.blue(activeColor));
        }
        return color;
    }
}
