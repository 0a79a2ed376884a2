/*
 * A web tile layer that also turns HTTP 400 responses into a local broadcast carrying the server's
 * error text. The constructor takes a projected rectangle and a proj4j projection. It
 * inverse-projects the corners and their projected midpoint to set geographic bounds and centre,
 * and stores the zoom range and tile size. On a failed download, the inherited handling runs
 * first. Then the error body is read and, if non-empty, sent as a "tile_download_failed" intent
 * through LocalBroadcastManager.
 */
package com.melletor.karttaselaincore.map.tilelayer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class ErrorReportingWebTileLayer extends BaseWebTileLayer {

    private Context context;

    public ErrorReportingWebTileLayer(Context context, String cacheKey, ProjCoordinate topLeft, ProjCoordinate bottomRight, int minZoomLevel, int maxZoomLevel, String baseUrl, int tileSizePixels, Projection crs) {

        // The cache key receives the suffix from ViewUtils.appendSuffix before being handed to
        // BaseWebTileLayer.
        super(ViewUtils.appendSuffix(context, cacheKey), baseUrl, true);

        this.context = context;
        this.mTileSizePixels = tileSizePixels;

        ProjCoordinate topLeftLatLon = new ProjCoordinate();
        topLeftLatLon = crs.inverseProject(topLeft, topLeftLatLon);
        ProjCoordinate bottomRightLatLon = new ProjCoordinate();
        bottomRightLatLon = crs.inverseProject(bottomRight, bottomRightLatLon);

        // The centre is taken in projected units before inverse projection. It is therefore the
        // rectangle's midpoint in the source projection, not the average of the corner latitudes
        // and longitudes.
        double x = bottomRight.x + ((topLeft.x - bottomRight.x) / 2);
        double y = topLeft.y + (bottomRight.y - topLeft.y) / 2;

        ProjCoordinate centerLatLon = new ProjCoordinate();
        centerLatLon = crs.inverseProject(new ProjCoordinate(x, y), centerLatLon);

        // Arguments mix corners: bottomRight's latitude and topLeft's longitude fill the first two
        // slots, so callers must pass topLeft with the larger easting and smaller northing.
        this.mBoundingBox = new BoundingBox(bottomRightLatLon.y, topLeftLatLon.x, topLeftLatLon.y, bottomRightLatLon.x);
        this.mCenter = new LatLng(centerLatLon.y, centerLatLon.x);
        this.mMinimumZoomLevel = minZoomLevel;
        this.mMaximumZoomLevel = maxZoomLevel;

    }

    @Override
    public void mapTileDownloadFailed(final String url, Throwable exception, HttpURLConnection connection) {
        // Base failure handling runs before any reporting, whatever the response code.
        super.mapTileDownloadFailed(url, exception, connection);

        if (connection != null) {
            try {
                // Only 400 responses are reported; getResponseCode may throw IOException, which is
                // handled below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder out = new StringBuilder();
                    String line;
                    try {
                        // readLine drops line terminators, so a multi-line body is joined into one
                        // string without separators.
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                    } finally {
                        // Closing in finally releases the error stream even if reading fails part
                        // way.
                        reader.close();
                    }
                    // HttpURLConnection.getHeaderField returns null when the header is absent, so
                    // map_id may be null in the intent.
                    String mapId = connection.getHeaderField("x-ks-map-id");
                    // An empty body sends no broadcast.
                    if (!TextUtils.isEmpty(out.toString())) {
                        Intent intentDownloadFailed = new Intent("tile_download_failed");
                        intentDownloadFailed.putExtra("error_code", out.toString());
                        intentDownloadFailed.putExtra("map_id", mapId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentDownloadFailed);
                    }
                }
            }
            catch (IOException e) {
                // I/O errors are only printed; the failure is not rethrown to the caller.
                e.printStackTrace();
            }
        }
    }
}
