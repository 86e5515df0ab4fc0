/*
 * Runs AMap place searches and input-tip lookups and returns the places to a React Native callback
 * as an array of maps. The current query, its optional circular bound and the callbacks are fields
 * shared by all requests. A new request replaces them, so only the latest request's callbacks are
 * held. selectPoiPage reuses the stored query to fetch another page. When a map view was given,
 * every place returned also becomes a marker on it.
 */
package com.fenralin.tracker.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.List;

/** Place searches and input tips through AMap's search SDK; found places are marked on the map view. */
public class PoiSearchBiz implements PoiSearch.OnPoiSearchListener, Inputtips.InputtipsListener {

    private final ReactApplicationContext reactContext;
    private final MyAMapView mapView;
    /**
     * Kept for selectPoiPage, and null until the first doSearchQuery.
     */
    private PoiSearch.Query query;
    /**
     * Set only by the bounded doSearchQuery; null means no bound is applied.
     */
    private PoiSearch.SearchBound bound;
    private Callback callback;
    /**
     * The error callback of the bounded search. It is null for the other requests, whose failures
     * go to callback.
     */
    private Callback fail;

    public PoiSearchBiz(ReactApplicationContext reactContext, MyAMapView mapView) {
        this.reactContext = reactContext;
        this.mapView = mapView;
    }

    public void doSearchQuery(String keywords, String city, int pageSize, Callback callback) {
        query = new PoiSearch.Query(keywords, "", city);
        query.setPageSize(pageSize);
        // Cleared so that a bound from an earlier bounded search does not carry over, including
        // into later selectPoiPage calls.
        bound = null;
        search(callback, null);
    }

    public void doSearchQuery(String keywords, String city, int pageSize, int radius, LatLonPoint center,
                              Callback success, Callback fail) {
        query = new PoiSearch.Query(keywords, "", city);
        query.setPageSize(pageSize);
        // A circle of the given radius around center, which selectPoiPage keeps for later pages.
        bound = new PoiSearch.SearchBound(center, radius);
        search(success, fail);
    }

    public void selectPoiPage(int pageIndex, Callback callback) {
        if (query == null) {
            // Before any search has run, the callback gets this message string instead of places.
            callback.invoke("请先使用poi查询再跳转指定的结果页");
            return;
        }
        // Only the page number changes; the keywords, city, page size and bound stay those of the
        // last query.
        query.setPageNum(pageIndex);
        search(callback, null);
    }

    private void search(Callback success, Callback fail) {
        this.callback = success;
        this.fail = fail;
        PoiSearch poiSearch = new PoiSearch(reactContext, query);
        if (bound != null) {
            poiSearch.setBound(bound);
        }
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    public void poiInputTip(String text, String city, Callback callback) {
        // fail is left as the last search set it, and onGetInputtips reports errors through
        // callback.
        this.callback = callback;
        Inputtips inputtips = new Inputtips(reactContext, new InputtipsQuery(text, city));
        inputtips.setInputtipsListener(this);
        inputtips.requestInputtipsAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // The bounded search reports failure on its own error callback and the others on the
        // success callback, as a string such as "poi search failed: 27".
        if (code != 1000) {
            (fail != null ? fail : callback).invoke("poi search failed: " + code);
            return;
        }
        WritableArray places = new WritableNativeArray();
        // Each result gets the shared fields from place plus city, district and distance. place
        // also adds its marker.
        for (PoiItem item : result.getPois()) {
            WritableMap place = place(item.getTitle(), item.getSnippet(), item.getLatLonPoint());
            place.putString("city", item.getCityName());
            place.putString("district", item.getAdName());
            place.putInt("distance", item.getDistance());
            places.pushMap(place);
        }
        callback.invoke(places);
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int code) {
        if (code != 1000) {
            callback.invoke("input tips failed: " + code);
            return;
        }
        WritableArray places = new WritableNativeArray();
        for (Tip tip : tips) {
            if (tip.getPoint() == null) {
                continue; // a tip for a category or a bus line has no position
            }
            // district is the only field added beyond the shared ones; a tip carries no city or
            // distance.
            WritableMap place = place(tip.getName(), tip.getAddress(), tip.getPoint());
            place.putString("district", tip.getDistrict());
            places.pushMap(place);
        }
        callback.invoke(places);
    }

    /**
     * point must not be null, which is why tips without a position are skipped before this call.
     */
    private WritableMap place(String name, String address, LatLonPoint point) {
        WritableMap place = new WritableNativeMap();
        place.putString("name", name);
        place.putString("address", address);
        place.putDouble("latitude", point.getLatitude());
        place.putDouble("longitude", point.getLongitude());
        // With a null mapView, places are only returned and not marked. Markers go into
        // MarkerUtil's shared list, so clearMarker removes them.
        if (mapView != null) {
            MarkerUtil.addMarkerToMap(mapView.getAmap(), new LatLng(point.getLatitude(), point.getLongitude()), name, address);
        }
        return place;
    }
}
