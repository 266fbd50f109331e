// Stand-in for an ad service: it gets ready asynchronously, by a post to the main looper, and then
// hands out a banner that is a plain coloured bar with the word "Ad". No ads are fetched or shown.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerAds {

    // The application the service got ready in; one per running app.
    private static Context readyIn;

    public static boolean isReady(Context context) {
        return readyIn == context.getApplicationContext();
    }

    public static void prepare(final Context context, final Runnable onReady) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                readyIn = context.getApplicationContext();
                onReady.run();
            }
        });
    }

    public static View createBanner(Context context) {
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0, 96, 160));
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return banner;
    }
}
