/*
 * Downloads tiles for stored offline map entries in the background, one entry at a time, and keeps
 * their status, tile counts and tile-aligned bounds in MapStore. startDownloadService launches the
 * service when some entries are "downloading" or "paused_no_network". onHandleIntent walks those
 * entries and, for each one, walks the zoom levels from the top down, handing tile download tasks
 * in batches to TileTaskPool, which blocks until each batch ends. Each finished task reports to
 * onDownloadFinished, which throttles progress updates and, on the first failure, records the
 * status, resets the pool and stops the service. A connectivity receiver registered in onCreate
 * pauses the current download when the network or required Wi-Fi is lost, and static flags carry
 * the shared run state between the worker, the callbacks and the receiver.
 */
package com.melletor.karttaselaincore.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapDownloadFactory;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.database.c.TileStore;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.melletor.karttaselaincore.utils.NetworkUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.util.GeometryMath;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class OfflineDownloadIntentService extends IntentService implements OfflineDownloadRunnable.DownloadListener {
    /**
     * Cleared by stopDownloadService and onDestroy; the zoom and tile loops check it to stop
     * adding work, and onDownloadFinished ignores results while it is false.
     */
    private static boolean isRunning = false;
    /**
     * Set by the first failure or connectivity pause so later callbacks from the same run don't
     * repeat the status update and shutdown; reset to false when each entry starts downloading.
     */
    private static boolean isPaused = false;
    /**
     * Time in milliseconds of the last progress update, used to allow at most one update per 4000
     * ms; zero lets the first success through at once.
     */
    private static long lastProgressTime = 0L;
    /**
     * Id of the entry being downloaded; null tells the receiver that no download is active, so
     * connectivity changes are then ignored.
     */
    private static String currentDownloadId = null;
    /**
     * Expected tile total of the current entry, the divisor for the progress percentage; zero
     * makes progress fall back to 1.
     */
    private static int currentTotalTiles = 0;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder foregroundBuilder;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && currentDownloadId != null) {
                OfflineMapEntry offlineMapEntry = MapStore.getInstance(OfflineDownloadIntentService.this)
                        .getOfflineMap(currentDownloadId);
                // No connection at all: the entry is marked paused, queued tile tasks are dropped
                // so the blocked batch returns, and the service stops; startDownloadService picks
                // up "paused_no_network" entries again later.
                if (!NetworkJobService.isNetworkConnected(OfflineDownloadIntentService.this)) {
                    isPaused = true;
                    offlineMapEntry.status = "paused_no_network";
                    MapStore.getInstance(OfflineDownloadIntentService.this)
                            .updateOfflineMap(offlineMapEntry);

                    TileTaskPool.resetExecutor();
                    OfflineDownloadIntentService.this.stopSelf();
                    broadcastMapsUpdated();
                } else if (!offlineMapEntry.allowDownloadWithoutWifi
                        && !NetworkJobService.isWifiConnected(OfflineDownloadIntentService.this)) {
                    // The entry is limited to Wi-Fi and Wi-Fi is gone; "paused_no_wifi" is not
                    // among the statuses startDownloadService or onHandleIntent select, so this
                    // entry is not resumed by them.
                    isPaused = true;
                    offlineMapEntry.status = "paused_no_wifi";
                    MapStore.getInstance(OfflineDownloadIntentService.this)
                            .updateOfflineMap(offlineMapEntry);
                    showNotification(getString(R.string.notification_offline_map_download_failed));
                    TileTaskPool.resetExecutor();
                    OfflineDownloadIntentService.this.stopSelf();
                    broadcastMapsUpdated();
                }
            }
        }
    };

    public OfflineDownloadIntentService() {
        super("OfflineDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Starts only when at least one entry awaits download; isRunning is set before the start so
     * the loops in onHandleIntent don't break immediately. On Android O and later a foreground
     * start is required, which onHandleIntent honours by calling startForeground first.
     */
    public static void startDownloadService(Context context) {
        ArrayList<OfflineMapEntry> entries = MapStore.getInstance(context)
                .getOfflineMaps(new String[] {"downloading",
                "paused_no_network"}, null);

        if (entries.size() > 0) {
            isRunning = true;
            Intent serviceIntent = new Intent(context, OfflineDownloadIntentService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Clearing isRunning lets the zoom and tile loops break out and makes onDownloadFinished
     * ignore further results.
     */
    public static void stopDownloadService(Context context) {
        isRunning = false;
        Intent serviceIntent = new Intent(context, OfflineDownloadIntentService.class);
        context.stopService(serviceIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes before any work because a service started with startForegroundService must call
        // startForeground promptly.
        showForegroundNotification(getString(R.string.notification_downloading_offline_map));

        ArrayList<OfflineMapEntry> entries = MapStore.getInstance(this)
                .getOfflineMaps(new String[] {"downloading",
                "paused_no_network"}, null);

        if (entries.size() > 0) {
            for (OfflineMapEntry entry : entries) {
                // A zero tilesCount means the total was never computed; it is filled with the full
                // grid count over all zooms and later becomes currentTotalTiles for progress.
                // Entries that already have a total are switched back to "downloading" if they
                // were paused.
                if (entry.tilesCount == 0) {
                    entry.tilesCount = countTotalTiles(entry);
                    MapStore.getInstance(this).updateOfflineMap(entry);
                } else if (!entry.status.equals("downloading")) {
                    entry.status = "downloading";
                    MapStore.getInstance(this).updateOfflineMap(entry);
                    broadcastMapsUpdated();
                }

                if (NetworkJobService.isNetworkConnected(this)) {
                    isPaused = false;
                    lastProgressTime = 0L;
                    currentDownloadId = entry.id;
                    currentTotalTiles = entry.tilesCount;

                    // Tiles already in the entry's TileStore are the resume point:
                    // countTilesForZooms skips that many grid cells in walk order, so a restart
                    // does not fetch them again.
                    int tileCount = TileStore.getInstance(this, entry.id).getTileCount();
                    countTilesForZooms(entry, tileCount);

                    // Re-read because the receiver or onDownloadFinished may have changed the
                    // status during the download; any status other than "downloading" means the
                    // run was interrupted, so the pool is drained instead of the map being marked
                    // ready.
                    OfflineMapEntry offlineMapEntry = MapStore.getInstance(this).getOfflineMap(entry.id);
                    if (!"downloading".equals(offlineMapEntry.status)) {
                        TileTaskPool.awaitTasks();
                    } else if (!StorageFolders.getTileFile(this, offlineMapEntry.id).exists()) {
                        offlineMapEntry.status = "failed_writing_file";
                        MapStore.getInstance(this).updateOfflineMap(offlineMapEntry);
                        showNotification(getString(R.string.notification_offline_map_download_failed));
                    } else {
                        // Success: the map becomes "ready" and its size is the tile file's length
                        // in bytes.
                        offlineMapEntry.status = "ready";
                        offlineMapEntry.size = StorageFolders.getTileFile(this, offlineMapEntry.id).length();
                        MapStore.getInstance(this).updateOfflineMap(offlineMapEntry);
                        broadcastMapCreated();
                        showNotification(getString(R.string.notification_offline_map_downloaded_successfully));
                    }

                    currentDownloadId = null;
                    currentTotalTiles = 0;
                } else {
                    // No connection when this entry's turn came, so it is parked for a later
                    // start.
                    entry.status = "paused_no_network";
                    MapStore.getInstance(this).updateOfflineMap(entry);
                    broadcastMapsUpdated();
                }
            }
            // One more refresh after all entries so listeners see the final statuses.
            broadcastMapsUpdated();
        }

        stopForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // The statics outlive this instance, so they are reset here; unregistering pairs with the
        // registerReceiver call in onCreate.
        isRunning = false;
        currentDownloadId = null;
        currentTotalTiles = 0;

        stopForegroundNotification();
        unregisterReceiver(connectivityReceiver);

        super.onDestroy();
    }

    /**
     * Loads the base layer and any overlay layers that can still be found, builds one tile URL for
     * the combination, and downloads zoom by zoom from max−ZOOM_OFFSET down to minZoomLevel.
     * initialTileCount is reduced by each zoom's full grid count so skipping carries across zooms:
     * with 30 stored tiles and 25 cells at the top zoom, that zoom is skipped entirely and the
     * next one skips its first 5 cells.
     */
    private int countTilesForZooms(OfflineMapEntry entry, int initialTileCount) {
        MapLayer mapLayer = MapLayer.findById(this, entry.mapId);

        List<MapLayer> extraMapLayers = new ArrayList<>();
        for (String layerId : entry.mapOverlayIds) {
            MapLayer layer = MapLayer.findById(this, layerId);
            if (layer != null) {
                extraMapLayers.add(layer);
            }
        }

        String tilesBaseUrl = MapLayer.buildWmtsUrl(mapLayer, extraMapLayers, this, null, true, true);
        // The min keeps the start at or below maxZoomLevel even for a negative ZOOM_OFFSET; with
        // max 16 and offset 1 the walk starts at 15.
        int startZoom = Math.min(mapLayer.maxZoomLevel - TileTaskPool.ZOOM_OFFSET,
                mapLayer.maxZoomLevel);
        int totalTiles = 0;

        for (int zoom = startZoom; zoom >= mapLayer.minZoomLevel; zoom--) {
            if (!isRunning) {
                break;
            }
            int projectedTiles = downloadTilesAtZoom(entry, zoom,
                    mapLayer.createProjectionMath(), tilesBaseUrl, mapLayer,
                    extraMapLayers, initialTileCount);
            totalTiles += projectedTiles;
            if (initialTileCount > 0) {
                initialTileCount -= projectedTiles;
            }
        }

        return totalTiles;
    }

    /**
     * Sums countTilesAtZoom over the same zoom range the download walks, giving the total used for
     * progress.
     */
    private int countTotalTiles(OfflineMapEntry entry) {
        MapLayer mapLayer = MapLayer.findById(this, entry.mapId);
        int startZoom = Math.min(mapLayer.maxZoomLevel - TileTaskPool.ZOOM_OFFSET,
                mapLayer.maxZoomLevel);
        int totalTiles = 0;

        for (int zoom = startZoom; zoom >= mapLayer.minZoomLevel; zoom--) {
            totalTiles += countTilesAtZoom(entry, zoom, mapLayer.createProjectionMath());
        }

        return totalTiles;
    }

    /**
     * Converts the NW and SE corners to tile coordinates, widens the box by one tile on every side
     * and counts cells inclusively: NW tile (10,20) becomes (9,19), SE tile (12,22) becomes
     * (13,23), giving 5 × 5 = 25.
     */
    private int countTilesAtZoom(OfflineMapEntry entry, int zoom, IProjectionMath projectionMath) {
        PointF pointF = projectionMath.latLongToPixelXY(entry.latNorthWest, entry.lonNorthWest, zoom, null);
        PointF pointF2 = projectionMath.latLongToPixelXY(entry.latSouthEast, entry.lonSouthEast, zoom, null);

        Point point = new Point();
        Projection.pixelXYToTileXY((int) Math.floor(pointF.x), (int) Math.floor(pointF.y), point);
        point.offset(-1, -1);

        Point point2 = new Point();
        Projection.pixelXYToTileXY((int) Math.ceil(pointF2.x), (int) Math.ceil(pointF2.y), point2);
        point2.offset(1, 1);

        int width = point2.x - point.x;
        int height = point2.y - point.y;

        return (width + 1) * (height + 1);
    }

    /**
     * Builds the grid from the NE and SW corners widened by one tile (NE moves one column east and
     * one row north, SW one column west and one row south), then walks rows north to south and
     * columns west to east. Each cell is counted in the returned total whether it is downloaded or
     * skipped, so the count matches what countTilesForZooms subtracts.
     */
    private int downloadTilesAtZoom(OfflineMapEntry entry, int zoom, IProjectionMath projectionMath, String tilesBaseUrl,
                                    MapLayer mapLayer, List<MapLayer> extraMapLayers, int initialTileCount) {
        int pixelWindowSize = ViewUtils.getTileSize(this, mapLayer);

        PointF pointF = projectionMath.latLongToPixelXY(entry.latNorthEast, entry.lonNorthEast, zoom, null);
        PointF pointF2 = projectionMath.latLongToPixelXY(entry.latSouthWest, entry.lonSouthWest, zoom, null);

        Point point = new Point();
        Projection.pixelXYToTileXY((int) Math.floor(pointF.x), (int) Math.floor(pointF.y), point);
        point.offset(1, -1);

        Point point2 = new Point();
        Projection.pixelXYToTileXY((int) Math.ceil(pointF2.x), (int) Math.ceil(pointF2.y), point2);
        point2.offset(-1, 1);

        // Tiles per axis at this zoom, 2^zoom (8 at zoom 3), used to wrap column and row indices
        // into range.
        int height = 1 << (int) Math.floor(zoom);

        // Store the tile-aligned bounds of the map at the highest downloaded zoom
        if (zoom == Math.min(mapLayer.maxZoomLevel - TileTaskPool.ZOOM_OFFSET, mapLayer.maxZoomLevel)) {
            // A tile index times the tile size marks its north-west pixel, so point.x + 1 and
            // point2.y + 1 reach the east and south edges of the outer tiles; the four stored
            // corners enclose the whole widened grid.
            Point tileXYToPixelXY = Projection.tileXYToPixelXY(point.x + 1, point.y, null);
            LatLng latLng = projectionMath.pixelXYToLatLong(tileXYToPixelXY.x, tileXYToPixelXY.y, zoom);
            entry.latNorthEastTile = latLng.getLatitude();
            entry.lonNorthEastTile = latLng.getLongitude();

            tileXYToPixelXY = Projection.tileXYToPixelXY(point.x + 1, point2.y + 1, null);
            latLng = projectionMath.pixelXYToLatLong(tileXYToPixelXY.x, tileXYToPixelXY.y, zoom);
            entry.latSouthEastTile = latLng.getLatitude();
            entry.lonSouthEastTile = latLng.getLongitude();

            tileXYToPixelXY = Projection.tileXYToPixelXY(point2.x, point2.y + 1, null);
            latLng = projectionMath.pixelXYToLatLong(tileXYToPixelXY.x, tileXYToPixelXY.y, zoom);
            entry.latSouthWestTile = latLng.getLatitude();
            entry.lonSouthWestTile = latLng.getLongitude();

            tileXYToPixelXY = Projection.tileXYToPixelXY(point2.x, point.y, null);
            latLng = projectionMath.pixelXYToLatLong(tileXYToPixelXY.x, tileXYToPixelXY.y, zoom);
            entry.latNorthWestTile = latLng.getLatitude();
            entry.lonNorthWestTile = latLng.getLongitude();

            // Done only at the top zoom, so the tile-aligned bounds are saved once per entry run.
            MapStore.getInstance(this).updateOfflineMap(entry);
        }

        int tileCount = 0;

        ArrayList<Callable<Void>> tasks = new ArrayList<>();
        for (int y = point.y; y <= point2.y; y++) {
            if (!isRunning) {
                break;
            }
            for (int x = point2.x; x <= point.x; x++) {
                if (!isRunning) {
                    break;
                }

                // Each factory carries the wrapped column in minZoom, the wrapped row in maxZoom
                // and the zoom in tileSize, plus a fresh regionId; regionName holds the entry id,
                // which onDownloadFinished uses to look the entry up.
                OfflineMapDownloadFactory factory = new OfflineMapDownloadFactory();
                factory.regionId = UUID.randomUUID().toString();
                factory.regionName = entry.id;
                factory.minZoom = GeometryMath.mod(x, height);
                factory.maxZoom = GeometryMath.mod(y, height);
                factory.tileSize = zoom;
                tileCount++;

                // Tiles already downloaded in an earlier run are skipped
                if (tileCount > initialTileCount) {
                    boolean isOrto = mapLayer.isOrto();
                    String tilesDatabaseName = MapLayer.buildCacheKey(mapLayer, extraMapLayers,
                            this, factory.minZoom,
                            factory.maxZoom, factory.tileSize);

                    // The service passes itself as the listener, so every finished task calls
                    // onDownloadFinished.
                    tasks.add(factory.create(OfflineDownloadIntentService.this, tilesBaseUrl,
                            tilesDatabaseName, isOrto, pixelWindowSize, this));

                    // runTasks blocks until a batch ends, so at most BATCH_SIZE tasks are queued
                    // at once.
                    if (tasks.size() >= TileTaskPool.BATCH_SIZE) {
                        TileTaskPool.runTasks(tasks);
                        tasks.clear();
                    }
                }
            }
        }

        // Hands in the cells left over from the last full batch.
        if (tasks.size() > 0) {
            TileTaskPool.runTasks(tasks);
            tasks.clear();
        }

        return tileCount;
    }

    /**
     * The builder is made once and reused, so later calls only replace the text; id 20 lets
     * startForeground update the same ongoing notification in place.
     */
    private void showForegroundNotification(String message) {
        if (foregroundBuilder == null) {
            foregroundBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.app_name))
                    .setChannelId("karttaselain_notification_channel");

            foregroundBuilder.setOngoing(true);

            Intent intent = new Intent(this, OfflineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            foregroundBuilder.setContentIntent(pendingIntent);
            foregroundBuilder.setContentText(message);
        } else {
            foregroundBuilder.setContentText(message);
        }
        Notification notification = foregroundBuilder.build();
        startForeground(20, notification);
    }

    /**
     * A separate id 21 and auto-cancel keep outcome messages visible after stopForeground(true)
     * removes the ongoing one.
     */
    private void showNotification(String message) {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon_core)
                    .setContentTitle(getString(R.string.app_name))
                    .setChannelId("karttaselain_notification_channel");

            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);

            Intent intent = new Intent(this, OfflineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setContentText(message);
        } else {
            notificationBuilder.setContentText(message);
        }
        Notification notification = notificationBuilder.build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(21, notification);
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private void broadcastMapsUpdated() {
        Intent intent = new Intent("offline_maps_updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMapCreated() {
        Intent intent = new Intent("new_offline_map_created");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called for each finished tile task. On failure only the first call while running and not
     * paused acts: it maps the result to a status (any other non-success result leaves the status
     * as it was), saves the stored tile count, notifies, cancels queued tasks and stops the
     * service.
     */
    @Override
    public void onDownloadFinished(OfflineDownloadRunnable.DownloadResult downloadResult, URL url, OfflineMapDownloadFactory factory, String tilesDatabase) {
        if (downloadResult != OfflineDownloadRunnable.DownloadResult.SUCCESS) {
            if (!isPaused && isRunning) {
                isPaused = true;

                OfflineMapEntry entry = MapStore.getInstance(this).getOfflineMap(factory.regionName);
                if (downloadResult == OfflineDownloadRunnable.DownloadResult.NETWORK_ERROR) {
                    entry.status = "failed_network_error";
                } else if (downloadResult == OfflineDownloadRunnable.DownloadResult.FAILED_TO_WRITE_FILE) {
                    entry.status = "failed_writing_file";
                } else if (downloadResult == OfflineDownloadRunnable.DownloadResult.NO_VALID_QUOTA) {
                    entry.status = "no_valid_quota";
                }

                entry.tilesDownloaded = TileStore.getInstance(this, tilesDatabase).getTileCount();
                MapStore.getInstance(this).updateOfflineMap(entry);

                showNotification(getString(R.string.notification_offline_map_download_failed));

                TileTaskPool.resetExecutor();
                stopSelf();

                broadcastMapsUpdated();
            }
        } else if (!isPaused && isRunning) {
            // Progress is saved and shown at most every 4000 ms; for example 250 of 1000 tiles
            // gives 25, and 3 of 1000 gives 0.003, which is raised to 0.01 and shown as 1.
            long curTime = new Date().getTime();
            if (curTime - lastProgressTime < 4000L) {
                return;
            }

            lastProgressTime = curTime;

            int tilesDownloaded = TileStore.getInstance(this, tilesDatabase).getTileCount();
            MapStore.getInstance(this).updateTilesDownloaded(tilesDatabase, tilesDownloaded);

            long progress = 1L;
            if (currentTotalTiles != 0) {
                progress = Math.round(Math.max(0.01, (double) tilesDownloaded / currentTotalTiles) * 100);
            }

            showForegroundNotification(String.format(getString(R.string.offline_map_downloading_notification), progress));

            broadcastMapsUpdated();
        }
    }
}
