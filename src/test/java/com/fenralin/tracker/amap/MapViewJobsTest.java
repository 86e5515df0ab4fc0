package com.fenralin.tracker.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.bravonor.app.MainActivity;
import com.bravonor.app.StartExample;
import com.bravonor.app.TrackerPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map jobs of RCTGDMapView, called as the JS side calls them, on a view made by the app's view manager. */
@RunWith(RobolectricTestRunner.class)
public class MapViewJobsTest {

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
        module = (AMapModule) appPackage.createNativeModules(reactContext).get(1);
        view = (MyAMapView) appPackage.createViewManagers(reactContext).get(0)
                .createView(new ThemedReactContext(reactContext, activity), null);
        view.setId(VIEW_ID);
        activity.addContentView(view, new ViewGroup.LayoutParams(400, 400));
        MarkerUtil.markers.clear();
    }

    static JavaOnlyMap point(LatLng latLng, Object... more) {
        JavaOnlyMap map = JavaOnlyMap.of("latitude", latLng.latitude, "longitude", latLng.longitude);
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
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(latLng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeCameraMarksThePoint() {
        module.changeCamera(VIEW_ID, point(HOME));
        assertEquals(1, MarkerUtil.markers.size());
        assertEquals(HOME, MarkerUtil.markers.get(0).getPosition());
    }

    @Test
    public void markersShowTheirDetailsFollowDragsAndClear() {
        module.jumpTo(VIEW_ID, point(HOME));
        module.addMarker(VIEW_ID, point(HOME), "Rex", "home");
        module.addMarker(VIEW_ID, point(HOME, "battery", "80%", "locationTime", "12:30"), "Rex", "park");
        module.addMarkerWithInfoToMap(VIEW_ID, point(HOME), "Rex", "info");
        Answers dragged = new Answers();
        module.addMarkerWithCallback(VIEW_ID, point(HOME), "Rex", "drag me", dragged);
        module.selectMarker(VIEW_ID);
        module.setZoom(VIEW_ID, 12);
        List<Marker> markers = new ArrayList<>(MarkerUtil.markers);

        assertEquals("home", markers.get(0).getSnippet());
        assertTrue(markers.get(1).getSnippet().contains("80%"));
        assertTrue(markers.get(1).getSnippet().contains("12:30"));
        Marker draggable = markers.get(3);
        assertTrue(draggable.isDraggable());
        LatLng dropped = new LatLng(39.91, 116.40);
        draggable.setPosition(dropped);
        view.onMarkerDragEnd(draggable);
        assertEquals(dropped.latitude, ((ReadableMap) dragged.got.get(0)[0]).getDouble("latitude"), 1e-9);

        module.clearAllMarkers(VIEW_ID);
        for (Marker marker : markers) {
            assertTrue(marker.isRemoved());
        }
    }

    @Test
    public void showTrackerReplacesTheTrackerAndItsHalo() {
        module.showTracker(VIEW_ID, point(HOME, "firstTime", true));
        List<Marker> first = new ArrayList<>(MarkerUtil.markers);
        LatLng moved = new LatLng(39.92, 116.41);
        module.showTracker(VIEW_ID, point(moved, "firstTime", false));

        assertTrue(first.get(0).isRemoved() && first.get(1).isRemoved());
        assertEquals(2, MarkerUtil.markers.size());
        for (Marker marker : MarkerUtil.markers) {
            assertEquals(moved, marker.getPosition());
        }
    }

    @Test
    public void ownPositionShowsTheLatestFixAndHides() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.showMyCurrPosition(VIEW_ID);
        view.startLocation();
        simulateFix(HOME);
        assertTrue(view.getAmap().isMyLocationEnabled());
        assertEquals(HOME.latitude, view.getAmap().getMyLocation().getLatitude(), 1e-9);
        assertEquals(HOME.longitude, view.getMyLocation().getLongitude(), 1e-9);

        module.hideMyCurrPosition(VIEW_ID);
        assertFalse(view.getAmap().isMyLocationEnabled());
    }

    @Test
    public void drawPathOnMapDrawsOneLineThroughPointsTenMetresApart() {
        String path = "[{\"latitude\":39.9087,\"longitude\":116.3975,\"locationtime\":0},"
                + "{\"latitude\":39.90873,\"longitude\":116.3975,\"locationtime\":60000},"
                + "{\"latitude\":39.9187,\"longitude\":116.3975,\"locationtime\":120000}]";
        module.drawPathOnMap(VIEW_ID, path);
        assertEquals(1, view.polylines.size());
        assertEquals(Arrays.asList(HOME, new LatLng(39.9187, 116.3975)), view.polylines.get(0).getPoints());
    }

    @Test
    public void drawCircleTakesRadiusOrElseRange() {
        module.drawCircle(VIEW_ID, point(HOME, "radius", 300.0));
        module.drawCircle(VIEW_ID, point(HOME, "range", 50.0));
        assertEquals(300.0, view.circles.get(0).getRadius(), 1e-9);
        assertEquals(50.0, view.circles.get(1).getRadius(), 1e-9);
        assertEquals(HOME, view.circles.get(1).getCenter());
    }

    @Test
    public void startLocationOneTimeAnswersTheNextFix() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Answers fixes = new Answers();
        Answers errors = new Answers();
        module.startLocationOneTime(true, fixes, errors);
        simulateFix(HOME);
        assertEquals(HOME.latitude, ((ReadableMap) fixes.got.get(0)[0]).getDouble("latitude"), 1e-9);
        assertTrue(errors.got.isEmpty());
    }

    @Test
    public void startLocationOneTimeTellsWhyWithoutPermission() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Answers fixes = new Answers();
        Answers errors = new Answers();
        module.startLocationOneTime(true, fixes, errors);
        simulateFix(HOME);
        assertTrue(fixes.got.isEmpty());
        assertEquals("no location permission", errors.got.get(0)[0]);
    }
}
