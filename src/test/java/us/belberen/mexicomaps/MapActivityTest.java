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
    private ShadowLocationManager locations;

    public MapActivityTest(Class<? extends AndromoActivity> mapClass, int titleId) {
        this.mapClass = mapClass;
        this.titleId = titleId;
    }

    @Before
    public void openMap() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        controller = Robolectric.buildActivity(mapClass).setup();
        map = controller.get();
        webView = map.findViewById(R.id.webViewMap);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("andromomap");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    private void pageFinished() {
        web().getWebViewClient().onPageFinished(webView, web().getLastLoadedUrl());
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private boolean listening() {
        return locations.getLocationUpdateListeners().contains(map);
    }

    private Location fix(double latitude, double longitude, Float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) location.setAccuracy(accuracy);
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
}
