/*
 * Exercises the map module's view jobs through the harness: markers, the tracker display, the own
 * position, paths, circles and one-time location. Results are checked through the static marker
 * list, the view's polylines and circles, or recording callbacks. Calls name the view by VIEW_ID;
 * any other id is expected to leave the map untouched.
 */
package com.fenralin.tracker.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map jobs of RCTGDMapView, called as the JS side calls them. */
public class MapViewJobsTest extends AMapModuleHarness {

    @Test
    public void changeCameraMarksThePoint() {
        module.changeCamera(VIEW_ID, point(HOME));
        // Exactly one marker is expected, at the camera's new centre.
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
        // Copied before clearAllMarkers can empty the static list, so the removed markers can
        // still be checked. Entries 0 to 3 follow the adds in order.
        List<Marker> markers = new ArrayList<>(MarkerUtil.markers);

        assertEquals("home", markers.get(0).getSnippet());
        // The battery and locationTime values given in the point map are expected inside the
        // snippet.
        assertTrue(markers.get(1).getSnippet().contains("80%"));
        assertTrue(markers.get(1).getSnippet().contains("12:30"));
        Marker draggable = markers.get(3);
        assertTrue(draggable.isDraggable());
        LatLng dropped = new LatLng(39.91, 116.40);
        draggable.setPosition(dropped);
        // Calling the drag-end listener directly, as a finished drag would, is expected to answer
        // the callback with the marker's new position.
        view.onMarkerDragEnd(draggable);
        assertEquals(dropped.latitude, ((ReadableMap) dragged.got.get(0)[0]).getDouble("latitude"), 1e-9);

        module.clearAllMarkers(VIEW_ID);
        for (Marker marker : markers) {
            assertTrue(marker.isRemoved());
        }
    }

    @Test
    public void showTrackerReplacesTheTrackerItsHaloAndItsBlinking() throws Exception {
        // Timer threads are counted before the two calls, so only the module's blinking timer
        // shows in the difference.
        long timers = timers();
        module.showTracker(VIEW_ID, point(HOME, "firstTime", true));
        List<Marker> first = new ArrayList<>(MarkerUtil.markers);
        LatLng moved = new LatLng(39.92, 116.41);
        module.showTracker(VIEW_ID, point(moved, "firstTime", false));

        // Both markers from the first call, the tracker and its halo, are expected to be removed,
        // and two new ones are expected at the moved point.
        assertTrue(first.get(0).isRemoved() && first.get(1).isRemoved());
        assertEquals(2, MarkerUtil.markers.size());
        for (Marker marker : MarkerUtil.markers) {
            assertEquals(moved, marker.getPosition());
        }
        // A cancelled Timer's thread ends on its own, so the sleep gives the first timer's thread
        // time to finish. Exactly one more Timer thread than at the start is expected.
        Thread.sleep(100);
        assertEquals(timers + 1, timers());
    }

    /**
     * java.util.Timer names its unnamed threads Timer- followed by a number.
     */
    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void callsForAMissingViewLeaveTheMapAlone() {
        module.changeCamera(VIEW_ID + 1, point(HOME));
        module.addMarkerWithInfoToMap(VIEW_ID + 1, point(HOME), "Rex", "info");
        // Each path point carries latitude, longitude and locationtime in milliseconds.
        module.drawPathOnMap(VIEW_ID + 1, "[{\"latitude\":39.9,\"longitude\":116.3,\"locationtime\":0}]");
        assertTrue(MarkerUtil.markers.isEmpty());
    }

    @Test
    public void ownPositionShowsTheLatestFixAndHides() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.showMyCurrPosition(VIEW_ID);
        view.startLocation();
        simulateFix(HOME);
        // The my-location layer is expected to be on, with both the map's location and the view's
        // own record set to the simulated reading.
        assertTrue(view.getAmap().isMyLocationEnabled());
        assertEquals(HOME.latitude, view.getAmap().getMyLocation().getLatitude(), 1e-9);
        assertEquals(HOME.longitude, view.getMyLocation().getLongitude(), 1e-9);

        module.hideMyCurrPosition(VIEW_ID);
        assertFalse(view.getAmap().isMyLocationEnabled());
    }

    @Test
    public void drawPathOnMapDrawsOneLineThroughPointsTenMetresApart() {
        // The second point lies 0.00003 degrees of latitude, about 3.3 metres, north of the first,
        // and the third lies about 1.1 km away. The expected line therefore skips the second
        // point.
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
        // With no radius key, the range value is expected to become the radius.
        module.drawCircle(VIEW_ID, point(HOME, "range", 50.0));
        assertEquals(300.0, view.circles.get(0).getRadius(), 1e-9);
        assertEquals(50.0, view.circles.get(1).getRadius(), 1e-9);
        assertEquals(HOME, view.circles.get(1).getCenter());
    }

    @Test
    public void startLocationOneTimeAnswersTheNextFix() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // getMethods lists the methods exported to JavaScript, so this checks the method can be
        // called from the JS side.
        assertTrue(module.getMethods().containsKey("startLocationOneTime"));
        Answers fixes = new Answers();
        Answers errors = new Answers();
        module.startLocationOneTime(true, fixes, errors);
        simulateFix(HOME);
        assertEquals(HOME.latitude, ((ReadableMap) fixes.got.get(0)[0]).getDouble("latitude"), 1e-9);
        assertTrue(errors.got.isEmpty());
    }

    @Test
    public void startLocationOneTimeTellsWhyWithoutPermission() {
        // With both location permissions denied, even a simulated reading must not reach the
        // success callback.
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
