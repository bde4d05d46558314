package com.E.L.I.lab.dev3939.andapps060;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the audio screens. It sets the screen's content view and its toolbar, gives the toolbar's
 * colours to the screen, takes "up" to the parent that getParentClassNamesArray() names, logs the
 * screen to analytics and asks the screen to load its ad once it is shown.
 * <p> </p>
 * It extends the framework Activity, so it hands the retained object through
 * onRetainNonConfigurationInstance() itself.
 */
public abstract class AndromoActivity extends Activity {

    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the status bar with the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens "up" leads to; the first one declared in this package is used. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes back to where it came from instead of to its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's content view; it must hold a Toolbar with id toolbar when the toolbar is enabled. */
    protected abstract void setContentView();

    /** Gets the toolbar colour, and the toolbar text colour or -1 to take it from the theme. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /** Called a moment after the screen is created, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }

        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        }

        if (savedInstanceState == null) {
            Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Called by the screen once it has inflated its items into the menu; show tells whether to show it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether a screen has a parent to go up to: one of the classes its
     * getParentClassNamesArray() names is an activity of this package other than itself.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** The style names the up button; "material" is the toolbar's arrow, the only one there is. */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(activity.getPackageName(), name);
                try {
                    packageManager.getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this package: try the next one
                }
            }
            return null;
        }
    }
}
