/*
 * Gets GPS positions from Android's LocationManager and passes them to React Native callbacks.
 * startLocation stores the success and error callbacks and checks the fine-location permission. It
 * then asks for one fix or for repeated fixes, delivered on the main looper. onLocationChanged and
 * fail each answer their callback at most once and then drop it.
 */
package com.fenralin.tracker.amap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

/** Locates the device through its GPS, once or until stopped. */
public class LocationBiz implements LocationListener {

    private final ReactApplicationContext reactContext;
    private final LocationManager locationManager;
    /**
     * Both callbacks are replaced on every startLocation call. After answering, each is set to
     * null, so later fixes or failures are ignored until the next start.
     */
    private Callback callback;
    private Callback errCallback;

    public LocationBiz(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocation(Boolean isOneTime, Callback callback, Callback errCallback) {
        this.callback = callback;
        this.errCallback = errCallback;
        // Without the permission, no request is made and the error callback gets "no location
        // permission".
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            fail("no location permission");
            return;
        }
        try {
            if (isOneTime) {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
            } else {
                // Asks for an update at most every 2000 ms with no minimum distance. Only the
                // first update reaches the callback, because it is cleared after answering.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this, Looper.getMainLooper());
            }
        } catch (IllegalArgumentException e) {
            // LocationManager throws this when it does not accept the provider, for example when
            // the device has no GPS provider. The exception text goes to the error callback.
            fail(e.toString());
        }
    }

    /** React Native lets each callback answer once: the first fix or failure answers. */
    @Override
    public void onLocationChanged(Location location) {
        if (callback != null) {
            WritableMap map = new WritableNativeMap();
            map.putDouble("latitude", location.getLatitude());
            map.putDouble("longitude", location.getLongitude());
            map.putDouble("accuracy", location.getAccuracy());
            map.putDouble("altitude", location.getAltitude());
            map.putDouble("speed", location.getSpeed());
            map.putDouble("bearing", location.getBearing());
            // Milliseconds since the epoch, passed on as a double.
            map.putDouble("time", location.getTime());
            map.putString("provider", location.getProvider());
            callback.invoke(map);
            callback = null;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Turning GPS off while waiting answers, for example, "gps disabled", unless the error
        // callback has already answered.
        fail(provider + " disabled");
    }

    private void fail(String reason) {
        if (errCallback != null) {
            errCallback.invoke(reason);
            errCallback = null;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }
}
