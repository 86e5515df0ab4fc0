package com.fenralin.tracker.amap;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/** Makes the map views that AMapModule finds by their React tag. */
public class MyAMapViewManager extends SimpleViewManager<MyAMapView> {

    @Override
    public String getName() {
        return "GDMapView";
    }

    @Override
    protected MyAMapView createViewInstance(ThemedReactContext reactContext) {
        return new MyAMapView(reactContext);
    }
}
