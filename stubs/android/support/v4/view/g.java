// Stand-in for the support library's MenuItemCompat under the short name that some callers use.
package android.support.v4.view;

public class g extends MenuItemCompat {
}
