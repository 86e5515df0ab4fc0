/*
 * Exposes an AMap map view to React Native. Each method that takes a viewId first resolves the
 * native view by its tag into the shared mapView field, then moves the camera, adds or clears
 * markers, or draws circles and paths. Searches and geocoding go to helper objects that answer
 * through JavaScript callbacks. Marker references persist between calls: jumpTo and selectMarker
 * act on the marker that addMarker or addMarkerWithCallback last stored, and showTracker swaps its
 * two markers and restarts a Timer that blinks the tracker. drawPath filters a JSON track,
 * classifies each segment by speed, then draws or animates it segment by segment.
 */
package com.fenralin.tracker.amap;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.animation.AlphaAnimation;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiSearch;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMapModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext = null;
    /**
     * The view most recently resolved by setMyAMapView. Methods without a viewId, such as
     * getPOIAroundSearchResult, use whatever view an earlier call left here, which may be null.
     */
    private MyAMapView mapView;
    /**
     * Shared across searches so selectPoiPage can page through the last search's results. The
     * search methods create it lazily, and poiInputTip replaces it outright.
     */
    private PoiSearchBiz poiSearchBiz;
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    /**
     * Created once by setGeocoderBiz and reused by getGeoCoding and getReGeoCoding; getMyLocation
     * and getMyCurrPosition build their own instance instead.
     */
    private GeocoderBiz geocoderBiz;
    /**
     * Last marker stored by addMarker or addMarkerWithCallback; jumpTo and selectMarker centre on
     * it. Markers added by changeCamera and addMarkerWithInfoToMap are not kept here.
     */
    private Marker screenPosition;
    /**
     * Blinking marker of the tracked position, replaced on each showTracker call and animated by
     * anim.
     */
    private Marker trackerPosition;
    private Marker bigPosition;
    /**
     * Set when showTracker runs before the map knows the user's location, so a later showTracker
     * still fits both points. It is cleared once the user's location goes into the bounds.
     */
    private boolean needBound;
    private Timer timer;

    public AMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "RCTGDMapView";
    }

    private final String longitude = "longitude";
    private final String latitude = "latitude";
    private final String radius = "radius";
    private final String battery = "battery";

    @Override
    public @Nullable
    Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        PackageManager pm = this.reactContext.getPackageManager();
        String packageName = this.reactContext.getPackageName();

        // These defaults stay when the package lookup fails, so JavaScript gets all three keys,
        // with buildNumber 0 in that case; buildVersion is never overwritten.
        constants.put("appVersion", "not available");
        constants.put("buildVersion", "not available");
        constants.put("buildNumber", 0);

        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            constants.put("appVersion", pInfo.versionName);
            constants.put("buildNumber", pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return constants;
    }

    /**
     * Looks the native view up by its React tag in the current activity. findViewById yields null
     * when no view has that tag, which is why callers test mapView before use. The result
     * overwrites the shared field on every call.
     */
    private void setMyAMapView(int tag) {
        this.mapView = this.reactContext.getCurrentActivity().findViewById(tag);
    }

    private void setGeocoderBiz() {
        if (null == this.geocoderBiz) {
            geocoderBiz = new GeocoderBiz(reactContext);
        }
    }

    @ReactMethod
    public void hide(int viewId) {
        // Only resolves and stores the view for later calls.
        this.setMyAMapView(viewId);
    }

    @ReactMethod
    public void changeCamera(int viewId, ReadableMap position) {
        this.setMyAMapView(viewId);
        LatLng latLng = new LatLng(position.getDouble(latitude), position.getDouble(longitude));

        if (mapView != null) {
            // Zoom 18 with tilt 30 and bearing 30. The marker added next is not stored in
            // screenPosition, so jumpTo and selectMarker ignore it.
            mapView.changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 30)));
            MarkerUtil.addMarkerToMap(mapView.getAmap(), latLng, "title", "");
        }
    }

    @ReactMethod
    public void setZoom(int viewId, int zoomLevel) {
        this.setMyAMapView(viewId);

        if (mapView != null) {
            mapView.changeCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }

    @ReactMethod
    public void hideMyCurrPosition(int viewid) {
        this.setMyAMapView(viewid);

        if (mapView != null) {
            mapView.hideMyCurrPosition();
        }
    }

    @ReactMethod
    public void jumpTo(int viewId, ReadableMap position) {
        this.setMyAMapView(viewId);

        if (mapView != null) {
            // A stored marker takes precedence, so the given position is read only when no marker
            // has been stored yet.
            if (screenPosition != null) {
                mapView.changeCamera(CameraUpdateFactory.newLatLngZoom(screenPosition.getPosition(), 16));
            } else {
                final double latitude = position.getDouble("latitude");
                final double longitude = position.getDouble("longitude");
                LatLng latLng = new LatLng(latitude, longitude);
                mapView.changeCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }

        }
    }

    @ReactMethod
    public void addMarker(int viewId, ReadableMap position, String title, String detail) {
        this.setMyAMapView(viewId);
        LatLng latLng = new LatLng(position.getDouble(latitude), position.getDouble(longitude));

        if (mapView != null) {
            // With a battery key, locationTime must also be present as a string, and that marker
            // variant has its info window opened at once.
            if (position.hasKey(battery)) {
                screenPosition = MarkerUtil.addMarkerToMap(mapView.getAmap(), latLng, title, detail, position.getString(battery), position.getString("locationTime"), false);
                screenPosition.showInfoWindow();
            } else {
                screenPosition = MarkerUtil.addMarkerToMap(mapView.getAmap(), latLng, title, detail);
            }
        }
    }

    /**
     * Runs one blink cycle: a fade from full to 20 percent opacity over 1500 ms, then the end
     * listener fades back in over another 1500 ms, so a cycle spans the 3000 ms period that
     * startTimer uses. It runs on the UI thread and needs trackerPosition to be set.
     */
    public void anim() {
        //设置渐显渐隐动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.2f);
        alphaAnimation.setDuration(1500);  //动画时间
        trackerPosition.setAnimation(alphaAnimation);
        trackerPosition.startAnimation();

        trackerPosition.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {
                AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.2f, 1f);
                alphaAnimation2.setDuration(1500);  //动画时间
                trackerPosition.setAnimation(alphaAnimation2);
                trackerPosition.startAnimation();
            }
        });
    }

    public void startTimer() {
        // A cancelled Timer stops its thread and cannot schedule again, hence a fresh Timer is
        // created after cancelling.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the marker animation is
                // posted to the UI thread.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        anim();
                    }
                });
            }
        };

        // The first blink starts at once, then repeats every 3000 ms.
        timer.schedule(task, 0, 3000);
    }

    @ReactMethod
    public void showTracker(int viewId, ReadableMap position) {
        this.setMyAMapView(viewId);

        boolean firstTime = position.getBoolean("firstTime");
        LatLng latLng = new LatLng(position.getDouble(latitude), position.getDouble(longitude));

        if (mapView != null) {
            // Both tracker markers are removed before new ones are added, so only one tracker pair
            // is on the map at a time.
            if (bigPosition != null) {
                MarkerUtil.removeMarker(bigPosition);
            }

            if (trackerPosition != null) {
                MarkerUtil.removeMarker(trackerPosition);
            }

            // Without a user location the view starts locating, and needBound records that the
            // bounds still lack it. Example: the first call has no fix, so the bounds hold only
            // the tracker; a later call made after a fix includes both points and clears
            // needBound.
            if (mapView.getMyLocation() == null) {
                mapView.startLocation();
                needBound = true;
            } else {
                if (needBound) {

                }
            }

            bigPosition = MarkerUtil.addBigToMap(mapView.getAmap(), latLng, firstTime);
            trackerPosition = MarkerUtil.addTrackerToMap(mapView.getAmap(), latLng, firstTime);

            // Each call replaces the previous call's Timer, so only this tracker blinks.
            startTimer();

            // Fitting happens on the first call, or while the user's location is still missing
            // from the bounds; 60 is the padding passed to newLatLngBounds.
            if (firstTime || needBound) {
                mapView.getAmap().getUiSettings().setMyLocationButtonEnabled(true);
                LatLngBounds.Builder newBounds = new LatLngBounds.Builder();
                newBounds.include(latLng);

                // needBound is cleared only when the user's location actually went into the
                // bounds; otherwise the next call tries again.
                if (mapView.getMyLocation() != null) {
                    LatLng my = new LatLng(mapView.getMyLocation().getLatitude(), mapView.getMyLocation().getLongitude());
                    newBounds.include(my);
                    needBound = false;
                }

                mapView.getAmap().animateCamera(CameraUpdateFactory.newLatLngBounds(newBounds.build(), 60));
            }
        }
    }

    /**
     * Registers the drag callback on the view, then stores the new marker as screenPosition. It
     * uses the MarkerUtil overload with a trailing true flag, not the one addMarker uses.
     */
    @ReactMethod
    public void addMarkerWithCallback(int viewId, ReadableMap position, String title, String detail, Callback dragCallback) {
        this.setMyAMapView(viewId);
        LatLng latLng = new LatLng(position.getDouble(latitude), position.getDouble(longitude));

        if (mapView != null) {
            mapView.setDragCallback(dragCallback);
            screenPosition = MarkerUtil.addMarkerToMap(mapView.getAmap(), latLng, title, detail, true);
        }
    }

    @ReactMethod
    public void selectMarker(int viewId) {
        this.setMyAMapView(viewId);

        // Does nothing until addMarker or addMarkerWithCallback has stored a marker.
        if (mapView != null && screenPosition != null) {
            mapView.changeCamera(CameraUpdateFactory.newLatLngZoom(screenPosition.getPosition(), 16));
        }
    }

    @ReactMethod
    public void addMarkerWithInfoToMap(int viewId, ReadableMap position, String title, String detail) {
        this.setMyAMapView(viewId);
        LatLng latLng = new LatLng(position.getDouble(latitude), position.getDouble(longitude));

        if (mapView != null) {
            // The marker is not kept, so jumpTo and selectMarker do not see it.
            MarkerUtil.addMarkerToMap(this.mapView.getAmap(), latLng, title, detail);
        }
    }

    @ReactMethod
    public void clearAllMarkers(int viewId) {
        this.setMyAMapView(viewId);

        if (mapView != null) {
            // Field references such as screenPosition and trackerPosition keep the values they
            // had.
            MarkerUtil.clearMarker(mapView.getAmap());
        }
    }

    @ReactMethod
    public void getMyLocation(int viewId, Callback callback) {
        this.setMyAMapView(viewId);

        if (mapView != null) {
            // The map's own location is tried first. A null result, or a latitude of exactly 0,
            // counts as no fix and falls back to the view's location.
            Location location = mapView.getAmap().getMyLocation();
            if (location == null || location.getLatitude() == 0)
                location = mapView.getMyLocation();

            // With no usable fix the view starts locating, and the callback is not invoked by this
            // call.
            if (location != null && location.getLatitude() != 0) {
                GeocoderBiz geocoderBiz = new GeocoderBiz(reactContext);
                geocoderBiz.getReGeoCoding(location.getLatitude(), location.getLongitude(), callback);
            } else {
                mapView.startLocation();
            }
        }
    }

    @ReactMethod
    public void getMyCurrPosition(int viewId, Callback callback) {
        this.setMyAMapView(viewId);

        if (mapView != null) {
            // Unlike getMyLocation, there is no fallback and no zero-latitude check; with no
            // location the callback is not invoked.
            Location location = mapView.getAmap().getMyLocation();

            if (location != null) {
                GeocoderBiz geocoderBiz = new GeocoderBiz(reactContext);
                geocoderBiz.getReGeoCoding(location.getLatitude(), location.getLongitude(), callback);
            }
        }
    }

    @ReactMethod
    public void getPOISearchResult(int viewId, String keywords, Callback callback) {
        this.setMyAMapView(viewId);
        // The helper is created with the view resolved at that moment and then reused by later
        // searches.
        if (poiSearchBiz == null) {
            poiSearchBiz = new PoiSearchBiz(reactContext, mapView);
        }
        // Searches with an empty city and a page size of 100.
        poiSearchBiz.doSearchQuery(keywords, "", 100, callback);
    }

    @ReactMethod
    public void showMyCurrPosition(int viewId) {
        this.setMyAMapView(viewId);

        if (mapView != null) {
            mapView.showMyCurrPosition();
        }
    }

    /**
     * Takes no viewId, so a first-time helper is built with whatever mapView an earlier call
     * resolved. It reads keywords, city, latitude, longitude and radius from option, asks for
     * pages of 20, and reports to success or fail.
     */
    @ReactMethod
    public void getPOIAroundSearchResult(ReadableMap option, Callback success, Callback fail) {
        String searchKey = option.getString("keywords");
        String city = option.getString("city");
        double centerLatitude = option.getDouble("latitude");
        double centerLongitude = option.getDouble("longitude");
        int radius = option.getInt("radius");
        int pageSize = 20;
        LatLonPoint mLatLonPoint = new LatLonPoint(centerLatitude, centerLongitude);

        if (poiSearchBiz == null) {
            poiSearchBiz = new PoiSearchBiz(reactContext, mapView);
        }

        poiSearchBiz.doSearchQuery(searchKey, city, pageSize, radius, mLatLonPoint, success, fail);
    }

    @ReactMethod
    public void selectPoiPage(int pageIndex, Callback callback) {
        // Paging needs a prior search on the shared helper; otherwise the callback gets a message
        // string instead of results.
        if (poiSearchBiz != null) {
            poiSearchBiz.selectPoiPage(pageIndex, callback);
        } else {
            callback.invoke("请先使用poi查询再跳转指定的结果页");
        }
    }

    @ReactMethod
    public void poiInputTip(int viewId, String newText, String city, Callback callback) {
        this.setMyAMapView(viewId);
        // Always replaces the shared helper, so a later selectPoiPage goes through this instance,
        // not through an earlier search's.
        poiSearchBiz = new PoiSearchBiz(reactContext, mapView);
        poiSearchBiz.poiInputTip(newText, city, callback);
    }

    @ReactMethod
    public void startLocationOneTime(Boolean isOneTime, Callback callback, Callback errCallback) {
        // Uses a new LocationBiz for each call; isOneTime and both callbacks are passed straight
        // through.
        LocationBiz locationBiz = new LocationBiz(reactContext);
        locationBiz.startLocation(isOneTime, callback, errCallback);
    }

    public void startLocationOneTime() {
    }

    /**
     * 正地址编码
     *
     * @param address
     * @param callback
     */
    @ReactMethod
    public void getGeoCoding(String address, Callback callback) {
        // Creates the shared geocoder on first use.
        this.setGeocoderBiz();
        geocoderBiz.getGeoCoding(address, callback);
    }

    /***
     * 逆地址编码
     *
     * @param latitude
     * @param longitude
     * @param callback
     */
    @ReactMethod
    public void getReGeoCoding(double latitude, double longitude, Callback callback) {
        this.setGeocoderBiz();
        geocoderBiz.getReGeoCoding(latitude, longitude, callback);
    }


    /**
     * Parses a JSON array of points with latitude, longitude and a numeric locationtime in
     * milliseconds. It drops any point closer than 10 m to the last kept one, draws a single
     * polyline through the rest, and fits the camera with padding 16. Unlike drawPath, it adds no
     * markers and runs no simulation.
     */
    @ReactMethod
    public void drawPathOnMap(int viewId, String paths) {

        this.setMyAMapView(viewId);

        double maxGodEyeSpeed = 200;
        double minGodEyeDistance = 6000.0f;
        double maxWalkSpeed = 10;
        double minWalkDistance = 10.0f;


        List<PathInfo> mOriginList = new ArrayList<>();

        try {
            JSONArray pathArray = new JSONArray(paths);

            double lastLocationTime = 0;
            LatLng oldLatlng = null;
            PathInfo lastPathInfo = null;
            for (int i = 0; i < pathArray.length(); i++) {
                JSONObject object = pathArray.getJSONObject(i);
                LatLng newLatlng = new LatLng(object.getDouble("latitude"), object.getDouble("longitude"));
                // oldLatlng moves only when a point is kept, so the 10 m test measures from the
                // last kept point, not the previous raw one. For example, with A, then B 5 m from
                // A (dropped), then C 50 m from A 20000 ms later, segment A to C gets 9 km/h.
                if (mOriginList.size() > 0) {
                    float distance = AMapUtils.calculateLineDistance(newLatlng, oldLatlng);
                    if (distance < minWalkDistance) {
                        continue;
                    }

                    oldLatlng = newLatlng;
                    double locationTime = object.getDouble("locationtime");
                    double timeSpan = locationTime - lastLocationTime;
                    lastLocationTime = locationTime;
                    timeSpan = timeSpan / 1000.0;
                    // Speed in km/h, as in drawPath. Segment distance is not stored here.
                    double speed = distance / timeSpan;
                    speed = speed * 60.0;
                    speed = speed * 60.0;
                    speed /= 1000;

                    // Speed is stored on the previous point and describes the segment leaving it,
                    // so the last point never gets one.
                    lastPathInfo.speed = speed;

                    PathInfo pathInfo;
                    // Every branch keeps the point; they differ only in the on-foot flag, which
                    // marks both ends of a walking segment. A zero time span gives infinite speed,
                    // which lands in the second branch.
                    if (speed < maxWalkSpeed && distance < minGodEyeDistance) {
                        // 步行
                        pathInfo = new PathInfo(newLatlng, true);
                        lastPathInfo.isOnFoot = true;
                        mOriginList.add(pathInfo);
                    } else if (speed > maxGodEyeSpeed) {
                        // 上天了
                        pathInfo = new PathInfo(newLatlng, false);
                        mOriginList.add(pathInfo);
                    } else {
                        // 普通的点
                        pathInfo = new PathInfo(newLatlng, false);
                        mOriginList.add(pathInfo);
                    }
                    lastPathInfo = pathInfo;
                } else {
                    // 初始点
                    oldLatlng = newLatlng;
                    lastLocationTime = object.getDouble("locationtime");

                    PathInfo pathInfo = new PathInfo(newLatlng, false);
                    lastPathInfo = pathInfo;
                    mOriginList.add(pathInfo);
                }
            }
        } catch (Exception ex) {
            // A malformed element or a missing key ends parsing here, and the points gathered
            // before it are still drawn.
            ex.printStackTrace();
        }

        if (mapView != null && mOriginList != null && mOriginList.size() > 0) {
            List<LatLng> list = new ArrayList<LatLng>();
            // The line runs through every kept point, and the camera bounds below include them all.
            for (int i = 0; i <= mOriginList.size() - 1; i++) {
                PathInfo pathInfo = mOriginList.get(i);
                list.add(pathInfo.latLng);
            }


            mapView.drawPath(list);
            mapView.getAmap().moveCamera(CameraUpdateFactory.newLatLngBounds(
                    getBounds(mOriginList), 16));
        }

    }

    /**
     * Builds the smallest box that contains every point; a null list calls build on a builder with
     * nothing included.
     */
    private LatLngBounds getBounds(List<PathInfo> pointlist) {
        LatLngBounds bounds;
        LatLngBounds.Builder b = LatLngBounds.builder();
        if (pointlist == null) {
            bounds = b.build();
        } else {

            for (int i = 0; i < pointlist.size(); i++) {
                b.include(pointlist.get(i).latLng);
            }
            bounds = b.build();
        }
        return bounds;
    }

    @ReactMethod
    public void drawCircle(int viewId, ReadableMap paths) {
        this.setMyAMapView(viewId);
        LatLng latLng = new LatLng(paths.getDouble("latitude"), paths.getDouble("longitude"));
        // Any exception from the first attempt, including a missing radius key, falls back to a
        // range key. If that fails too, the method returns with nothing drawn.
        try {
            this.mapView.addCircle(latLng, paths.getDouble("radius"));
        } catch (Exception ex) {
            try {
                this.mapView.addCircle(latLng, paths.getDouble("range"));
            } catch (Exception exx) {
            }
        }
    }

    /**
     * Applies the same filtering and speed rules as drawPathOnMap, but each point also needs a
     * string locationTime in camelCase besides the numeric locationtime, and the segment distance
     * is stored too. It then marks every kept point and animates the track segment by segment. The
     * callback is invoked with no arguments on each early exit.
     */
    @ReactMethod
    public void drawPath(int viewId, String paths, Callback callback) {
        this.setMyAMapView(viewId);
        if (this.mapView == null) {
            // With no view, the callback fires at once with no arguments.
            callback.invoke();
            return;
        }

        double maxGodEyeSpeed = 200;
        double minGodEyeDistance = 6000.0f;
        double maxWalkSpeed = 10;
        double minWalkDistance = 10.0f;


        List<PathInfo> mOriginList = new ArrayList<>();

        try {
            JSONArray pathArray = new JSONArray(paths);

            double lastLocationTime = 0;
            LatLng oldLatlng = null;
            PathInfo lastPathInfo = null;
            for (int i = 0; i < pathArray.length(); i++) {
                JSONObject object = pathArray.getJSONObject(i);
                LatLng newLatlng = new LatLng(object.getDouble("latitude"), object.getDouble("longitude"));
                if (mOriginList.size() > 0) {
                    float distance = AMapUtils.calculateLineDistance(newLatlng, oldLatlng);
                    if (distance < minWalkDistance) {
                        continue;
                    }

                    oldLatlng = newLatlng;
                    double locationTime = object.getDouble("locationtime");
                    double timeSpan = locationTime - lastLocationTime;
                    lastLocationTime = locationTime;
                    timeSpan = timeSpan / 1000.0;
                    // Metres per second times 3600 / 1000 gives km/h, the unit of maxWalkSpeed
                    // and maxGodEyeSpeed; for example, 100 m over 10000 ms gives 36 km/h.
                    double speed = distance / timeSpan;
                    speed = speed * 60.0;
                    speed = speed * 60.0;
                    speed /= 1000;

                    lastPathInfo.speed = speed;
                    // distance feeds the walking test in the simulation loop below.
                    lastPathInfo.distance = distance;

                    PathInfo pathInfo;
                    if (speed < maxWalkSpeed && distance < minGodEyeDistance) {
                        // 步行
                        pathInfo = new PathInfo(newLatlng, true);
                        lastPathInfo.isOnFoot = true;
                        pathInfo.locationTime = object.getString("locationTime");
                        mOriginList.add(pathInfo);
                    } else if (speed > maxGodEyeSpeed) {
                        // 上天了
                        pathInfo = new PathInfo(newLatlng, false);
                        pathInfo.locationTime = object.getString("locationTime");
                        mOriginList.add(pathInfo);
                    } else {
                        // 普通的点
                        pathInfo = new PathInfo(newLatlng, false);
                        pathInfo.locationTime = object.getString("locationTime");
                        mOriginList.add(pathInfo);
                    }
                    lastPathInfo = pathInfo;
                } else {
                    // 初始点
                    oldLatlng = newLatlng;
                    lastLocationTime = object.getDouble("locationtime");

                    PathInfo pathInfo = new PathInfo(newLatlng, false);
                    pathInfo.locationTime = object.getString("locationTime");
                    lastPathInfo = pathInfo;
                    mOriginList.add(pathInfo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With fewer than two kept points there is no segment to show, so the map is cleared and
        // the callback fires at once.
        if (mOriginList.size() < 2) {
            mapView.clearPolylines();
            MarkerUtil.clearMarker(mapView.getAmap());
            callback.invoke();
            return;
        }

        MarkerUtil.clearMarker(mapView.getAmap());
        mapView.clearPolylines();
        // Markers are titled P0, P1 and so on in track order, and each carries its point's
        // locationTime string.
        for (int i = 0; i <= mOriginList.size() - 1; i++) {
            PathInfo pathInfo = mOriginList.get(i);
            MarkerUtil.addMarkerToMap(mapView.getAmap(), pathInfo.latLng, "P" + i, "pathpoint", "", pathInfo.locationTime, true);
        }

        if (mOriginList != null && mOriginList.size() > 1) {
            mapView.changeCamera(CameraUpdateFactory.newLatLngBounds(getBounds(mOriginList), 16));

            // 计算是否有需要模拟运行的点
            int needSimuCount = 0;
            // Counts the segments from i to i+1 whose start point has a speed of at most 200 km/h.
            // This matches exactly the segments the next loop hands to simulatePath or
            // simulateDrivePath, so the count passed to startSimulateDrivePath must change
            // whenever that loop's branch rule does.
            for (int i = 0; i <= mOriginList.size() - 2; i++) {
                PathInfo pathInfo = mOriginList.get(i);
                if (pathInfo.speed > 200) {  // 上天了

                } else {
                    if (pathInfo.speed < 10) {  // 步行

                    } else { // 普通点
                    }
                    needSimuCount++;
                }
            }

            mapView.startSimulateDrivePath(needSimuCount);

            // For example, start speeds of 5 km/h over 50 m, 300 km/h and 60 km/h give a count of
            // 2: the first segment walks via simulatePath, the second becomes a straight polyline,
            // and the third drives via simulateDrivePath. The literals 200, 10 and 6000 here do
            // not follow the local threshold variables.
            for (int i = 0; i <= mOriginList.size() - 2; i++) {
                PathInfo pathInfo = mOriginList.get(i);
                if (pathInfo.speed > 200) {  // 上天了
                    List<LatLng> list2 = new ArrayList<LatLng>();
                    list2.add(mOriginList.get(i).latLng);
                    list2.add(mOriginList.get(i + 1).latLng);
                    mapView.drawPath(list2);
                } else {
                    if (pathInfo.speed < 10 && pathInfo.distance < 6000.0f) {  // 步行
                        mapView.simulatePath(mOriginList.get(i).latLng, mOriginList.get(i + 1).latLng, callback);
                    } else { // 普通点
                        mapView.simulateDrivePath(mOriginList.get(i).latLng, mOriginList.get(i + 1).latLng, callback);
                    }
                }
            }

            // When every segment is a straight jump, no simulation receives the callback, so it is
            // invoked here.
            if (needSimuCount == 0)
                callback.invoke();
        }

    }
}
