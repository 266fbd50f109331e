/*
 * Starts whatever activity the manifest names as launcher, checks its list against the string
 * resources, then clicks one row and builds the map screen from the recorded intent to check its
 * title.
 */
package us.belberen.mexicomaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher lists the three maps and opens the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void launcherListsMapsAndOpensChosenOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reading the launch intent from the package manager checks the manifest's launcher entry
        // instead of assuming Dashboard.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through creation to a resumed, visible state, so its list is
        // populated.
        Activity dashboard = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = dashboard.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.Map35261_activity_title), list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        // Robolectric records the intent instead of launching it, so the map is built from it by
        // hand below.
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(new ComponentName(app, Map35261.class), opened.getComponent());
        Activity map = Robolectric.buildActivity(Map35261.class, opened).setup().get();
        assertEquals(app.getString(R.string.Map35261_activity_title), map.getTitle().toString());
    }
}
