/*
 * Groups the tracker's native pieces for React Native. Each call to createNativeModules builds a
 * new TrackerAppModule and a new AMapModule on the given context. createViewManagers supplies the
 * manager of the AMap map view.
 */
package com.bravonor.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenralin.tracker.amap.AMapModule;
import com.fenralin.tracker.amap.MyAMapViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TrackerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new TrackerAppModule(reactContext),
                new AMapModule(reactContext)
        );
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JS modules are declared, so the list is empty.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The map view's manager registers its views under the name GDMapView.
        return Arrays.<ViewManager>asList(new MyAMapViewManager());
    }
}
