package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;

import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.views.MapView;

/**
 * The map's own location overlay: the compass location overlay whose sensors run between start
 * and stop, and which tells its listener each new orientation.
 */
public class LocationOverlay extends CompassLocationOverlay {

    /**
     * Receives each orientation, in degrees, that the overlay publishes.
     */
    public interface OrientationListener {
        void onOrientationChanged(double orientation);
    }

    private OrientationListener orientationListener;

    // NaN until the first orientation is published
    private double orientation = Double.NaN;

    public LocationOverlay(Context context, GpsLocationProvider myLocationProvider, MapView mapView,
                           int sensorAverageWindowSize, double minBearingChange, int minTimeIntervalMillis) {
        super(context, myLocationProvider, mapView, sensorAverageWindowSize, minBearingChange, minTimeIntervalMillis);
        setBearingListener(new BearingListener() {
            @Override
            public void onBearingChanged(double bearing) {
                orientation = bearing;
                if (orientationListener != null) {
                    orientationListener.onOrientationChanged(bearing);
                }
            }
        });
    }

    public void setOrientationListener(OrientationListener listener) {
        this.orientationListener = listener;
    }

    /**
     * The last published orientation in degrees, NaN before the first.
     */
    public double getOrientation() {
        return orientation;
    }

    public void start() {
        registerSensors();
    }

    public void stop() {
        unregisterSensors();
    }
}
