/*
 * Hands Mapbox's lat/long to map pixel conversion to the layer's IProjectionMath, while screen
 * offsets still come from Mapbox's Projection. Both directions shift by half the world size, so
 * map pixels are measured from the world's centre.
 */
package com.melletor.karttaselaincore.map.projection;

import android.graphics.PointF;
import android.graphics.Rect;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.util.GeometryMath;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;

import java.lang.reflect.Method;

/**
 * The map view's projection with its lat/long <-> map pixel math handed to the layer's
 * IProjectionMath; screen offsets and rotation stay with Mapbox's Projection.
 */
public class Projection extends com.mapbox.mapboxsdk.views.util.Projection {

    /**
     * Cached after the first lookup and shared by all instances.
     */
    private static Method wrapMethod;

    private final IProjectionMath projectionMath;

    public Projection(MapView mapView, IProjectionMath projectionMath) {
        super(mapView);
        this.projectionMath = projectionMath;
    }

    /**
     * The layer's lat/long <-> map pixel math.
     */
    public IProjectionMath getProjectionMath() {
        return projectionMath;
    }

    /**
     * Mapbox's own wrap, which it keeps private.
     */
    public static double wrap(double n, double minValue, double maxValue, double interval) {
        try {
            if (wrapMethod == null) {
                Method method = com.mapbox.mapboxsdk.views.util.Projection.class.getDeclaredMethod("wrap", double.class, double.class, double.class, double.class);
                method.setAccessible(true);
                wrapMethod = method;
            }
            // The method is static, so it is invoked with a null receiver.
            return (Double) wrapMethod.invoke(null, n, minValue, maxValue, interval);
        } catch (ReflectiveOperationException exception) {
            // Reflection failures become an unchecked exception.
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public ILatLng fromPixels(float x, float y) {
        Rect screenRect = getIntrinsicScreenRect();
        // Example: at a world 512 pixels wide (half 256), screen point (10,20) with rect left -100
        // and top -50 gives world pixel (166,226). The int casts drop fractions of a touch point.
        return pixelXYToLatLong(screenRect.left + (int) x + getHalfWorldSize(), screenRect.top + (int) y + getHalfWorldSize());
    }

    @Override
    public LatLng pixelXYToLatLong(double pixelX, double pixelY) {
        return projectionMath.pixelXYToLatLong(pixelX, pixelY, getZoomLevel());
    }

    @Override
    public PointF toMapPixels(double latitude, double longitude, PointF reuse) {
        PointF out = projectionMath.latLongToPixelXY(latitude, longitude, getZoomLevel(), GeometryMath.reusable(reuse));
        // Example: at a world 512 pixels wide, the world's centre pixel (256,256) becomes (0,0).
        float halfWorldSize = mapSize(getZoomLevel()) >> 1;
        out.offset(-halfWorldSize, -halfWorldSize);
        return out;
    }
}
