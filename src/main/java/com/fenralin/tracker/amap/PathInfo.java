package com.fenralin.tracker.amap;

import com.amap.api.maps.model.LatLng;

/** One kept point of a path; speed and distance describe the segment from it to the next point. */
public class PathInfo {
    public LatLng latLng;
    public boolean isOnFoot;
    public double speed;
    public double distance;
    public String locationTime;

    public PathInfo(LatLng latLng, boolean isOnFoot) {
        this.latLng = latLng;
        this.isOnFoot = isOnFoot;
    }
}
