/*
 * Asks the PackageManager for this package's declared activities, sorts them by class name and
 * shows each one except this activity as a list row titled by its label. The same loop fills
 * sections and the row titles, so a tapped row's position picks the matching activity, which is
 * then started directly.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The program's start: lists the audio sections the manifest declares, by their titles, and starts
 * the one tapped.
 */
public class LauncherActivity extends ListActivity {

    /**
     * Kept in the same order as the list rows, so onListItemClick can index it by row position.
     */
    private final List<ActivityInfo> sections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // Sorting by class name, not by label, so the row order follows class names rather
            // than the titles shown.
            Arrays.sort(activities, new Comparator<ActivityInfo>() {
                @Override
                public int compare(ActivityInfo a, ActivityInfo b) {
                    return a.name.compareTo(b.name);
                }
            });
            for (ActivityInfo activity : activities) {
                // Leaves this activity out, so it cannot list and start itself.
                if (!activity.name.equals(getClass().getName())) {
                    sections.add(activity);
                    titles.add(activity.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there
        }
        // If the lookup threw, titles is empty and the list shows no rows.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ActivityInfo section = sections.get(position);
        // Names the component from the stored package and class, so the section starts without any
        // intent filter.
        startActivity(new Intent().setComponent(new ComponentName(section.packageName, section.name)));
    }
}
