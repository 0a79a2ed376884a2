// Stands in for IProjectionMath of the patched Mapbox 0.7.x fork the app was written against (no published
// artifact has it): a map layer's own lat/long <-> map pixel math. The app's ProjectedMapView and
// map.projection.Projection hand mapbox-android-sdk 0.7.4's projection over to it.
package com.mapbox.mapboxsdk.views.util;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface IProjectionMath {
    double getMinLatitude();
    double getMaxLatitude();
    double getMinLongitude();
    double getMaxLongitude();
    PointF latLongToPixelXY(double latitude, double longitude, float levelOfDetail, PointF pixelCoordinates);
    LatLng pixelXYToLatLong(double pixelX, double pixelY, float levelOfDetail);
}
