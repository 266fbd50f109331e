// Stand-in for the support library's MenuItemCompat: expandActionView(item) shows the item's action
// view (the refresh indicator), collapseActionView(item) hides it again, handed on to the Android
// framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
