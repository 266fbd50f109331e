/*
 * Shows a map page bundled in the app's assets inside a WebView and passes it the device location
 * through a JavaScript bridge. When the page finishes loading, the activity checks location
 * permission or asks for it, then listens on the best enabled provider. The first fix after each
 * load is requested at coarse accuracy and stored without telling the page. Later requests from
 * the page ask for fine accuracy, compare the new fix with the stored one and call
 * refreshCurrentLocationMarker. The page reads the stored fix back through the bridge getters.
 * onLocationChanged removes the listener after acting on a fix, so each request yields one
 * reading.
 */
package us.belberen.mexicomaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;


/**
 * The activity registers itself as the LocationListener with LocationManager; only
 * onLocationChanged does any work, and the three provider callbacks are empty.
 */
public class Map35260 extends AndromoActivity implements LocationListener {

    /**
     * Stays -1 until onCreate fills it once with the theme id from AppConfig.
     */
    int variant = -1;
    private int lastIndex = -1;

    WebView webView = null;
    /**
     * Volatile because it is written on the main thread by listener and startup code, but read by
     * the bridge getters, which the WebView calls on its own background thread.
     */
    private volatile Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Every location path and bridge method returns early when this is false; nothing in this
     * class changes it after the field is initialised.
     */
    boolean locationEnabled = true;
    /**
     * True from each page load until the first fix arrives or the page asks for a refresh. It
     * selects coarse or fine accuracy and decides whether a fix is only stored or also reported to
     * the page.
     */
    boolean firstFixPending = true;
    /**
     * Lets onCreateOptionsMenu start the refresh animation when the menu is built after a load has
     * already begun.
     */
    boolean pageLoading = false;

    /**
     * Both permissions are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    static String[] permissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Map35260_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Map"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.map_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {

        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only the first onCreate on this instance sets the theme id; a value set before onCreate
        // is kept.
        if (variant == -1) variant = AppConfig.getThemeId(this);

        setToolbarTitle(R.string.Map35260_activity_title);

        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            // The page sees this object as window.andromomap. Its methods answer with false, 0.0
            // or nothing when location is disabled.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // Page start and finish events drive the refresh animation and start the permission
            // and location flow.
            webView.setWebViewClient(new MyWebViewClient());

            // Location work waits for onPageFinished, so no listener is registered before the page
            // can receive marker refreshes.
            webView.loadUrl("file:///android_asset/Map35260/map.html");
        }

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // After any configuration change, asks the page to close its open info window. The script
        // call is posted to the UI thread.
        if (webView != null) runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.loadUrl("javascript:closeActiveInfoWindow()");
            }
        });
    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Recorded so a menu created mid-load can still show the animation.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Reset on every load, including reloads from the refresh item, so each page starts
            // again with a silent coarse first fix.
            firstFixPending = true;
            pageLoading = false;

            if (locationEnabled) {
                // Location updates start only when both fine and coarse permissions are granted;
                // missing either one leads to the request path.
                if ((ContextCompat.checkSelfPermission(Map35260.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                   (ContextCompat.checkSelfPermission(Map35260.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    startLocationUpdates();
                } else {
                    // The rationale dialog appears only when the system reports an earlier denial
                    // that did not choose never ask again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35260.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map35260.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int buttonIndex) {
                                switch (buttonIndex) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer arrives in onRequestPermissionsResult under
                                        // code 1.
                                        ActivityCompat.requestPermissions(Map35260.this, permissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The Cancel button dismisses the dialog rather than
                                        // cancelling it, so this branch and the cancel listener
                                        // together cover every way out. Both tell the page to hide
                                        // its my-location element.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Map35260.this);
                        builder.setMessage(text).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
                    } else {
                        // With no rationale due, the system prompt is shown directly. If the user
                        // chose never ask again, the request is denied at once and the denial path
                        // in onRequestPermissionsResult hides the marker.
                        ActivityCompat.requestPermissions(Map35260.this, permissions, 1);
                    }
                }
            }

            // Collapsing the refresh item's action view ends the loading state shown by
            // startRefreshAnimation.
            if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * Null until the options menu is inflated; both animation helpers check for null.
     */
    MenuItem refreshMenuItem;

    protected final void startRefreshAnimation() {

        // Expanding the refresh item's action view marks loading; onPageFinished collapses it
        // again.
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the loading state is
        // applied late here.
        if (pageLoading) startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // A reload fires onPageStarted and onPageFinished again, which repeats the
                // animation and the first-fix flow.
                webView.reload();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Calls WebView.onPause by name, then removes the location listener so nothing stays
        // registered while paused. onResume does not restart updates; they resume on the next page
        // load or on a page refresh request.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    // Calls a no-argument WebView method by name through reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {

        // The layout may lack the map view, in which case onCreate left this null.
        if (webView == null) return;
        try {
            Method method = WebView.class.getMethod(methodName);
            if (method != null) method.invoke(webView);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        }
    }

    private void stopLocationUpdates() {

        // With location disabled nothing was ever registered. locationManager stays null until
        // startLocationUpdates first runs.
        if (!locationEnabled) return;
        // removeUpdates(this) drops every registration of this listener, whichever provider it was
        // made on.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                boolean permissionGranted = false;
                // An empty result array, as for an interrupted request, counts as denied.
                // Otherwise every entry must be granted: if fine is granted and coarse denied, the
                // result is false and the page hides its marker.
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int grantResult : grantResults) if (grantResult != PackageManager.PERMISSION_GRANTED) permissionGranted = false;
                }
                if (permissionGranted) {
                    // The accuracy used depends on firstFixPending at this moment: coarse after a
                    // page load, fine after a page refresh request.
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final void startLocationUpdates() {

        if (!locationEnabled) return;

        // The manager is fetched on each call and kept, so stopLocationUpdates can remove the
        // listener later.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {

            // A coarse fix is enough for the first location after a page load.
            Criteria criteria = new Criteria();
            if (firstFixPending) criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            else criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // The true flag limits the choice to enabled providers. With none enabled the result
            // is null, nothing is registered and the page receives no callback.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                // A zero minimum time and distance asks for every update; onLocationChanged
                // unregisters after acting on one.
                locationManager.requestLocationUpdates(provider, 0, 0.0f, this);
                // A provider with no cached fix leaves lastLocation as it is.
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                // A cached fix is stored without notifying the page, but isLocationAvailable and
                // the getters return it at once.
                if (lastKnown != null) lastLocation = lastKnown;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        if (!locationEnabled) return;
        if (location != null) {
            // The first fix after a page load is only stored and updates stop. Clearing the flag
            // makes the next startLocationUpdates call ask for fine accuracy and report its fix to
            // the page.
            if (firstFixPending) {
                lastLocation = location;
                stopLocationUpdates();
                firstFixPending = false;
            } else {
                if (webView != null) {
                    // With no earlier fix, the new one is stored and the page is told to redraw
                    // the marker.
                    if (lastLocation == null) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                        // Accuracy is a radius in metres, so smaller is better, and the int cast
                        // truncates toward zero. For example, 12.5 against 13.0 gives -0.5, which
                        // becomes 0, so the old fix is kept. 12.0 against 13.5 gives -1.5, which
                        // becomes -1, so the new fix replaces it. A new fix must be at least one
                        // metre tighter to win.
                        if (((int) (location.getAccuracy() - lastLocation.getAccuracy())) < 0) {
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            // The worse or equal fix is dropped; false tells the page that the
                            // stored location did not change.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // If either fix lacks an accuracy value they cannot be compared, so the
                        // newer one is taken.
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }
                    // One fix per request: the listener is removed whether or not the new fix was
                    // kept.
                    stopLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Bridge methods run on the WebView's background thread, not the UI thread. Methods that touch
     * permissions or the listener therefore post their work with runOnUiThread.
     */
    public class JavaScriptInterface {

        @android.webkit.JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {

            if (!locationEnabled) return false;

            PackageManager packageManager = getPackageManager();
            // Java's double to string rules build the URI, so 19.4326 and -99.1332 give
            // google.navigation:q=19.4326,-99.1332. Magnitudes below 0.001 print in exponent form,
            // such as 1.0E-4.
            Intent searchIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=" + latitude + "," + longitude));
            List<ResolveInfo> activities = packageManager.queryIntentActivities(searchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
            // what startActivity can resolve for this intent.
            return (activities.size() > 0);
        }

        @android.webkit.JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {

            if (!locationEnabled) return;

            Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=" + latitude + "," + longitude));
            // If no app handles the URI, startActivity throws ActivityNotFoundException.
            // isNavigationAppAvailable lets the page check for this first.
            startActivity(navigationIntent);
        }

        @android.webkit.JavascriptInterface
        public void refreshCurrentLocation() {

            if (!locationEnabled) return;

            // The request may show a dialog and registers the listener, so it runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the request so the next fix is asked for at fine accuracy and
                    // goes through the comparison that reports to the page.
                    firstFixPending = false;
                    // locationEnabled is checked again here because the posted task runs later
                    // than the check at the top of the method.
                    if (locationEnabled) {
                        if ((ContextCompat.checkSelfPermission(Map35260.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                                (ContextCompat.checkSelfPermission(Map35260.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            startLocationUpdates();
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35260.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(Map35260.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                String text = getString(R.string.location_permission_request);
                                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int buttonIndex) {
                                        switch (buttonIndex) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map35260.this, permissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        webView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };
                                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(Map35260.this);
                                builder.setMessage(text).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
                            } else {
                                ActivityCompat.requestPermissions(Map35260.this, permissions, 1);
                            }
                        }
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void stopLocationRequest() {

            if (!locationEnabled) return;

            // Posted like refreshCurrentLocation, so the two run in the order the page called them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been removed already after a fix; a second removal
                    // does no harm.
                    stopLocationUpdates();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public boolean isLocationAvailable() {

            if (!locationEnabled) return false;

            // Also true when the only fix is a cached last-known location picked up in
            // startLocationUpdates.
            return (lastLocation != null);
        }

        @android.webkit.JavascriptInterface
        public double getLatitude() {

            if (!locationEnabled) return 0.0;

            // Returns 0.0 when there is no fix; isLocationAvailable tells that case apart from a
            // real zero latitude.
            if (lastLocation != null) return lastLocation.getLatitude();
            else return 0.0;
        }

        @android.webkit.JavascriptInterface
        public double getLongitude() {

            if (!locationEnabled) return 0.0;

            // Same rule as getLatitude: 0.0 means no fix unless isLocationAvailable says
            // otherwise.
            if (lastLocation != null) return lastLocation.getLongitude();
            else return 0.0;
        }
    }
}
