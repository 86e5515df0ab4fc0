/*
 * Adds markers to an AMap map and records each one in a shared static list. Every add variant
 * builds its MarkerOptions and passes them through add, which does the recording. The icon helper
 * scales a drawable to a square bitmap. The tracker and its halo use a larger size the first time
 * they are shown.
 */
package com.fenralin.tracker.amap;

import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bravonor.app.R;

import java.util.ArrayList;
import java.util.List;

public class MarkerUtil {

    /** The markers put on the map here, so that clearMarker removes them and leaves lines alone. */
    static final List<Marker> markers = new ArrayList<>();

    public static Marker addMarkerToMap(AMap amap, LatLng latLng, String title, String detail) {
        return add(amap, new MarkerOptions().position(latLng).title(title).snippet(detail));
    }

    /** The info window shows battery and locationTime under the detail; path points get their own icon. */
    public static Marker addMarkerToMap(AMap amap, LatLng latLng, String title, String detail,
                                        String battery, String locationTime, boolean isPathPoint) {
        MarkerOptions options = new MarkerOptions().position(latLng).title(title)
                .snippet(detail + "\n" + battery + "\n" + locationTime);
        if (isPathPoint) {
            // Points that are not path points keep the map's default marker icon.
            options.icon(icon(R.drawable.path_point, 24));
        }
        return add(amap, options);
    }

    public static Marker addMarkerToMap(AMap amap, LatLng latLng, String title, String detail, boolean draggable) {
        return add(amap, new MarkerOptions().position(latLng).title(title).snippet(detail).draggable(draggable));
    }

    public static void removeMarker(Marker marker) {
        // The marker is removed from both the map and the list, so a later clearMarker does not
        // touch it again.
        marker.remove();
        markers.remove(marker);
    }

    /** The halo around the tracker, larger when the tracker is first shown. */
    public static Marker addBigToMap(AMap amap, LatLng latLng, boolean firstTime) {
        return add(amap, new MarkerOptions().position(latLng).anchor(0.5f, 0.5f)
                .icon(icon(R.drawable.halo, firstTime ? 160 : 120)));
    }

    public static Marker addTrackerToMap(AMap amap, LatLng latLng, boolean firstTime) {
        return add(amap, new MarkerOptions().position(latLng).anchor(0.5f, 0.5f)
                .icon(icon(R.drawable.tracker, firstTime ? 64 : 48)));
    }

    public static void clearMarker(AMap amap) {
        for (Marker marker : markers) {
            marker.remove();
        }
        // The list is static and shared, so markers added through this class on any map are
        // removed here.
        markers.clear();
    }

    private static Marker add(AMap amap, MarkerOptions options) {
        Marker marker = amap.addMarker(options);
        markers.add(marker);
        return marker;
    }

    private static BitmapDescriptor icon(int resId, int size) {
        // Decodes the resource and scales it to size by size pixels. For example, a first-time
        // tracker is 64×64 and a later one is 48×48.
        Bitmap bitmap = BitmapDescriptorFactory.fromResource(resId).getBitmap();
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));
    }
}
