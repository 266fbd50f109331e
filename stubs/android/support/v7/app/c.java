// Stand-in for the support library's AlertDialog under the short name that some callers use; its
// builder is c.a.
package android.support.v7.app;

import android.content.Context;

public class c extends AlertDialog {

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }
    }
}
