/*
 * Runs the setup the app's screens share: onCreate colours the status bar, lets the subclass set
 * its layout, then installs the toolbar and then the Up arrow; onStart logs the screen; Up either
 * returns to the screen below or starts the first reachable parent.
 */
package us.belberen.mexicomaps;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays out the screen, sets up the toolbar and Up navigation,
 * and reports each shown screen.
 */
public abstract class AndromoActivity extends Activity {

    private static final String TAG = "AndromoActivity";

    /** Fully-qualified class names of the activities that Up may lead to, first choice first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether this screen colours its window: the status bar takes the theme's dark primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Whether the layout's Toolbar serves as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up just closes this screen, returning to the one below it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedValue windowColor = new TypedValue();
        // The colour is applied only if the theme defines colorPrimaryDark; otherwise
        // resolveAttribute returns false and the status bar keeps its default.
        if (getHandleCustomWindowColor() && getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, windowColor, true)) getWindow().setStatusBarColor(windowColor.data);
        setContentView();
        // Must follow setContentView(), since the toolbar is looked up in the layout just set.
        if (isToolbarEnabled()) setActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getActionBar();
        // Read after setActionBar so the toolbar-backed bar is the one configured; it is null
        // under a theme without an action bar.
        if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The plain stand-in for an analytics service: each shown screen goes to the log.
        Log.i(TAG, "Screen shown: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        if (!isDetailActivity()) {
            ComponentName parent = ActivityHelper.getReachableParent(this);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent on the back stack forward and
            // closes the screens above it instead of stacking a new copy; with no reachable parent
            // nothing is started.
            if (parent != null) startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Up always finishes this screen, also when no parent could be started.
        finish();
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the ad service is ready; a screen with an ad layout loads its ad here. */
    public void onDelayedAdLoad() {
    }
}
