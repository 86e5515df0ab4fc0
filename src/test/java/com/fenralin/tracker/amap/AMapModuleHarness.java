/*
 * Shared setup for the map tests: launches the main activity, takes the map module and a map view
 * from the app package, and attaches the view under a fixed id. It also empties the static marker
 * list. Helpers build point maps, feed location readings and wait for callbacks answered on the
 * main looper.
 */
package com.fenralin.tracker.amap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.amap.api.maps.model.LatLng;
import com.bravonor.app.MainActivity;
import com.bravonor.app.StartExample;
import com.bravonor.app.TrackerPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** RCTGDMapView as the app joins it: its module and a map view made by the app's view manager, in the current activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AMapModuleHarness {

    /**
     * The React tag the tests pass to the module's view jobs; setUp gives the view this id.
     */
    static final int VIEW_ID = 11;
    static final LatLng HOME = new LatLng(39.9087, 116.3975);

    MainActivity activity;
    AMapModule module;
    MyAMapView view;

    /** Records what a callback is answered with. */
    static class Answers implements Callback {
        final List<Object[]> got = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            got.add(args);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = StartExample.launch().get();
        ReactApplicationContext reactContext = StartExample.reactContext(activity);
        TrackerPackage appPackage = StartExample.appPackage(activity);
        // Native module index 1 and view manager index 0 of the app package; reordering the
        // package breaks these casts.
        module = (AMapModule) appPackage.createNativeModules(reactContext).get(1);
        view = (MyAMapView) appPackage.createViewManagers(reactContext).get(0)
                .createView(new ThemedReactContext(reactContext, activity), null);
        view.setId(VIEW_ID);
        // Attaches the view to the running activity, so it belongs to the current activity's view
        // tree.
        activity.addContentView(view, new ViewGroup.LayoutParams(400, 400));
        // MarkerUtil.markers is static and outlives each test, so it is emptied before every one.
        MarkerUtil.markers.clear();
    }

    static JavaOnlyMap point(LatLng latLng, Object... more) {
        JavaOnlyMap map = JavaOnlyMap.of("latitude", latLng.latitude, "longitude", latLng.longitude);
        // Extra key/value pairs are merged after the coordinates, so point(HOME, "radius", 300.0)
        // gives a map with latitude, longitude and radius.
        map.merge(JavaOnlyMap.of(more));
        return map;
    }

    static Location fix(LatLng latLng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    void simulateFix(LatLng latLng) {
        // Feeds the reading through the shadow LocationManager, then idles the main looper so
        // listener work queued there runs before the caller asserts.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(latLng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the callback is answered: the search SDK answers there from its own threads. */
    static Object[] await(Answers answers) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; if nothing has arrived by then, get(0)
        // throws and the test fails.
        for (int i = 0; i < 500 && answers.got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answers.got.get(0);
    }
}
