/*
 * Shows a plain list of five screen titles and starts the screen at the tapped position.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by their titles and opens the one tapped.
 */
public class Activity000 extends ListActivity {

    /**
     * SCREENS and TITLES are matched by index and must keep the same order and length; a tap at
     * position 2 opens Audio360952 under its title.
     */
    static final Class<?>[] SCREENS = {
        Audio360945.class, Audio360946.class, Audio360952.class, Audio360956.class, Audio360963.class
    };
    static final int[] TITLES = {
        R.string.Audio360945_activity_title, R.string.Audio360946_activity_title, R.string.Audio360952_activity_title,
        R.string.Audio360956_activity_title, R.string.Audio360963_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // Titles are resolved when the screen is created, in the locale of that moment.
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
