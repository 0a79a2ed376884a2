/*
 * Pairs a map coordinate with a time value; Route and RouteWriter create these, using time 0 where
 * no time is known, and the getters only read the two fields.
 */
package com.melletor.karttaselaincore.routes;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class RoutePoint {
    private LatLng latLng;
    private long time;

    public RoutePoint(LatLng coordinate, long time) {
        latLng = coordinate;
        this.time = time;
    }

    public double getLatitude() {
        return latLng.getLatitude();
    }

    public double getLongitude() {
        return latLng.getLongitude();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getAltitude() {
        // Altitude is not stored, always zero
        return 0;
    }

    public long getTime() {
        return time;
    }
}
