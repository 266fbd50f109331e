/*
 * Fills a screen's ad layout with one banner, waiting for the ad service's ready callback when
 * needed, so a screen calls loadAd at start and again from onDelayedAdLoad.
 */
package us.belberen.mexicomaps;

import android.widget.LinearLayout;

import ads.BannerAds;

/**
 * Puts a banner ad into a screen's ad layout.
 */
public class AdLoader {

    /**
     * Shows one banner in the layout once the ad service is ready. Until then it asks the service
     * to get ready and calls the activity's onDelayedAdLoad() when it is, which loads the ad again.
     */
    public static void loadAd(final AndromoActivity activity, LinearLayout layout) {
        if (layout == null) return;
        if (BannerAds.isReady(activity)) {
            // Clearing first keeps a second load from stacking banners.
            layout.removeAllViews();
            layout.addView(BannerAds.createBanner(activity));
        } else {
            BannerAds.prepare(activity, new Runnable() {
                @Override
                public void run() {
                    activity.onDelayedAdLoad();
                }
            });
        }
    }
}
