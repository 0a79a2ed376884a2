/*
 * Collects coordinate helpers. It projects WGS84 to a TM35 grid through the shared proj4j
 * projection and converts grid or Mercator points back to WGS84 with spatial SQL on the sync
 * database. It also formats a position in both systems, groups items into clusters by distance,
 * and maps a value to a zoom level. The SQL conversions need SyncDatabase2 to supply a usable
 * database, and clusterItems removes items from the list it is given.
 */
package com.melletor.karttaselaincore.utils;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.map.d.ProjectionConfig;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jsqlite.Database;
import jsqlite.Stmt;

import org.osgeo.proj4j.ProjCoordinate;

public class GeoUtils {

    /**
     * Input goes to the projection as (longitude, latitude). GridPoint.x gets the projected y (Y)
     * and y gets x (X), both rounded to whole units.
     */
    public static GridPoint toTm35Grid(double latitude, double longitude) {
        ProjCoordinate projPoint = new ProjCoordinate();
        projPoint.x = longitude; // X
        projPoint.y = latitude; // Y

        ProjCoordinate result = ProjectionConfig.projection.project(new ProjCoordinate(longitude, latitude), new ProjCoordinate());

        return new GridPoint((int) Math.round(result.y), (int) Math.round(result.x));
    }

    public static LatLng etrsToWgs84(Context context, int n, int e) {
        Database database = SyncDatabase2.getInstance(context).getDatabase();

        try {
            // The SQL builds the same point twice, once for each output column, so each coordinate
            // is bound twice: e at 1 and 3 as X, and n at 2 and 4 as Y. The point is transformed
            // from SRID 3067 to 4326.
            Stmt stmt = database
                    .prepare("SELECT X(Transform(MakePoint(?, ?, 3067), 4326)) as lon, Y(Transform(MakePoint(?, ?, 3067), 4326)) as lat");

            try {
                stmt.bind(1, e);
                stmt.bind(2, n);
                stmt.bind(3, e);
                stmt.bind(4, n);

                // Returns null when the query yields no row or jsqlite throws; the statement is
                // closed in both cases.
                if (stmt.step()) {
                    double lon = stmt.column_double(0);
                    double lat = stmt.column_double(1);
                    return new LatLng(lat, lon);
                }
            } finally {
                stmt.close();
            }

        } catch (jsqlite.Exception e1) {
            e1.printStackTrace();
        }

        return null;
    }

    public static LatLng mercatorToWgs84(Context context, int y, int x) {
        Database database = SyncDatabase2.getInstance(context).getDatabase();

        try {
            // Uses the same scheme as etrsToWgs84 but starts from SRID 3395, with x bound as the
            // point's X and y as its Y.
            Stmt stmt = database
                    .prepare("SELECT X(Transform(MakePoint(?, ?, 3395), 4326)) as lon, Y(Transform(MakePoint(?, ?, 3395), 4326)) as lat");

            try {
                stmt.bind(1, x);
                stmt.bind(2, y);
                stmt.bind(3, x);
                stmt.bind(4, y);

                if (stmt.step()) {
                    double lon = stmt.column_double(0);
                    double lat = stmt.column_double(1);
                    return new LatLng(lat, lon);
                }
            } finally {
                stmt.close();
            }

        } catch (jsqlite.Exception e1) {
            e1.printStackTrace();
        }

        return null;
    }

    public static String formatCoordinates(Context context, LatLng pos) {
        // A null context yields an empty string and nothing is formatted.
        if (context == null) {
            return "";
        }

        String info = "";
        // Locale.US fixes the decimal point in the WGS84 line, while the grid line uses the
        // default locale. GridPoint.x, which holds the projected y, is passed as the first grid
        // value.
        info += String.format(Locale.US, context.getString(R.string.wgs84_coordinate_format), pos.getLatitude(), pos.getLongitude()) + "\n";
        GridPoint tm35Point = toTm35Grid(pos.getLatitude(), pos.getLongitude());
        info += String.format(context.getString(R.string.etrs_tm35fin_coordinate_format), tm35Point.x, tm35Point.y);

        return info;
    }

    /**
     * @return the clusters; the clustered items are removed from the given list
     */
    public static List<Cluster> clusterItems(List<ClusterItem> items, double maxDistanceLimit) {
        // Keeps extracting clusters from a working copy until it is empty, so every item ends up
        // in exactly one cluster, singletons included. The final loop therefore removes all of
        // these items from the caller's list.
        List<Cluster> result = new ArrayList<GeoUtils.Cluster>();
        List<ClusterItem> clusterContent = new ArrayList<GeoUtils.ClusterItem>(items);

        while (!clusterContent.isEmpty()) {
            Cluster cluster = extractCluster(clusterContent, maxDistanceLimit);

            if (cluster != null) {
                result.add(cluster);
            }
        }

        for (Cluster cluster : result) {
            items.removeAll(cluster.items);
        }

        return result;
    }

    private static Cluster extractCluster(List<ClusterItem> items, double maxDistanceLimit) {
        if (items.isEmpty()) {
            return null;
        }

        // Groups items around the first remaining item only: members are items closer to it than
        // maxDistanceLimit, with no chaining through other members. Example with a limit of 100: B
        // at 50 from A joins A, but C at 150 from A stays out even if it is 60 from B.
        ClusterItem first = items.remove(0);
        Cluster result = new Cluster();
        result.items.add(first);

        for (ClusterItem currentItem : items) {
            double distBetweenPoints = first.getPosition().distanceTo(currentItem.getPosition());

            if (distBetweenPoints < maxDistanceLimit && currentItem != first) {
                result.items.add(currentItem);
            }
        }

        // Removing the members lets the caller's loop continue with the items that are left.
        items.removeAll(result.items);

        return result;
    }

    public interface ClusterItem {
        public LatLng getPosition();

        public int getItemId();
    }

    public static class GridPoint {
        public int x;
        public int y;

        public GridPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Cluster {
        public List<ClusterItem> items = new ArrayList<>();

        /**
         * Takes the plain mean of the latitudes and the longitudes. An empty cluster gives NaN
         * because the sums are divided by zero.
         */
        public LatLng getCentroid() {
            double latSum = 0;
            double lonSum = 0;

            for (ClusterItem item : items) {
                latSum += item.getPosition().getLatitude();
                lonSum += item.getPosition().getLongitude();
            }

            return new LatLng(latSum / (double) items.size(), lonSum / (double) items.size());
        }
    }


    /**
     * Rounds to the nearest integer, with .5 rounding down, and clamps the result to 19..31.
     * Examples: 20.5 gives 20, 20.6 gives 21, 12 gives 19 and 40 gives 31.
     */
    public static int toZoomLevel(double d) {
        if (d <= 19.5) {
            return 19;
        } else if (d > 19.5 && d <= 20.5) {
            return 20;
        } else if (d > 20.5 && d <= 21.5) {
            return 21;
        } else if (d > 21.5 && d <= 22.5) {
            return 22;
        } else if (d > 22.5 && d <= 23.5) {
            return 23;
        } else if (d > 23.5 && d <= 24.5) {
            return 24;
        } else if (d > 24.5 && d <= 25.5) {
            return 25;
        } else if (d > 25.5 && d <= 26.5) {
            return 26;
        } else if (d > 26.5 && d <= 27.5) {
            return 27;
        } else if (d > 27.5 && d <= 28.5) {
            return 28;
        } else if (d > 28.5 && d <= 29.5) {
            return 29;
        } else if (d > 29.5 && d <= 30.5) {
            return 30;
        } else {
            return 31;
        }
    }

    public static int addFalseEasting(int xOrY) {
        return xOrY + 50000;
    }
}
