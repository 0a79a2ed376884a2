package com.melletor.karttaselaincore.map.tilelayer;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.MapTileCache;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;
import com.mapbox.mapboxsdk.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A web tile layer whose tile size its subclass sets, and which hands each failed tile download
 * to mapTileDownloadFailed.
 */
public class BaseWebTileLayer extends WebSourceTileLayer {

    protected int mTileSizePixels;

    public BaseWebTileLayer(String pId, String url, boolean enableSSL) {
        super(pId, url, enableSSL);
    }

    @Override
    public int getTileSizePixels() {
        return mTileSizePixels;
    }

    @Override
    public Bitmap getBitmapFromURL(MapTile mapTile, String url, MapTileCache aCache) {
        Bitmap bitmap = super.getBitmapFromURL(mapTile, url, aCache);
        if (bitmap == null && !TextUtils.isEmpty(url)) {
            // Mapbox keeps the failure to itself: the server's answer is asked for again
            HttpURLConnection connection = null;
            try {
                connection = NetworkUtils.getHttpURLConnection(new URL(url));
                connection.getResponseCode();
                mapTileDownloadFailed(url, null, connection);
            } catch (IOException exception) {
                mapTileDownloadFailed(url, exception, connection);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return bitmap;
    }

    /**
     * Called after a tile could not be downloaded; connection, when not null, holds the server's
     * answer.
     */
    public void mapTileDownloadFailed(String url, Throwable exception, HttpURLConnection connection) {
    }
}
