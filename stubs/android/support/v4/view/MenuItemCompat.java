// Stand-in for the support library's MenuItemCompat: b(item) shows the item's action view (the
// refresh indicator), a(item) hides it again, handed on to the Android framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
