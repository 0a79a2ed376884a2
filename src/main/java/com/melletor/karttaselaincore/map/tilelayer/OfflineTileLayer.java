/*
 * Reads map tiles from downloaded offline maps kept in per-map TileStore instances, only while
 * CorePreferences reports a valid subscription. setTileSources records each offline map's combined
 * layer cache key and maximum zoom in static maps shared by every instance. getDrawableFromTile
 * then tries the entries whose key matches the requested tile's layer. Within the offline zoom
 * range, the stored tile goes straight into the downloader's cache. One level beyond it, the
 * parent tile is cropped to the child's area and scaled up. Results reach the map only through
 * that cache, because every return path yields null.
 */
package com.melletor.karttaselaincore.map.tilelayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.melletor.karttaselaincore.database.c.TileStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.offline.TileTaskPool;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class OfflineTileLayer extends BaseTileLayer {

    private Context context;

    /**
     * Static and shared by all instances; it stays null until setTileSources runs, so
     * getDrawableFromTile depends on that call happening first.
     */
    private static ArrayList<OfflineMapEntry> tileSources;

    /**
     * Both maps are keyed by offline map entry id: one holds the combined cache key of the main
     * layer and overlays, the other the main layer's maximum zoom.
     */
    private static Map<String, String> cachePaths = new HashMap<>();
    private static Map<String, Integer> offlineMaxZooms = new HashMap<>();

    public static void setTileSources(Context context, ArrayList<OfflineMapEntry> newTileSources) {
        tileSources = newTileSources;

        cachePaths.clear();
        for (OfflineMapEntry source : tileSources) {
            MapLayer mainLayer = MapLayer.findById(context, source.mapId);
            List<MapLayer> overlays = new ArrayList<>();
            for (String overlay : source.mapOverlayIds)
                overlays.add(MapLayer.findById(context, overlay));
            // Built with the same ViewUtils suffix the constructor adds to its own key. This is
            // the value getDrawableFromTile compares with MapTiles.getMapCacheKey.
            String cacheKey = ViewUtils.appendSuffix(context, CorePreferences.joinMapIds(mainLayer, overlays));
            cachePaths.put(source.id, cacheKey);
            offlineMaxZooms.put(source.id, mainLayer.maxZoomLevel);
        }
    }

    public OfflineTileLayer(Context context, String cacheKey, ProjCoordinate topLeft, ProjCoordinate bottomRight, int minZoomLevel, int maxZoomLevel, String baseUrl, int tileSizePixels, Projection crs) {

        // The suffixed key becomes mCacheKey, which later feeds both buildQuadKeyCacheKey and
        // hashCacheKey.
        super(ViewUtils.appendSuffix(context, cacheKey), baseUrl);

        this.context = context;
        this.mTileSizePixels = tileSizePixels;

        ProjCoordinate topLeftLatLon = new ProjCoordinate();
        topLeftLatLon = crs.inverseProject(topLeft, topLeftLatLon);
        ProjCoordinate bottomRightLatLon = new ProjCoordinate();
        bottomRightLatLon = crs.inverseProject(bottomRight, bottomRightLatLon);

        // Bounds and centre are derived as in ErrorReportingWebTileLayer: the corners and the
        // projected midpoint are inverse-projected with crs.
        double x = bottomRight.x + ((topLeft.x - bottomRight.x) / 2);
        double y = topLeft.y + (bottomRight.y - topLeft.y) / 2;

        ProjCoordinate centerLatLon = new ProjCoordinate();
        centerLatLon = crs.inverseProject(new ProjCoordinate(x, y), centerLatLon);

        this.mBoundingBox = new BoundingBox(bottomRightLatLon.y, topLeftLatLon.x, topLeftLatLon.y, bottomRightLatLon.x);
        this.mCenter = new LatLng(centerLatLon.y, centerLatLon.x);
        this.mMinimumZoomLevel = minZoomLevel;
        this.mMaximumZoomLevel = maxZoomLevel;

    }

    @Override
    public boolean getUsesDataConnection() {
        // Tiles come from local offline stores, so no network is needed.
        return false;
    }

    @Override
    public Drawable getDrawableFromTile(MapTileDownloader pMapTileDownloader, MapTile pTile, boolean hdpi) {

        // read from the offline map if it exists
        String cacheKey = MapLayer.buildQuadKeyCacheKey(mCacheKey, pTile.getX(), pTile.getY(), pTile.getZ());
        // Identifies which layer combination the tile belongs to; compared against cachePaths to
        // choose offline maps.
        String layerCacheKey = MapTiles.getMapCacheKey(pTile);

        // Without a valid subscription, no offline tile is ever served.
        if (!CorePreferences.isSubscriptionValid(context))
            return null;

        for (OfflineMapEntry entry : tileSources) {
            // Entries for other layer combinations are skipped. Several entries may match, and
            // they are tried in list order until one fills the cache.
            if (!layerCacheKey.equals(cachePaths.get(entry.id)))
                continue;

            // The stored maximum is reduced by TileTaskPool.ZOOM_OFFSET before comparison. For
            // example, if the result is 10, a zoom-11 tile takes the parent path.
            int maxZoom = offlineMaxZooms.get(entry.id) - TileTaskPool.ZOOM_OFFSET;
            if (pTile.getZ() > maxZoom) {
                // Past the offline zoom range: crop the parent tile one level up
                for (int zoom = pTile.getZ() - 1; pTile.getZ() - zoom <= 1; zoom--) {
                    if (zoom > maxZoom)
                        continue;
                    String parentTile = MapTiles.getParentTileQuadKey(pTile, pTile.getZ() - zoom);
                    // Parent tiles are looked up by a hashed key of quad key and zoom, unlike the
                    // direct path, which uses buildQuadKeyCacheKey.
                    String offlineCacheKey = MapLayer.hashCacheKey(mCacheKey, parentTile, zoom);
                    TileStore store = TileStore.getInstance(context, entry.id);
                    byte[] tileByteData = store.loadTile(offlineCacheKey);
                    // An empty array means the store lacks the parent; the loop ends and the next
                    // entry is tried.
                    if (tileByteData.length > 0) {
                        Rect rect = MapTiles.getTileRectWithinParentTile(pTile, pTile.getZ() - zoom);
                        Bitmap tileImage = BitmapFactory.decodeByteArray(tileByteData, 0, tileByteData.length);
                        // The rect selects the child's part of the decoded parent image, which is
                        // then scaled to 256 by 256 pixels.
                        Bitmap croppedBitmap = Bitmap.createBitmap(tileImage, rect.left, rect.top, rect.width(), rect.height());
                        Bitmap bitmap = Bitmap.createScaledBitmap(croppedBitmap, 256, 256, true);
                        final CacheableBitmapDrawable drawable = pMapTileDownloader.getCache().putTileBitmap(pTile, bitmap);
                        if (drawable == null) {
                            Log.d("KsOfflineTileLayer", "Failed to read existing tile from offline map: " + cacheKey);
                            // This continue ends the single-pass zoom loop; the outer continue
                            // then moves to the next entry.
                            continue;
                        }
                        // Success is signalled only by the bitmap now sitting in the downloader's
                        // cache.
                        return null;
                    }
                }
                continue;
            }
            else {
                TileStore store = TileStore.getInstance(context, entry.id);
                // Within range, the tile is loaded under its quad-key cache key and handed to the
                // cache as a stream.
                byte[] tileByteData = store.loadTile(cacheKey);
                if (tileByteData.length > 0) {
                    InputStream inputStream = new ByteArrayInputStream(tileByteData);
                    final CacheableBitmapDrawable drawable = pMapTileDownloader.getCache().putTileStream(pTile, inputStream, null);
                    if (drawable == null) {
                        // something went wrong, try the next offline map
                        Log.d("KsOfflineTileLayer", "Failed to read existing tile from offline map: " + cacheKey);
                        continue;
                    }
                    // A stored drawable ends the search; the tile is in the downloader's cache
                    // even though null is returned.
                    return null;
                }
            }
        }
        // Reached when no matching entry produced a tile.
        return null;
    }
}
