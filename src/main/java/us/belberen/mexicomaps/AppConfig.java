/*
 * Reads the application's theme id from ApplicationInfo; it is 0 when the manifest names none.
 */
package us.belberen.mexicomaps;

import android.content.Context;

/**
 * The app's configuration as the manifest gives it.
 */
public class AppConfig {

    /** The theme resource id that the manifest gives the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
