/*
 * Serves map tiles bundled in the app's assets instead of downloading them, covering a fixed
 * rectangle in Tm35FinProjection coordinates. The constructor inverse-projects the rectangle's
 * corners and midpoint to set the layer's geographic bounds and centre, with a zoom range of 0 to
 * 15. getDrawableFromTile answers only for one preload zoom level, chosen from the installed app
 * version. It opens the asset named from the cache key and tile address, resizes it when needed,
 * and stores it in the downloader's cache. Every other tile, and any asset that cannot be opened,
 * yields null.
 */
package com.melletor.karttaselaincore.map.tilelayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.melletor.karttaselaincore.map.projection.Tm35FinProjection;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.CacheKeys;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import com.mapbox.mapboxsdk.util.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import org.osgeo.proj4j.ProjCoordinate;

public class AssetsTileLayer extends BaseTileLayer {

    private Context context;

    /**
     * These corners in projected units span exactly the 0..1 window of Tm35FinProjection. topLeft
     * holds the larger easting and the smaller northing.
     */
    private ProjCoordinate topLeft = new ProjCoordinate(1548576.0, 0x600000);
    private ProjCoordinate bottomRight = new ProjCoordinate(-548576.0, 0x800000);
    /**
     * Midpoint in projected units: x = -548576 + 2097152 / 2 = 500000 and y = 0x600000 + 0x200000
     * / 2 = 0x700000.
     */
    private ProjCoordinate center = new ProjCoordinate(bottomRight.x + ((topLeft.x - bottomRight.x) / 2), topLeft.y + (bottomRight.y - topLeft.y) / 2);

    public AssetsTileLayer(Context context, int tileSizePixels, String cacheKey) {

        // No base URL is passed because tiles come only from assets.
        super(cacheKey, null);

        this.context = context;
        this.mTileSizePixels = tileSizePixels;

        // These locals shadow the fields: the fields stay in projected metres, while the locals
        // receive longitude in x and latitude in y.
        ProjCoordinate topLeft = new ProjCoordinate();
        topLeft = Tm35FinProjection.crs.inverseProject(this.topLeft, topLeft);
        ProjCoordinate bottomRight = new ProjCoordinate();
        bottomRight = Tm35FinProjection.crs.inverseProject(this.bottomRight, bottomRight);
        ProjCoordinate center = new ProjCoordinate();
        center = Tm35FinProjection.crs.inverseProject(this.center, center);

        // Corners are mixed because topLeft holds the larger easting and smaller northing:
        // bottomRight supplies the first latitude and topLeft the first longitude.
        this.mBoundingBox = new BoundingBox(bottomRight.y, topLeft.x, topLeft.y, bottomRight.x);
        this.mCenter = new LatLng(center.y, center.x);
        this.mMinimumZoomLevel = 0f;
        this.mMaximumZoomLevel = 15f;

    }

    @Override
    public boolean getUsesDataConnection() {
        // Tiles are read from the packaged assets, so no network is needed.
        return false;
    }

    @Override
    public Drawable getDrawableFromTile(MapTileDownloader pMapTileDownloader, MapTile pTile, boolean hdpi) {

        int preloadLevel;

        // Installs older than preloadVersion get preloaded tiles at a deeper zoom level
        int preloadVersion = CorePreferences.offsetIdByArch(224);
        boolean older = CorePreferences.getAppVersion(context) < preloadVersion;
        if (older) {
            preloadLevel = 5;
        } else {
            preloadLevel = 2;
        }
        // Only the single preload level is bundled; any other zoom falls through to null.
        if (pTile.getZ() == preloadLevel) {
            // The asset name joins cache key, zoom, x and y with slashes, passes the result
            // through CacheKeys.toFileName, and appends ".0".
            String url =  "preloaded_mapbox_tiles/" +  CacheKeys.toFileName(mCacheKey + "/" + pTile.getZ()
                    + "/" + pTile.getX() + "/" + pTile.getY()) + "." + 0;
            InputStream inputStream = null;
            try {
                // A missing asset throws IOException, which is ignored, leaving inputStream null
                // so the method returns null.
                inputStream = this.context.getAssets().open(url);
            } catch (IOException e) { }

            if (inputStream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) { }

                // Bundled images are resized only when the layer's tile size differs from 512
                // pixels.
                if (mTileSizePixels != 512)
                    bitmap = Bitmap.createScaledBitmap(bitmap, mTileSizePixels, mTileSizePixels, true);

                // The cache hands back the drawable it stored; a null result is logged and
                // returned as is.
                final CacheableBitmapDrawable drawable = pMapTileDownloader.getCache().putTileBitmap(
                        pTile, bitmap);

                if (drawable == null) {
                    Log.d("AssetsTileLayer", "Error reading stream from assets");

                }

                return drawable;

            }
        }

        return null;

    }

}
