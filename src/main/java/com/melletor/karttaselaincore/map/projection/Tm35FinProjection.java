/*
 * Converts between latitude/longitude and map pixels through a proj4j UTM zone 35 projection on
 * the GRS80 ellipsoid. Going forward, a point is wrapped and clamped, then projected to metres.
 * The result is shifted into a fixed square window 2097152 projected units wide and scaled by the
 * zoom level's map size. pixelXYToLatLong undoes these steps and then inverse-projects.
 * AssetsTileLayer also uses the static crs to derive its bounds.
 */
package com.melletor.karttaselaincore.map.projection;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;

public class Tm35FinProjection implements IProjectionMath {

    /**
     * Built once when the class loads from proj4 parameter strings, and shared by every caller.
     */
    public static final org.osgeo.proj4j.proj.Projection crs = new CRSFactory()
            .createFromParameters(null, new String[]{"+title=ETRS-TM35FIN", "+proj=utm", "+ellps=GRS80", "+zone=35"}).getProjection();

    @Override
    public double getMinLatitude() {
        return -80.0;
    }

    @Override
    public double getMaxLatitude() {
        return 84.0;
    }

    @Override
    public double getMinLongitude() {
        return -180.0;
    }

    @Override
    public double getMaxLongitude() {
        return 180.0;
    }

    @Override
    public PointF latLongToPixelXY(double latitude, double longitude, float levelOfDetail, PointF pixelCoordinates) {
        latitude = Projection.wrap(latitude, -90.0, 90.0, 180.0);
        longitude = Projection.wrap(longitude, -180.0, 180.0, 360.0);

        if (pixelCoordinates == null) {
            pixelCoordinates = new PointF();
        }

        // Clamped to the same limits the getters report, so a latitude of 88 is projected as 84.
        latitude = clamp(latitude, -80.0, 84.0);
        longitude = clamp(longitude, -180.0, 180.0);

        ProjCoordinate input = new ProjCoordinate();
        // proj4j takes longitude in x and latitude in y.
        input.x = longitude;
        input.y = latitude;

        ProjCoordinate output = new ProjCoordinate();
        output = crs.project(input, output);

        // An easting of -548576 gives 0 and 1548576 gives 1. A northing of 0x800000 gives 0 and
        // 0x600000 gives 1, so y grows southward.
        double map_x = (output.x - (-548576.0)) / 2097152.0 ;
        double map_y = (0x800000 - output.y) / 2097152.0 ;

        float size = Projection.mapSize(levelOfDetail);

        // Limited to size - 1 so the far edge lands on the last pixel: with size 512, a fraction
        // of 1.0 becomes 511, not 512.
        pixelCoordinates.x = (float) clamp(map_x * size, 0, size - 1);
        pixelCoordinates.y = (float) clamp(map_y * size, 0, size - 1);

        return pixelCoordinates;

    }

    @Override
    public LatLng pixelXYToLatLong(double pixelX, double pixelY, float levelOfDetail) {

        double size = Projection.mapSize(levelOfDetail);

        pixelX = Projection.wrap(pixelX, 0, size - 1, size);
        pixelY = Projection.wrap(pixelY, 0, size - 1, size);

        double map_x = clamp(pixelX, 0, size - 1);
        double map_y = clamp(pixelY, 0, size - 1);

        // Turns pixels into the 0..1 fraction the window formula expects. For example, pixel 256
        // of 512 becomes 0.5, which gives easting -548576 + 1048576 = 500000.
        map_x /= size;
        map_y /= size;

        ProjCoordinate input = new ProjCoordinate(-548576.0 + (map_x * 2097152.0), 0x800000 - (map_y * 2097152.0));

        ProjCoordinate output = new ProjCoordinate();
        output = crs.inverseProject(input, output);

        // inverseProject returns longitude in x and latitude in y, hence the swap for LatLng.
        return new LatLng(output.y, output.x);

    }

    /**
     * Returns n bounded to [minValue, maxValue]; if minValue exceeds maxValue the result is
     * maxValue.
     */
    private static double clamp(double n, double minValue, double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }

}
