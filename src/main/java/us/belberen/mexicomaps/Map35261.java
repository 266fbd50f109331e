package us.belberen.mexicomaps;

import android.Manifest;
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35261 extends AndromoActivity implements LocationListener {
  /**
   * Checks whether the parent activity is reachable.
   */
  private static ActivityHelper reachabilityChecker = new ActivityHelper();

  /**
   * Mode in which the app is being used; -1 until it has been read.
   */
  int appMode = -1;

  /**
   * WebView which will show the retrieved HTML document.
   */
  WebView webView = null;

  /**
   * Menu item for refreshing the WebView.
   */
  MenuItem refreshMenuItem;

  //region Location Variables

  /**
   * A value specifying whether location is enabled for this map.
   */
  boolean locationEnabled = true;

  /**
   * A value specifying whether the location is being updated for the first time.
   */
  boolean awaitingFirstFix = true;

  //endregion

  //region Location-Aware Activity Members

  /**
   * Request code to use when launching the permission request.
   */
  private static final int REQUEST_LOCATION_PERMISSION = 1;

  /**
   * Permissions required to be able to read the user's location.
   */
  static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION};

  private int lastRequestCode = -1;

  /**
   * Last known location of the user.
   */
  private volatile Location lastLocation = null;

  /**
   * LocationManager the provides the user's location for the map.
   */
  private LocationManager locationManager = null;

  /**
   * Used to determine if a page is still loading.
   */
  boolean pageLoading = false;

  /**
   * Determines whether the activity and the vital information it needs is reachable.
   *
   * @return true when everything is reachable; false otherwise.
   */
  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isParentReachable(this, "material");
  }

  /**
   * Gets the activity name from the resource.
   *
   * @return The activity name used for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Map35261_activity_title);
  }

  /**
   * Gets the activity type for the Map activity.
   *
   * @return The activity type used for analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Map";
  }

  /**
   * Returns the parent activity class names.
   *
   * @return An array containing the fully-qualified parent activity class names.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Determines whether the activity is a detail activity.
   *
   * @return Always false.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Determines whether to use a toolbar or an ActionBar.
   *
   * @return Always true.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Indicates whether the custom window color should be set.
   *
   * @return Always false
   */
  @Override
  protected boolean getHandleCustomWindowColor () {
    return false;
  }

  /**
   * Sets the content view to the main layout file.
   */
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.map_main);
  }

  /**
   * Setup the page once the activity has been created.
   *
   * @param savedInstanceState If the activity is being re-initialized after previously being
   *                           shut down then this Bundle contains the data it most recently
   *                           supplied in onSaveInstanceState(Bundle). <b><i>Note: Otherwise it is null.</i></b>
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 marks the mode as not yet read, so the configuration is consulted at most once per
    // instance.
    if (appMode == -1) {
      appMode = AppConfig.getThemeId(this);
    }

    // Set the title.
    this.setToolbarTitle(R.string.Map35261_activity_title);

    // Start the webview.
    this.webView = this.findViewById(R.id.webViewMap);
    if (this.webView != null) {
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      // Bind the JavaScript methods with the web view.
      webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

      // Setting a WebViewClient keeps navigation inside this WebView. Its callbacks drive the
      // loading state and the automatic location request.
      this.webView.setWebViewClient(new WebViewClient() {
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
          // Mark the page as loading and update the refresh menu item if it has been initialized.
          pageLoading = true;
          // pageLoading is kept so that onCreateOptionsMenu can reapply the loading state when the
          // menu is built after loading has started.
          invalidateMenuItem();
        }

        // When the page has finished loading, request the location and update the refresh menu item.
        public final void onPageFinished(WebView view, String url) {
          // Every page load, including a reload from the menu, resets this flag. The automatic
          // request that follows therefore asks for coarse accuracy and only caches the result.
          awaitingFirstFix = true;
          pageLoading = false;

          // Request the users location automatically.
          requestLocationPermission();

          // Update the refresh menu item if it has been initialized.
          if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
          }
        }
      });

      // The map page is loaded from the app's assets, and the javascript: calls in this class run
      // against it.
      String url = "file:///android_asset/Map35261/map.html";
      this.webView.loadUrl(url);
    }

    // Load the ad.
    AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Closes the active info window when the configuration changes.
   *
   * @param newConfig The new device configuration.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (this.webView != null) {
      // loadUrl must run on the UI thread. runOnUiThread runs the call at once when already on it.
      this.runOnUiThread(new Runnable() {
        public void run() {
          webView.loadUrl("javascript:closeActiveInfoWindow()");
        }
      });
    }
  }

//region Options Menus

  /**
   * A helper method used to invalidate the refresh menu item.  This should always be called on the
   * UI thread so this is simply a helper method to do this.
   */
  protected final void invalidateMenuItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Called when the activity starts.
   */
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Called when the activity stops.
   */
  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Inflates the map options menu.
   *
   * @param menu The menu to inflate.
   * @return true for the menu to be displayed; if you return false it will not be shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Attaches the map options menu (menu/map_options_menu.xml).
    this.getMenuInflater().inflate(R.menu.map_options_menu, menu);

    // Assign the refresh menu item.
    refreshMenuItem = menu.findItem(R.id.refresh);

    // The menu can be built after onPageStarted has already run; this applies the loading state
    // that was missed.
    if (pageLoading) {
      invalidateMenuItem();
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Take the appropriate action for the selected menu item.
   *
   * @param item The MenuItem that was selected by the user.
   * @return false to allow normal menu processing to proceed; otherwise true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle the refresh selection.
    switch (item.getItemId()) {
      case R.id.refresh:
        // A reload fires onPageStarted and onPageFinished again, so the location is requested
        // anew.
        this.webView.reload();
        return true;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }
  //endregion

  //region Activity Lifecycle

  /**
   * Called when the activity is no longer in the forefront (when another activity is displayed).
   * Pauses the WebView and stops location tracking.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.invokeWebViewMethod("onPause");
    // Updates are not restarted in onResume. The next request comes from a page load or from
    // refreshCurrentLocation.
    this.stopLocationUpdates();
  }

  /**
   * Called when the activity is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Called when the activity comes back to the forefront. Resumes the WebView.
   */
  @Override
  public void onResume() {
    super.onResume();
    this.invokeWebViewMethod("onResume");
  }
  //endregion

  /**
   * Called when the back button is pressed.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Loads the ad once the delayed ad load is triggered.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Invokes a no-argument WebView method by name through reflection, ignoring it if unavailable.
   *
   * @param methodName The name of the WebView method to invoke.
   */
  private void invokeWebViewMethod(String methodName) {
    if (this.webView != null) {
      try {
        // Looking the method up by name lets a WebView that does not declare it fall into the
        // NoSuchMethodException branch instead of failing.
        Method method = WebView.class.getMethod(methodName);
        if (method != null) method.invoke(webView);
      } catch (NoSuchMethodException nsme) {
        // Method not available; ignore.
      } catch (IllegalAccessException iae) {
        // Method not accessible; ignore.
      } catch (InvocationTargetException ite) {
        // An exception thrown inside the WebView method is also swallowed; returning here has the
        // same effect as falling through.
        return;
      }
    }
  }

  /**
   * JavaScriptInterface exposes the device location and navigation helpers to the JavaScript in the HTML.
   * To add a method, simply annotate a Java method with @JavascriptInterface.
   */
  public class JavaScriptInterface {
    //region Location Methods

    @JavascriptInterface
    public double getLatitude() {
      // Methods of this interface are called from the page on a WebView background thread, not the
      // UI thread. Code that touches the WebView has to post back with runOnUiThread.
      if (locationEnabled) {
        if (lastLocation != null) {
          return lastLocation.getLatitude();
        }
      }

      // With location disabled or no cached fix, 0.0 is returned, which looks like a real
      // coordinate. isLocationAvailable tells the two cases apart.
      return 0.0;
    }

    @JavascriptInterface
    public double getLongitude() {
      if (locationEnabled) {
        if (lastLocation != null) {
          return lastLocation.getLongitude();
        }
      }

      return 0.0;
    }

    /**
     * Refreshes the cached current location.
     */
    @JavascriptInterface
    public void refreshCurrentLocation() {
      if (locationEnabled) {
        // The request may show a dialog and registers the listener, so it runs on the UI thread.
        runOnUiThread(new Runnable() {
          public void run() {
            // Clearing the flag before requesting makes startLocationUpdates ask for fine accuracy. It
            // also makes the resulting fix go through the marker-refresh path in onLocationChanged.
            awaitingFirstFix = false;
            requestLocationPermission();
          }
        });
      }
    }

    /**
     * Stop the current location request.
     */
    @JavascriptInterface
    public void stopLocationRequest() {
      if (locationEnabled) {
        // Posted like refreshCurrentLocation, so the two run in the order the page called them.
        runOnUiThread(new Runnable() {
          public void run() {
            stopLocationUpdates();
          }
        });
      }
    }

    /**
     * Determines if a cached location is available.
     *
     * @return true if there is a cached location; false otherwise.
     */
    @JavascriptInterface
    public boolean isLocationAvailable() {
      // Exposed to the page so it can check for a real fix before reading the coordinates.
      return locationEnabled && lastLocation != null;
    }

    /**
     * Determines if an app is available to navigate to the coordinates and uses a native URL
     * to check it.  If there is another app available to do the navigation this will be used,
     * otherwise use the web view interface with JavaScript.
     *
     * @param latitude  The latitude of the place.
     * @param longitude The longitude of the place.
     * @return true if a navigation app is available; false otherwise.
     */
    @JavascriptInterface
    public boolean isNavigationAppAvailable(double latitude, double longitude) {
      if (locationEnabled) {
        // The second plus is a unary plus and leaves the value unchanged. Latitude 10.5 and
        // longitude -20.25 give "google.navigation:q=10.5,-20.25".
        String uri = "google.navigation:q=" +
            +latitude + "," + longitude;

        Intent navigationIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(uri));
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(
            navigationIntent,
            PackageManager.MATCH_DEFAULT_ONLY);

        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, the ones startActivity can
        // reach with an implicit intent. The answer therefore matches what navigateToLocation
        // would launch.
        return activities.size() > 0;
      }

      return false;
    }

    /**
     * Urls in the web view cannot be used directly on the device so here, within the
     * JavaScriptInterface, use the Android Application Activity to direct the intent to the
     * the device sending control outside the web view.
     *
     * @param latitude  The latitude.
     * @param longitude The longitude.
     */
    @JavascriptInterface
    public void navigateToLocation(double latitude, double longitude) {
      if (locationEnabled) {
        String uri = "google.navigation:q=" +
            +latitude + "," + longitude;
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(navigationIntent);
      }
    }

    //endregion
  }

  //region Location Listener Methods.

  /**
   * Called when the provider status changes. This method is called when a provider is unable to
   * fetch a location or if the provider has recently become available after a period of
   * unavailability.
   *
   * @param provider The name of the location provider associated with this update.
   * @param status   OUT_OF_SERVICE if the provider is out of service, and this is not expected to change in the near future;
   *                 TEMPORARILY_UNAVAILABLE if the provider is temporarily unavailable but is expected to be available shortly; and
   *                 AVAILABLE if the provider is currently available.
   * @param extras   An optional Bundle which will contain provider specific status variables.
   *                 The extras bundle may be null if no extras are specified.
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  /**
   * Called when the provider is enabled by the user.
   *
   * @param provider The name of the location provider associated with this update.
   */
  @Override
  public void onProviderEnabled(String provider) {

  }

  /**
   * Called when the provider is disabled by the user. If requestLocationUpdates(String, long, float, PendingIntent)
   * is called on a disabled provider, the provided PendingIntent will
   * not be fired until the provider is enabled.
   *
   * @param provider The name of the location provider associated with this update.
   */
  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Called when the permission results return and we need to handle it.
   *
   * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int).
   * @param permissions  The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions which is either
   *                     PERMISSION_GRANTED or PERMISSION_DENIED.  Never null.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {

    // Not our request; let the superclass handle it.
    if (requestCode != REQUEST_LOCATION_PERMISSION) {
      // Only REQUEST_LOCATION_PERMISSION is handled here; other codes go to the superclass
      // unchanged.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // We assume all access is unsuccessful.
    boolean access = false;

    // Access is granted only if every requested permission was granted.
    if (grantResults.length > 0) {
      access = true;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          access = false;
          break;
        }
      }
    }

    // If we have access start the location updates; otherwise hide it.
    if (access) {
      startLocationUpdates();
    } else {
      this.runOnUiThread(new Runnable() {
        public void run() {
          webView.loadUrl("javascript:hideMyLocation()");
        }
      });
    }
  }

  /**
   * Start location updates.
   */
  final void startLocationUpdates() {
    // locationEnabled is never changed in this class, so this check only matters if something sets
    // it elsewhere.
    if (locationEnabled) {
      // Get the location manager.
      locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null) {
        Criteria criteria = new Criteria();

        // Request the location faster if this is the first time; otherwise if this is a requested update make it more accurate.
        if (awaitingFirstFix) {
          // A coarse fix usually arrives sooner, which suits the request made automatically after
          // loading.
          criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        } else {
          criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }

        // Pick the best enabled provider for the criteria.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if (locationProvider != null) {
          // Request updates as often as possible and use the last known location meanwhile.
          locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
          // Gives the page a position straight away while the first fix is pending. A provider
          // with no last known location leaves the cached fix in place.
          Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
          if (lastKnownLocation != null) {
            lastLocation = lastKnownLocation;
          }
        }
      }
    }
  }

  /**
   * Called when the user location changes.  Caches the new location and refreshes the
   * current location marker on the map.
   *
   * @param location The new user location.
   */
  @Override
  public void onLocationChanged(Location location) {
    if (locationEnabled) {
      if (location != null) {
        // On the first fix just cache the location and stop the updates.
        if (awaitingFirstFix) {
          lastLocation = location;
          stopLocationUpdates();

          awaitingFirstFix = false;
        } else {
          if (webView != null) {
            // The first fix after the cache was empty is always adopted and shown.
            if (lastLocation == null) {
              lastLocation = location;
              runOnUiThread(new Runnable() {
                public void run() {
                  webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
              });
            } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
              // Accuracy is a radius in metres, so a negative difference means the new fix is
              // tighter. The int cast truncates toward zero: 12.5 against 30.0 gives -17.5, then
              // -17, and the new fix replaces the cached one. But 29.4 against 30.0 gives -0.6,
              // then 0, so a gain under one metre counts as no improvement.
              int distanceTo = (int) (location.getAccuracy() - lastLocation.getAccuracy());
              if (distanceTo < 0) {
                lastLocation = location;
                runOnUiThread(new Runnable() {
                  public void run() {
                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                  }
                });
              } else {
                runOnUiThread(new Runnable() {
                  public void run() {
                    // A fix that is no more accurate leaves the cache unchanged but still tells
                    // the page to refresh, passing false.
                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                  }
                });
              }
            } else {
              // When either fix lacks an accuracy value they cannot be compared, so the newer fix
              // always wins.
              lastLocation = location;
              runOnUiThread(new Runnable() {
                public void run() {
                  webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
              });
            }

            // Ends the request after one fix; another fix needs a new request.
            stopLocationUpdates();
          }
        }
      }
    }
  }

  /**
   * Request the location permission.
   */
  void requestLocationPermission() {
    // Both permissions are checked and requested together. Updates start only when both are
    // already granted.
    if (locationEnabled) {
      // Handle the fine and coarse location.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
          || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        // If we should show the rationale for either show it and then request the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // Ask the user if they want to request for the permission.
          String message = getString(R.string.location_permission_request);
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request the permission.
                  ActivityCompat.requestPermissions(Map35261.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                  break;

                // Cancel and the cancel listener below both hide the marker, so any way of leaving
                // the dialog other than OK hides it.
                case DialogInterface.BUTTON_NEGATIVE:
                  runOnUiThread(new Runnable() {
                    public void run() {
                      webView.loadUrl("javascript:hideMyLocation()");
                    }
                  });

                  break;

                // No neutral button is set, so no other value is acted on.
                default:
                  break;
              }
            }
          };

          AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      webView.loadUrl("javascript:hideMyLocation()");
                    }
                  });
                }
              });
          builder.create().show();

        }

        // Just request the permission if we can't see the rationale.
        else {
          // This branch covers the first request and the case where the user chose not to be asked
          // again. In the second case the system answers at once with a denial, and
          // onRequestPermissionsResult hides the marker.
          ActivityCompat.requestPermissions(this, locationPermissions, REQUEST_LOCATION_PERMISSION);
        }
      } else // All permissions granted for this request.
      {
        // Start the location updates.
        this.startLocationUpdates();
      }
    }
  }

  /**
   * Stop location updates.
   */
  private void stopLocationUpdates() {
    // Stop the location updates if location is enabled.
    if (locationEnabled) {
      // locationManager stays null until startLocationUpdates has run, so nothing is removed
      // before a request has been made.
      if (locationManager != null) {
        locationManager.removeUpdates(this);
      }
    }
  }
  //endregion
}
