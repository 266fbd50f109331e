/*
 * Builds the start list from two parallel arrays: TITLES supplies the shown strings and MAPS the
 * screens, matched by index.
 */
package us.belberen.mexicomaps;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the maps by their titles and opens the one chosen.
 */
public class Dashboard extends ListActivity {

    /**
     * Must stay in the same order and length as TITLES, because a click's list position indexes
     * MAPS directly.
     */
    private static final Class<?>[] MAPS = {Map35260.class, Map35261.class, Map35262.class};
    private static final int[] TITLES = {
            R.string.Map35260_activity_title, R.string.Map35261_activity_title, R.string.Map35262_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Position 1, the second title, opens Map35261.
        startActivity(new Intent(this, MAPS[position]));
    }
}
