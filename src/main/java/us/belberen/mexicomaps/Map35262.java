/*
 * Shows a bundled HTML map page in a WebView and gives it the device location through a JavaScript
 * bridge named "andromomap". Each finished page load sets awaitingFirstFix, checks or requests the
 * location permissions, then asks the best enabled provider for updates. The first fix after a
 * load is only stored; later fixes the page asks for are compared by accuracy, and the page is
 * told through refreshCurrentLocationMarker whether the stored fix changed. currentLocation and
 * the flags are shared between the UI thread and the bridge methods, which WebView calls on its
 * own background thread. Updates are removed after each handled fix and in onPause, and a denied
 * or dismissed permission request calls hideMyLocation on the page.
 */
package us.belberen.mexicomaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35262 extends AndromoActivity implements LocationListener {

    /**
     * Array containing the permissions necessary for detecting current location.
     */
    static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, 
                                           android.Manifest.permission.ACCESS_COARSE_LOCATION};
    
    /**
     * Static, so one helper is shared by every instance; here it only answers isParentReachable.
     */
    private static ActivityHelper helper = new ActivityHelper();
    
    /**
     * -1 means not yet resolved; onCreate fills it from AppConfig only while it still holds -1.
     */
    int themeId = -1;
    private int savedIndex = -1;
    WebView mapView = null;
    /**
     * Volatile because the bridge getters read it on WebView's background thread while location
     * callbacks on the UI thread replace it.
     */
    private volatile Location currentLocation = null;
    private LocationManager locationManager = null;
    /**
     * Every location and navigation path checks this flag first; when false the bridge answers 0.0
     * or false and no updates are ever requested.
     */
    boolean locationEnabled = true;
    /**
     * True selects coarse accuracy in startLocationUpdates and makes onLocationChanged store the
     * next fix without redrawing the marker.
     */
    boolean awaitingFirstFix = true;
    /**
     * Null until onCreateOptionsMenu runs, so each expand or collapse checks it first.
     */
    MenuItem refreshItem;
    /**
     * Remembers a load in progress so a menu created after onPageStarted can still show the
     * indicator.
     */
    boolean pageLoading = false;
    
    /**
     * Methods marked as JavascriptInterface are callable from the page as andromomap.<name>; they
     * run off the UI thread, which is why the two that touch the location manager post their work.
     */
    public class JavaScriptInterface {

        @android.webkit.JavascriptInterface
        public double getLatitude() {
            // With no fix this returns 0.0, which is also a real coordinate, so
            // isLocationAvailable is what tells the two cases apart.
            if (locationEnabled && currentLocation != null) {
                return currentLocation.getLatitude();
            } else {
                return 0.0;
            }
        }

        /**
         * Same rule as getLatitude: 0.0 when disabled or when no fix has been stored.
         */
        @android.webkit.JavascriptInterface
        public double getLongitude() {
            if (locationEnabled && currentLocation != null) {
                return currentLocation.getLongitude();
            } else {
                return 0.0;
            }
        }

        @android.webkit.JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // The request may show a dialog and registers the listener, so it runs on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing awaitingFirstFix first sends the next fix through the comparison
                        // path in onLocationChanged, which updates the marker.
                        awaitingFirstFix = false;
                        checkPermissionsAndStartLocationUpdates();
                    }
                });
            }
        }

        @android.webkit.JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // Only removes updates that were registered through locationManager. If no request
                // was ever started, it does nothing. It is posted like refreshCurrentLocation, so the
                // two run in the order the page called them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLocationUpdates();
                    }
                });
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isLocationAvailable() {
            // Turns true as soon as any fix is stored, whether from getLastKnownLocation or from
            // an update.
            return ((locationEnabled) && (currentLocation != null));
        }

        @android.webkit.JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // Coordinates are formatted with Java's double-to-string, so 19.43 and -99.13 give
                // "google.navigation:q=19.43,-99.13".
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        
                // look for Google Maps app if it exists
                if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Builds the same intent as isNavigationAppAvailable, so the page can test for a
                // handler with that method before calling this one.
                startActivity(intent);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35262_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme id set before onCreate is kept; only the -1 marker triggers the lookup.
        if (themeId == -1) {
            themeId = AppConfig.getThemeId(this);
        }

        setToolbarTitle(R.string.Map35262_activity_title);
        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            // The bridge and the map page's own script both depend on JavaScript being enabled.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // expose location and navigation helpers to the map page
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // show a Refresh progress indicator when page loads
            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Set before the indicator is shown so that a menu built later in
                    // onCreateOptionsMenu can still expand it.
                    pageLoading = true;
                    showRefreshIndicator();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every page load, including a reload from the Refresh item, resets
                    // awaitingFirstFix and starts a new location request.
                    awaitingFirstFix = true;
                    pageLoading = false;
                    checkPermissionsAndStartLocationUpdates();
                    // Collapsing the action view ends the progress indicator that
                    // showRefreshIndicator expanded in onPageStarted.
                    if (refreshItem != null) {
                        MenuItemCompat.collapseActionView(refreshItem);
                    }
                }
            });

            // load the map page
            mapView.loadUrl("file:///android_asset/Map35262/map.html");
        }

        // load the ad, if available
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad is loaded whether or not the WebView was found; onDelayedAdLoad repeats the same
        // call.
        AdLoader.loadAd(this, adLayout);
    }
    
    /**
     * Called when configuration changes. Make sure information window markers are cancelled.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mapView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A javascript: URL evaluates the page's closeActiveInfoWindow function in the
                    // currently loaded map page.
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }
    
    /**
     * Shows a Refresh progress indicator on the screen.
     */
    protected void showRefreshIndicator() {
        if (refreshItem != null) {
            // The expanded action view of the refresh item is the progress indicator;
            // onPageFinished collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        // Kept so the WebViewClient callbacks can expand and collapse the indicator after the menu
        // exists.
        refreshItem = menu.findItem(R.id.refresh);

        // show Refresh indicator if page is loading
        if (pageLoading) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handle item selection
            case R.id.refresh:
                // The reload fires onPageStarted and onPageFinished again, so it also resets
                // awaitingFirstFix and starts a new location request.
                mapView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through its public no-argument onPause, looked up by name.
        invokeWebViewMethod("onPause");
        // onResume does not restart updates; the next page load or a refreshCurrentLocation call
        // from the page does.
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
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * getMethod finds only public methods with no parameters; when the lookup or the call throws,
     * the exception is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (mapView != null) {
            Method method = null;
            try {
                method = WebView.class.getMethod(methodName);
            } catch (NoSuchMethodException e) {
            }

            if (method != null) {
                try {
                    method.invoke(mapView);
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
    }
    
    /**
     * Stops location updates if location is enabled.
     */
    private void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates has run, so before any request
        // this does nothing; otherwise it removes every request registered with this listener.
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Called by the operating system after the current activity requests its permissions via ActivityCompat.requestPermissions(...) and
     * the permission dialog is dismissed by the operating system.
     * 
     * @param requestCode a request code to identify the request
     * @param permissions an array containing the permissions that were requested
     * @param grantResults an array of grants/denials of the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Matches the request code 1 passed to both requestPermissions calls in
            // checkPermissionsAndStartLocationUpdates.
            case 1: {
                boolean permission_granted = false;

                // An empty grantResults array, as when the request is interrupted, leaves
                // permission_granted false and is treated as a denial.
                if (grantResults.length > 0) {
                    permission_granted = true;

                     // check all permissions granted
                     for (int grantResult : grantResults) {
                         if (grantResult != PackageManager.PERMISSION_GRANTED) {
                             permission_granted = false;
                             break;
                         }
                     }
                }

                if (permission_granted) {
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On denial the page hides its own-location marker.
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Starts location updates when the location permissions are granted, otherwise requests them,
     * showing an explanation first if one should be shown.
     */
    void checkPermissionsAndStartLocationUpdates() {
        if (locationEnabled) {
            // Updates start directly only when both fine and coarse location are already granted;
            // a missing one leads to a request for both.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                // When either permission needs a rationale, an explanation dialog comes first: OK
                // requests the permissions, while Cancel or dismissal hides the location marker.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 sends the result back into case 1 of
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Map35262.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button, for example with Back, is handled
                    // like Cancel.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mapView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    };
                    new AlertDialog.Builder(this).setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(this, locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Starts location updates from the best available provider.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            // Reassigned on each call, so stopLocationUpdates always removes updates through the
            // latest manager.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria locationCriteria = new Criteria();
                // A page load wants a quick coarse fix; a refresh from the page clears the flag
                // first and so asks for fine accuracy.
                if (awaitingFirstFix) {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly true, only enabled providers qualify; null means none is
                // enabled, and then nothing is requested and currentLocation is left as it was.
                String provider = locationManager.getBestProvider(locationCriteria, true);
                if (provider != null) {
                    // A minimum time and distance of 0 ask for every update; onLocationChanged
                    // removes the listener after the first fix it handles.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // getLastKnownLocation may return null; the earlier fix is then kept.
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    if (lastKnownLocation != null) {
                        currentLocation = lastKnownLocation;
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes and a disabled location feature are ignored, and updates keep running until a
        // usable fix arrives.
        if (!locationEnabled || location == null) {
            return;
        }
        // When awaitingFirstFix is set (after every page load), the first fix is stored without
        // touching the marker, updates stop and the flag is cleared. The page can then read the
        // fix through the JavaScript interface.
        if (awaitingFirstFix) {
            currentLocation = location;
            stopLocationUpdates();
            awaitingFirstFix = false;
            return;
        }
        if (mapView != null) {
            if (currentLocation == null) {
                currentLocation = location;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                    }
                });
            } else {
                // Accuracy is a radius in meters, so a smaller value is better; the difference is
                // cast to int, which truncates toward zero: 12.7 against 20.0 gives -7 and
                // replaces the fix, while 19.5 against 20.0 gives 0 and keeps the old one.
                if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                    int deltaAccuracy = (int) (location.getAccuracy() - currentLocation.getAccuracy());
                    if (deltaAccuracy < 0) {
                        // if the new location is 'better' than the current location, update current location...
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The stored fix is unchanged here and the page is told so by the
                                // false argument.
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                    }
                } else { // no accuracy to compare, so update current location
                    currentLocation = location;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                }
            }
            
            // stop location updates once the new location has been handled
            stopLocationUpdates();
        }
    }
    
    /**
     * Required by LocationListener; provider changes are ignored, so a disabled provider simply
     * stops delivering fixes.
     */
    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }

}
