/*
 * Resolves where Up navigation leads: getReachableParent walks the screen's parent class names in
 * order and keeps the first one the package manager knows as an activity of this app, and
 * isParentReachable reduces that to a yes or no. AndromoActivity starts the returned parent when
 * Up is pressed.
 */
package us.belberen.mexicomaps;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Finds the parent screen that an activity's Up navigation leads to.
 */
public class ActivityHelper {

    /**
     * Whether one of the activity's parent classes is an activity of this app.
     *
     * @param style the look the caller is drawn in; it does not change which parent is reachable.
     */
    public boolean isParentReachable(AndromoActivity activity, String style) {
        return getReachableParent(activity) != null;
    }

    /** The first class of getParentClassNamesArray() that the package manager resolves, or null. */
    static ComponentName getReachableParent(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app; try the next one.
            }
        }
        // Null also when the array is empty.
        return null;
    }
}
