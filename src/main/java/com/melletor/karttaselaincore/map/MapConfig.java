/*
 * Declares the map operations an embedding component hands to MapManager.setConfig; of these,
 * MapManager itself calls only getSourceName.
 */
package com.melletor.karttaselaincore.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface MapConfig {
    String getSourceName();
    LatLng getCenter();
    LatLng getLastLocation();
    float getZoomLevel();
    boolean moveToLocation(LatLng location, Integer zoom);
    void runWhenReady(Runnable runnable);
    void clearSelection();
    void refreshOverlays();
}
