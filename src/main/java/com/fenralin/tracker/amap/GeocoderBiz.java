/*
 * Turns addresses into coordinates and coordinates into addresses with AMap's asynchronous
 * GeocodeSearch. Both public methods go through search, which makes a fresh GeocodeSearch with a
 * listener bound to the caller's callback. On success the callback gets a map. On failure the same
 * callback gets a string with the result code, so JS has to tell the two apart.
 */
package com.fenralin.tracker.amap;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

/** Address to position and back through AMap's search SDK; each request answers its own callback. */
public class GeocoderBiz {

    private final ReactApplicationContext reactContext;

    public GeocoderBiz(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void getGeoCoding(String address, Callback callback) {
        search(callback).getFromLocationNameAsyn(new GeocodeQuery(address, ""));
    }

    public void getReGeoCoding(double latitude, double longitude, Callback callback) {
        // Looks for the address within a radius of 200 around the point, in AMap's coordinate
        // system through GeocodeSearch.AMAP.
        search(callback).getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), 200, GeocodeSearch.AMAP));
    }

    /**
     * A new search object per request means a later request cannot take over an earlier one's
     * listener, even while the earlier one is still waiting.
     */
    private GeocodeSearch search(final Callback callback) {
        GeocodeSearch search = new GeocodeSearch(reactContext);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                // Any code other than 1000, or a result without an address, counts as failure. For
                // example, code 27 answers "regeocode failed: 27" instead of a map.
                if (code != 1000 || result == null || result.getRegeocodeAddress() == null) {
                    callback.invoke("regeocode failed: " + code);
                    return;
                }
                RegeocodeAddress address = result.getRegeocodeAddress();
                WritableMap map = new WritableNativeMap();
                map.putString("address", address.getFormatAddress());
                map.putString("city", address.getCity());
                map.putString("district", address.getDistrict());
                callback.invoke(map);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int code) {
                // Even with code 1000, an empty address list counts as failure. When several
                // addresses match, only the one at index 0 is reported.
                if (code != 1000 || result == null || result.getGeocodeAddressList().isEmpty()) {
                    callback.invoke("geocode failed: " + code);
                    return;
                }
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                WritableMap map = new WritableNativeMap();
                map.putString("address", address.getFormatAddress());
                map.putDouble("latitude", address.getLatLonPoint().getLatitude());
                map.putDouble("longitude", address.getLatLonPoint().getLongitude());
                callback.invoke(map);
            }
        });
        return search;
    }
}
