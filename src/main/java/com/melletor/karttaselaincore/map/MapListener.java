package com.melletor.karttaselaincore.map;

/**
 * A map listener that also hears the scale of each pinch, e.g. 1.5 while pinching out and 0.8
 * while pinching in. ProjectedMapView tells it.
 */
public interface MapListener extends com.mapbox.mapboxsdk.events.MapListener {
    void onScale(float value);
}
