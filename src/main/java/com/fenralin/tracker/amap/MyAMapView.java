/*
 * Extends AMap's MapView with drawing, route and location helpers. The constructor creates the map
 * and registers this view as its location source and marker-drag listener. GPS fixes from
 * startLocation go through onLocationChanged into myLocation and, while the map has activated the
 * source, into the map's own position dot. Each route answer draws a polyline and counts down
 * pendingPaths, so startSimulateDrivePath must set the count before the searches begin. Polylines
 * and circles are kept in lists here, separate from the markers that MarkerUtil keeps.
 */
package com.fenralin.tracker.amap;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The AMap view of RCTGDMapView; it is also the map's location source, fed by the device's GPS. */
public class MyAMapView extends MapView implements LocationSource, LocationListener, AMap.OnMarkerDragListener {

    private static final String TAG = "MyAMapView";

    private final AMap amap;
    private Callback dragCallback;
    /**
     * Set by the map in activate and cleared in deactivate. Null means the map is not currently
     * showing its own position.
     */
    private OnLocationChangedListener locationChangedListener;
    /**
     * The last GPS fix, or null until the first one arrives.
     */
    private Location myLocation;
    /**
     * Holds every polyline drawn through drawPath; only clearPolylines empties it.
     */
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    /**
     * The number of route answers still awaited. startSimulateDrivePath sets it and each drawn
     * route lowers it by one.
     */
    private int pendingPaths;

    public MyAMapView(Context context) {
        super(context);
        // The MapView is created with no saved state before its map is fetched.
        onCreate(null);
        amap = getMap();
        amap.setLocationSource(this);
        amap.setOnMarkerDragListener(this);
    }

    public AMap getAmap() {
        return amap;
    }

    public void changeCamera(CameraUpdate update) {
        amap.animateCamera(update);
    }

    public void showMyCurrPosition() {
        amap.setMyLocationEnabled(true);
    }

    public void hideMyCurrPosition() {
        amap.setMyLocationEnabled(false);
    }

    public void setDragCallback(Callback dragCallback) {
        this.dragCallback = dragCallback;
    }

    public void drawPath(List<LatLng> points) {
        polylines.add(amap.addPolyline(new PolylineOptions().addAll(points).width(10).color(Color.BLUE)));
    }

    public void addCircle(LatLng center, double radius) {
        // The fill is the same blue at alpha 60 of 255, about a quarter opaque, so the map shows
        // through.
        circles.add(amap.addCircle(new CircleOptions().center(center).radius(radius)
                .strokeColor(Color.BLUE).fillColor(Color.argb(60, 0, 0, 255))));
    }

    /**
     * Only polylines are removed here. Circles stay in their list, and markers stay under
     * MarkerUtil.
     */
    public void clearPolylines() {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();
    }

    /** Starts locating the device; each fix is kept for getMyLocation and shown as the map's own position. */
    public void startLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for a fix at most every 2000 ms with no minimum distance. Fixes arrive on the
            // looper of the calling thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
        } catch (SecurityException e) {
            // Without the permission no fix arrives, so getMyLocation keeps returning null or the
            // previous fix.
            Log.w(TAG, "no location permission", e);
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    /** The number of routes drawPath asks for; its callback answers when the last of them is drawn. */
    public void startSimulateDrivePath(int count) {
        pendingPaths = count;
    }

    public void simulatePath(LatLng from, LatLng to, Callback callback) {
        searchRoute(from, to, false, callback);
    }

    public void simulateDrivePath(LatLng from, LatLng to, Callback callback) {
        searchRoute(from, to, true, callback);
    }

    /**
     * Each call makes its own RouteSearch and listener, which capture from, to and callback. drive
     * chooses between a driving query and a walking query.
     */
    private void searchRoute(final LatLng from, final LatLng to, boolean drive, final Callback callback) {
        RouteSearch search = new RouteSearch(getContext());
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int code) {
                List<LatLonPoint> points = new ArrayList<>();
                // Only the first returned path is used, with its steps' polylines joined in order.
                // Any other code or an empty result leaves the list empty.
                if (code == 1000 && result != null && !result.getPaths().isEmpty()) {
                    for (DriveStep step : result.getPaths().get(0).getSteps()) {
                        points.addAll(step.getPolyline());
                    }
                }
                drawRoute(points);
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult result, int code) {
                List<LatLonPoint> points = new ArrayList<>();
                if (code == 1000 && result != null && !result.getPaths().isEmpty()) {
                    for (WalkStep step : result.getPaths().get(0).getSteps()) {
                        points.addAll(step.getPolyline());
                    }
                }
                drawRoute(points);
            }

            private void drawRoute(List<LatLonPoint> points) {
                List<LatLng> line = new ArrayList<>();
                for (LatLonPoint point : points) {
                    line.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                // A failed route is drawn straight.
                drawPath(line.size() < 2 ? Arrays.asList(from, to) : line);
                // The callback answers only when the count reaches exactly 0. With
                // startSimulateDrivePath(3), the third route drawn invokes the callback of
                // whichever search finished last. If the count was not set first, it drops below 0
                // and no callback is invoked.
                if (--pendingPaths == 0) {
                    callback.invoke();
                }
            }

            @Override
            public void onBusRouteSearched(BusRouteResult result, int code) {
            }

            @Override
            public void onRideRouteSearched(RideRouteResult result, int code) {
            }
        });
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                new LatLonPoint(from.latitude, from.longitude), new LatLonPoint(to.latitude, to.longitude));
        if (drive) {
            // Uses the default driving strategy with no pass points, no avoided areas and an empty
            // avoided-road name.
            search.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, ""));
        } else {
            search.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(fromAndTo));
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationChangedListener = listener;
        // A map that activates after a fix has arrived gets that fix at once, instead of waiting
        // for the next one.
        if (myLocation != null) {
            listener.onLocationChanged(myLocation);
        }
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is kept even when the map has not activated the source, so getMyLocation still
        // works while the position dot is hidden.
        myLocation = location;
        if (locationChangedListener != null) {
            locationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /** React Native lets a callback answer once: the first drag that ends answers it. */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (dragCallback != null) {
            WritableMap position = new WritableNativeMap();
            position.putDouble("latitude", marker.getPosition().latitude);
            position.putDouble("longitude", marker.getPosition().longitude);
            dragCallback.invoke(position);
            dragCallback = null;
        }
    }
}
