/*
 * Drives each map screen through Robolectric shadows. The page's JavaScript bridge is called by
 * reflection, page events are fed to the WebViewClient by hand, and location fixes and permission
 * grants are simulated. The checks read the last URL the WebView loaded, which is how the activity
 * talks back to the page, and the main looper is idled wherever the activity posts work.
 */
package us.belberen.mexicomaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the three map screens, each run over every map. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Each row is a map class and its title resource; the name {0} labels each run with the class,
     * so every test below runs three times.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> maps() {
        return Arrays.asList(new Object[][] {
                {Map35260.class, R.string.Map35260_activity_title},
                {Map35261.class, R.string.Map35261_activity_title},
                {Map35262.class, R.string.Map35262_activity_title}});
    }

    private final Class<? extends AndromoActivity> mapClass;
    private final int titleId;
    private Application app;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity map;
    private WebView webView;
    /**
     * Records listener registrations on the app's LocationManager, used to tell whether the map is
     * receiving updates.
     */
    private ShadowLocationManager locations;

    public MapActivityTest(Class<? extends AndromoActivity> mapClass, int titleId) {
        this.mapClass = mapClass;
        this.titleId = titleId;
    }

    @Before
    public void openMap() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        // setup() carries a fresh activity through create, start, postCreate, resume and visible
        // before each test.
        controller = Robolectric.buildActivity(mapClass).setup();
        map = controller.get();
        webView = map.findViewById(R.id.webViewMap);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Invokes the first public method with this name on the object registered as "andromomap", so
     * overloads are not told apart; reflection unboxes arguments such as 19.4326 into double
     * parameters. A missing name throws NoSuchMethodException.
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("andromomap");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Robolectric's WebView loads no page, so the client's onPageFinished is called by hand with
     * the last loaded URL.
     */
    private void pageFinished() {
        web().getWebViewClient().onPageFinished(webView, web().getLastLoadedUrl());
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /**
     * The test treats the activity itself as the LocationListener, so its presence in the list
     * means updates are on.
     */
    private boolean listening() {
        return locations.getLocationUpdateListeners().contains(map);
    }

    private Location fix(double latitude, double longitude, Float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) location.setAccuracy(accuracy);
        // simulateLocation hands the fix to registered listeners, and idling the main looper runs
        // what the activity posts in response. A null accuracy leaves the fix without one, so
        // hasAccuracy() is false.
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    private void assertLocation(Location expected) throws Exception {
        assertEquals(true, bridge("isLocationAvailable"));
        assertEquals(expected.getLatitude(), (double) bridge("getLatitude"), 0);
        assertEquals(expected.getLongitude(), (double) bridge("getLongitude"), 0);
    }

    @Test
    public void opensItsPageWithTitleAndBridge() {
        String expectedTitle = app.getString(titleId);
        assertEquals(expectedTitle, ((Toolbar) map.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/" + mapClass.getSimpleName() + "/map.html", web().getLastLoadedUrl());
        assertNotNull(web().getJavascriptInterface("andromomap"));
    }

    @Test
    public void bridgeReadsNothingWithoutFix() throws Exception {
        assertEquals(false, bridge("isLocationAvailable"));
        assertEquals(0.0, (double) bridge("getLatitude"), 0);
        assertEquals(0.0, (double) bridge("getLongitude"), 0);
    }

    @Test
    public void pageLoadCachesFirstFixSilently() throws Exception {
        grantLocation();
        pageFinished();
        assertTrue(listening());
        String loaded = web().getLastLoadedUrl();
        // The first fix after page load is stored without a call into the page: the last URL stays
        // the same, and updates stop after this one fix.
        Location first = fix(19.4326, -99.1332, 50f);
        assertLocation(first);
        assertEquals(loaded, web().getLastLoadedUrl());
        assertFalse(listening());
    }

    @Test
    public void refreshReplacesCacheOnlyWithBetterFix() throws Exception {
        grantLocation();
        pageFinished();
        fix(19.4326, -99.1332, 20f);

        bridge("refreshCurrentLocation");
        assertTrue(listening());
        // The cached fix has accuracy 20; this one at 18.5 replaces it and the marker is redrawn
        // with true.
        Location better = fix(19.43, -99.13, 18.5f);
        assertLocation(better);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
        assertFalse(listening());

        bridge("refreshCurrentLocation");
        // A fix at 17.6 right after 18.5 leaves the cache as it was and reports false, so a
        // smaller accuracy value alone does not earn a replacement.
        fix(19.5, -99.2, 17.6f);
        assertLocation(better);
        assertEquals("javascript:refreshCurrentLocationMarker(false)", web().getLastLoadedUrl());
        assertFalse(listening());

        bridge("refreshCurrentLocation");
        // A fix with no accuracy at all replaces the cache and reports true.
        Location noAccuracy = fix(19.6, -99.3, null);
        assertLocation(noAccuracy);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
        // Each refresh listens for a single fix and then stops, whatever the outcome.
        assertFalse(listening());
    }

    @Test
    public void rationaleDialogAsksBeforeRequesting() {
        // With the rationale flag set, page load shows the explanation dialog first, and the
        // permission request follows only the positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        pageFinished();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handler runs through the main looper, so it is idled before the
        // request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));

        pageFinished();
        // Declining on a second page load hides the location display instead of requesting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
    }

    @Test
    public void pageRefreshShowsRationaleOnMainThread() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        Throwable[] failure = new Throwable[1];
        // WebView calls bridge methods on a thread of its own, so the call is made off the main
        // thread; it must not throw there, and the dialog must be found once the main looper has
        // run.
        Thread bridgeThread = new Thread(() -> {
            try {
                bridge("refreshCurrentLocation");
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        assertEquals(null, failure[0]);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_request), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void permissionsRequestedAtOnceWithoutRationale() {
        pageFinished();
        // Robolectric clears the latest dialog between tests, so null here means this page load
        // showed none.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, shadowOf(map).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionResultStartsUpdatesOrHidesLocation() {
        String[] both = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        // One denied permission of the two is enough to hide the location display.
        map.onRequestPermissionsResult(1, both, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
        // Loading a blank page first makes the next hideMyLocation check prove a fresh call.
        webView.loadUrl("about:blank");
        // An empty result array, as when the request is cancelled, also hides it and starts no
        // updates.
        map.onRequestPermissionsResult(1, both, new int[0]);
        assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
        assertFalse(listening());

        grantLocation();
        map.onRequestPermissionsResult(1, both, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(listening());
    }

    @Test
    public void stopLocationRequestAndPauseStopListening() throws Exception {
        grantLocation();
        pageFinished();
        bridge("stopLocationRequest");
        assertFalse(listening());
        bridge("refreshCurrentLocation");
        assertTrue(listening());
        controller.pause();
        assertFalse(listening());
    }

    @Test
    public void navigatesWhenAnAppHandlesIt() throws Exception {
        assertEquals(false, bridge("isNavigationAppAvailable", 19.4326, -99.1332));
        // The bridge's coordinates 19.4326 and -99.1332 correspond to
        // google.navigation:q=19.4326,-99.1332; registering a handler for that exact intent makes
        // it resolvable.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=19.4326,-99.1332"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "nav";
        handler.activityInfo.name = "nav.Navigate";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, handler);
        assertEquals(true, bridge("isNavigationAppAvailable", 19.4326, -99.1332));
        bridge("navigateToLocation", 19.4326, -99.1332);
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(navigation.getData(), started.getData());
    }

    @Test
    public void refreshMenuReloadsAndShowsLoading() {
        // The item is taken first so its action view, the loading indicator, can be checked after
        // the page events.
        MenuItem refresh = shadowOf(map).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(map).clickMenuItem(R.id.refresh));
        assertEquals(1, web().getReloadInvocations());
        web().getWebViewClient().onPageStarted(webView, web().getLastLoadedUrl(), null);
        assertTrue(refresh.isActionViewExpanded());
        pageFinished();
        assertFalse(refresh.isActionViewExpanded());

        // A second activity gets a page start after create but before its menu exists; once the
        // rest of the lifecycle builds the menu, the refresh item must already show loading, so
        // that state is kept and applied later.
        ActivityController<? extends AndromoActivity> late = Robolectric.buildActivity(mapClass).create();
        WebView lateView = late.get().findViewById(R.id.webViewMap);
        shadowOf(lateView).getWebViewClient().onPageStarted(lateView, "", null);
        late.start().postCreate(null).resume().visible();
        assertTrue(shadowOf(late.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void configurationChangeClosesInfoWindow() {
        Configuration landscape = new Configuration(map.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The old WebView is read, so this holds only while the activity is kept through the
        // change instead of recreated.
        assertEquals("javascript:closeActiveInfoWindow()", web().getLastLoadedUrl());
    }

    @Test
    public void upOpensDashboard() {
        shadowOf(map).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(map).getNextStartedActivity();
        // For a map, Dashboard is the first reachable parent and the map is not a detail screen,
        // so Up starts it with CLEAR_TOP and finishes the map.
        assertEquals(new ComponentName(app, Dashboard.class), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(map.isFinishing());
    }

    @Test
    public void adShowsOnceServiceIsReady() {
        LinearLayout ads = map.findViewById(R.id.contentAdLayout);
        // Right after setup the ad service is not ready; idling runs its posted readiness
        // callback, which triggers onDelayedAdLoad and adds exactly one banner.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ads.getChildCount());
    }
}
