package com.melletor.karttaselaincore.map.projection;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The layers' projection math against coordinates worked out independently (Krüger series for
 * ETRS-TM35FIN, ellipsoidal Mercator for EPSG:3395). Map pixels span the layer's grid: TM35FIN
 * E -548576 .. 1548576, N 8388608 .. 6291456; EPSG:3395 x 1591393 .. 3688545, y 10097152 .. 8000000.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {

    private static final float ZOOM = 10;

    /** Map pixel of a projected coordinate in a grid with the given west and north edges. */
    private static double[] pixel(double x, double y, double west, double north) {
        double size = com.mapbox.mapboxsdk.views.util.Projection.mapSize(ZOOM);
        return new double[] {(x - west) / 2097152.0 * size, (north - y) / 2097152.0 * size};
    }

    private static void assertBothWays(IProjectionMath math, double lat, double lon, double[] expected) {
        PointF point = math.latLongToPixelXY(lat, lon, ZOOM, null);
        assertEquals(expected[0], point.x, 0.5);
        assertEquals(expected[1], point.y, 0.5);
        LatLng back = math.pixelXYToLatLong(expected[0], expected[1], ZOOM);
        assertEquals(lat, back.getLatitude(), 1e-6);
        assertEquals(lon, back.getLongitude(), 1e-6);
    }

    @Test
    public void tm35FinBothWays() {
        Tm35FinProjection math = new Tm35FinProjection();
        // on the central meridian 27° E: E 500000, N 6651411.19
        assertBothWays(math, 60.0, 27.0, pixel(500000.0, 6651411.19, -548576.0, 8388608.0));
        // Helsinki
        assertBothWays(math, 60.1699, 24.9384, pixel(385611.32, 6672118.38, -548576.0, 8388608.0));
        // Lapland, west of the zone
        assertBothWays(math, 69.0, 21.0, pixel(260360.81, 7666089.70, -548576.0, 8388608.0));
    }

    @Test
    public void worldMercatorBothWays() {
        WorldMercatorProjection math = new WorldMercatorProjection();
        assertBothWays(math, 60.1699, 24.9384, pixel(2776129.99, 8400558.98, 1591393.0, 10097152.0));
        assertBothWays(math, 65.0, 25.0, pixel(2782987.27, 9569603.11, 1591393.0, 10097152.0));
    }
}
