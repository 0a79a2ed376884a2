package com.melletor.karttaselaincore.map.overlays;

import android.location.Location;

import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;

import java.lang.reflect.Method;

/**
 * Mapbox's user location overlay with its last fix open to subclasses and the location arrow
 * drawn along the bearing that a subclass sets.
 */
public class BearingLocationOverlay extends UserLocationOverlay {

    // the last fix, kept in step with the overlay's own
    protected Location mLocation;

    // direction of the location arrow in degrees
    protected double mBearing;

    private static Method invalidateMethod;

    public BearingLocationOverlay(GpsLocationProvider myLocationProvider, MapView mapView) {
        super(myLocationProvider, mapView);
    }

    @Override
    public void onLocationChanged(Location location, GpsLocationProvider source) {
        super.onLocationChanged(location, source);
        mLocation = getLastFix();
    }

    @Override
    public boolean enableMyLocation() {
        boolean enabled = super.enableMyLocation();
        mLocation = getLastFix();
        return enabled;
    }

    @Override
    protected void drawMyLocation(ISafeCanvas canvas, MapView mapView, Location lastFix) {
        Location location = new Location(lastFix);
        location.setBearing((float) mBearing);
        super.drawMyLocation(canvas, mapView, location);
    }

    /**
     * Redraws the location, with Mapbox's own (private) invalidate.
     */
    protected void invalidate() {
        try {
            if (invalidateMethod == null) {
                Method method = UserLocationOverlay.class.getDeclaredMethod("invalidate");
                method.setAccessible(true);
                invalidateMethod = method;
            }
            invalidateMethod.invoke(this);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
