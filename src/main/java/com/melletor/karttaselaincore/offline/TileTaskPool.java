/*
 * Runs tile download tasks on one shared two-thread executor and estimates how many tiles a
 * visible map area needs. runTasks blocks its caller until a batch finishes, while resetExecutor
 * and awaitTasks swap in a fresh pool so that later batches go to a new executor as the old one is
 * cancelled or drained. estimateTileCount sums per-zoom grid sizes over the map's zoom range and
 * scales the sum by a factor chosen by layer kind.
 */
package com.melletor.karttaselaincore.offline;

import android.graphics.Point;
import android.graphics.PointF;

import com.melletor.karttaselaincore.settings.MapLayer;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TileTaskPool {
    /**
     * Number of zoom levels below the maximum at which downloads and estimates start.
     */
    public static int ZOOM_OFFSET = 1;
    public static int TILE_LIMIT = 128;
    /**
     * Upper bound on tasks handed to a single runTasks call by the download service.
     */
    public static int BATCH_SIZE = 10000;
    public static int THREAD_COUNT = 2;

    private static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Unbounded queue, so submissions are never rejected for lack of room while the executor is
     * open.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 1,
            TIMEOUT_UNIT, taskQueue);

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * Replaced by resetExecutor and awaitTasks; every static method reaches the executor through
     * this field.
     */
    private static TileTaskPool instance = new TileTaskPool();

    public static void runTasks(ArrayList<Callable<Void>> tasks) {
        try {
            // Blocks until every task in the batch has completed; exceptions thrown by tasks stay
            // inside their discarded Futures. A reset while the batch is handed in drops the rest.
            instance.executor.invokeAll(tasks);
        } catch (InterruptedException | java.util.concurrent.RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * shutdownNow interrupts running tasks and returns the queued ones; invokeAll wraps each in a
     * Future, and cancelling them lets a runTasks caller waiting on them return instead of waiting
     * for tasks that will never run.
     */
    public static void resetExecutor() {
        if (instance != null) {
            for (Runnable r : instance.executor.shutdownNow()) ((java.util.concurrent.Future<?>) r).cancel(false);
        }
        instance = new TileTaskPool();
    }

    /**
     * A new pool is swapped in before the shutdown so later runTasks calls don't reach the closing
     * executor; the old one finishes its running and queued tasks, waited on for up to 15 seconds.
     */
    public static void awaitTasks() {
        try {
            TileTaskPool pool = instance;
            instance = new TileTaskPool();
            pool.executor.shutdown();
            pool.executor.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private TileTaskPool() { }

    /**
     * Returns null without a bounding box. For non-nautical layers while the map is not animating,
     * it returns -1 below zoom 4 and -2 when the center lies outside the given longitude and
     * latitude range; otherwise it returns the scaled count.
     */
    public static  Long estimateTileCount(MapView map, MapLayer activeMapLayer) {
        Projection p = map.getProjection();
        BoundingBox bbox = p.getBoundingBox();
        if (bbox == null)
            return null;

        LatLng center = map.getCenter();
        if (!activeMapLayer.isNautical() && !map.isAnimating()) {
            int minZoom = 4;
            if(map.getZoomLevel(false) < minZoom)
                return -1L;

            // Map center outside the supported area
            if (center.getLongitude() < 19.0 || center.getLongitude() > 31.62
                    || center.getLatitude() < 59.48 || center.getLatitude() > 70.11) {
                return -2L;
            }
        }

        long tileCount = 0L;
        double coordinateCalculationFix;
        int startZoom = Math.min((int) map.getMaxZoomLevel() - ZOOM_OFFSET, (int) map.getMaxZoomLevel());
        for (int zoom = startZoom; zoom >= activeMapLayer.minZoomLevel; zoom--) {
            tileCount += countTilesAtZoom(bbox, zoom, p);
        }

        // Size factor per map kind
        switch (activeMapLayer.kind) {
            case "city":
                coordinateCalculationFix = 10.0;
                break;
            case "terrain":
                coordinateCalculationFix = 11.0;
                break;
            case "orto":
                coordinateCalculationFix = 14.0;
                break;
            case "nautical":
                coordinateCalculationFix = 9.0;
                break;
            default:
                coordinateCalculationFix = 20.0;
        }

        // For example 2048 tiles on a "terrain" layer give 2048 × 11 / 1024 = 22; results below 1
        // become 1.
        tileCount = (long) Math.max(1, tileCount * coordinateCalculationFix / 1024);

        return tileCount;
    }

    /**
     * Requires the map's projection to be the app's Projection subclass. The NE corner uses ceil
     * for x and floor for y, the SW corner floor for x and ceil for y, and both are widened by one
     * tile: NE tile (12,20) becomes (13,19), SW tile (10,22) becomes (9,23), giving 5 × 5 = 25.
     */
    private static long countTilesAtZoom(BoundingBox box, int zoom, Projection projection) {
        PointF point = ((com.melletor.karttaselaincore.map.projection.Projection) projection).getProjectionMath().latLongToPixelXY(box.getLatNorth(), box.getLonEast(), zoom, null);
        PointF point2 = ((com.melletor.karttaselaincore.map.projection.Projection) projection).getProjectionMath().latLongToPixelXY(box.getLatSouth(), box.getLonWest(), zoom, null);

        Point topRight = new Point();
        Projection.pixelXYToTileXY((int) Math.ceil(point.x), (int) Math.floor(point.y), topRight);
        topRight.offset(1, -1);

        Point bottomLeft = new Point();
        Projection.pixelXYToTileXY((int) Math.floor(point2.x), (int) Math.ceil(point2.y), bottomLeft);
        bottomLeft.offset(-1, 1);

        int width = topRight.x - bottomLeft.x;
        int height = bottomLeft.y - topRight.y;

        return (long) (height + 1) * (width + 1);
    }
}
