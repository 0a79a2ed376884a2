package com.melletor.karttaselaincore.wfs;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.FetchJsonRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches downloaded WFS features. Multiple layers can be downloaded simultaneously but only one
 * download per layer is allowed.
 */
public class WfsFeatureCache {
    /** Short name for use in logs */
    private static final String TAG = "a";

    /** Singleton instance */
    private static WfsFeatureCache instance;

    /** Most recently pending download WfsDownloadTask of each layer */
    private Map<MapLayer, WfsDownloadTask> pendingTasks = new HashMap<>();

    /** Currently running download WfsDownloadTask of each layer */
    private Map<MapLayer, WfsDownloadTask> runningTasks = new HashMap<>();

    /** Previously fetched bounds for each layer. Used for avoiding duplicate requests */
    private Map<MapLayer, List<BoundingBox>> fetchedBounds = new HashMap<>();

    /** Sqlite database file */
    private Database database;

    /** App Context. */
    private Context context;

    /**
     * Get the feature cache singleton instance
     */
    public static WfsFeatureCache getInstance(Context context) {
        // Created lazily on the first call and then reused. Only the application context is
        // stored, so the singleton never holds on to an Activity.
        if (instance == null) {
            instance = new WfsFeatureCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Instantiate the object.
     * @param context
     */
    public WfsFeatureCache(Context context) {
        this.context = context;
    }

    /**
     *
     * @return Sqlite WFS feature database
     */
    public Database getDatabase() {
        try {
            if (database == null) {
                // The copy has to happen before open() so that the file exists. The returned flag
                // tells whether this is a fresh copy that still needs the spatial setup below.
                boolean justCreated = StorageFolders.copyWfsDbFromAssets(context);

                database = new Database();
                File dbFile = StorageFolders.getWfsFeaturesDbFile(context);
                database.open(dbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);

                // The geometry columns and spatial indexes are registered only once, for a freshly
                // copied file. The location column uses SRID 3067 and the geometry column uses
                // 4326.
                if (justCreated) {
                    // Geometry columns have to be added to new database.
                    stepAndClose(database.prepare(
                            "SELECT RecoverGeometryColumn('wfs_geometries','location', 3067, 'POINT', 'XY');"));
                    stepAndClose(database.prepare(
                            "SELECT CreateSpatialIndex('wfs_geometries','location');"));
                    stepAndClose(database.prepare(
                            "SELECT RecoverGeometryColumn('wfs_geometries','geometry', 4326, 'GEOMETRY', 'XY');"));
                    stepAndClose(database.prepare(
                            "SELECT CreateSpatialIndex('wfs_geometries','geometry');"));
                }

                Log.d(TAG, "Opened wfs database.");
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            if (database != null) {
                // Clear the field so that the next call opens the database again.
                Database failed = database;
                database = null;
                try {
                    failed.close();
                } catch (jsqlite.Exception ignored) {
                }
                return failed;
            }
        }
        return database;
    }

    /** Steps a statement once and closes it. */
    private static void stepAndClose(Stmt statement) throws jsqlite.Exception {
        try {
            statement.step();
        } finally {
            statement.close();
        }
    }

    /**
     * Writes a WFS feature to the database.
     * @param feature feature to write to DB
     */
    private void insertFeature(WfsFeature feature) {
        Database db = getDatabase();

        try {
            // INSERT OR REPLACE replaces a row that collides on a unique key, so downloading
            // overlapping bounds again does not abort the insert.
            StringBuilder insertSql = new StringBuilder()
                    .append("INSERT OR REPLACE INTO wfs_features (")
                    .append("layer_id, ")
                    .append("feature_id, ")
                    .append("feature_properties_json, ")
                    .append("geometry")
                    .append(") VALUES (?, ?, ?");

            // The GeoJSON is tagged as SRID 3067 and transformed to 4326 (lon/lat) on insert.
            // Stored geometries can then be compared with the lon/lat map-view rectangles built in
            // queryFeatures.
            insertSql.append(", Transform(SetSRID(GeomFromGeoJSON(?), 3067), 4326)");

            insertSql.append(")");

            Stmt insertStatement = db.prepare(insertSql.toString());
            try {
                // Bind indices 1 to 4 follow the placeholder order in the SQL above. The fourth is
                // the GeoJSON passed to GeomFromGeoJSON.
                insertStatement.bind(1, feature.layerId);          // layer id
                insertStatement.bind(2, feature.featureId);        // WFS feature id
                insertStatement.bind(3, feature.getPropertiesJson());  // feature metadata JSON

                insertStatement.bind(4, feature.geoJson);         // Feature geometry
                insertStatement.step();
            } finally {
                insertStatement.close();
            }
        } catch (jsqlite.Exception e) {
            // On failure the feature is only logged and skipped. The caller goes on inserting the
            // rest.
            Log.e(TAG, "Failed to write WFS feature to DB, error: " + e.toString());
        }
    }

    /**
     * Queries WFS features from the database
     * @param layerId     map layer id query features for (application local id)
     * @param bounds      bounds of the map view
     * @param centroidsOnly Don't query feature exact geometries
     * @param matchShape  match the map view polygon's shape. Slower than envelope only filtering.
     * @return features
     */
    private List<WfsFeature> queryFeatures(String layerId, BoundingBox bounds,
                                           boolean centroidsOnly, boolean matchShape) {
        // Returns null on a database error and an empty list when nothing matches. Result column
        // indices 0 to 4 are fixed. Column 4 exists only when centroidsOnly is false, so the
        // reading loop must test the same flag.
        Database db = getDatabase();
        long now = System.currentTimeMillis();

        try {
            StringBuilder querySql = new StringBuilder()
                    .append("SELECT ")
                    .append("layer_id, ")               // 0
                    .append("feature_id, ")             // 1
                    .append("feature_properties_json, ")// 2
                    .append("AsBinary(Centroid(geometry))"); // 3

            if (!centroidsOnly) {
                querySql.append(", AsBinary(geometry)"); // 4
            }

            querySql.append(" FROM wfs_features WHERE layer_id = ?");

            // Limit to map view bounds
            if (bounds != null) {
                GeometryFactory geometryFactory = new GeometryFactory();

                // create polygon for setting map view bounds
                List<Coordinate> coordinates = new ArrayList<>();
                // A JTS LinearRing must be closed, so the first corner is repeated as the fifth.
                // With west 24, east 25, north 61 and south 60 the ring is (24 61), (25 61), (25
                // 60), (24 60), (24 61).
                coordinates.add(new Coordinate(
                        bounds.getLonWest(), bounds.getLatNorth()));
                coordinates.add(new Coordinate(
                        bounds.getLonEast(), bounds.getLatNorth()));
                coordinates.add(new Coordinate(
                        bounds.getLonEast(), bounds.getLatSouth()));
                coordinates.add(new Coordinate(
                        bounds.getLonWest(), bounds.getLatSouth()));
                coordinates.add(new Coordinate(
                        bounds.getLonWest(), bounds.getLatNorth()));

                LinearRing ring = new GeometryFactory().createLinearRing(
                        coordinates.toArray(new Coordinate[coordinates.size()]));

                // create envelope from lon/lat values
                Polygon rectangle = new Polygon(ring, null, geometryFactory);

                // Intersects tests the exact shapes. ST_EnvelopesIntersects compares only bounding
                // rectangles, so it is faster but can also return features whose envelope overlaps
                // the view while the shape itself does not.
                if (matchShape) {
                    querySql.append(
                            " AND Intersects(" +
                            "ST_GeomFromWKB(AsBinary(geometry), 4326)," +
                            " ST_GeomFromText('" + rectangle.toText() + "', 4326)) = 1");
                } else {
                    querySql.append(" AND ST_EnvelopesIntersects(" +
                            "ST_GeomFromWKB(AsBinary(geometry), 4326)," +
                            " ST_GeomFromText('" + rectangle.toText() + "', 4326)) = 1");
                }
            }

            List<WfsFeature> results = new ArrayList<>();
            Stmt statement = db.prepare(querySql.toString());
            try {
                // The layer id is the only bound parameter.
                statement.bind(1, layerId);
                while (statement.step()) {
                    try {
                        WfsFeature f = new WfsFeature(
                                statement.column_string(0),
                                statement.column_int(1),
                                new JSONObject(statement.column_string(2)));

                        // The centroid is computed in SQL for every row, so getPosition works even
                        // when the full geometry is not read.
                        f.centroidWkb = statement.column_bytes(3);

                        if (!centroidsOnly) {
                            f.geometryWkb = statement.column_bytes(4);
                        }

                        results.add(f);
                    } catch (JSONException e) {
                        // A row whose stored properties JSON can't be parsed is left out. The
                        // remaining rows are still returned.
                        e.printStackTrace();
                    }
                }
            } finally {
                statement.close();
            }


            return results;

        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to read WFS features from DB, error: " + e.toString());
        }
        return null;
    }

    /**
     * Get WFS features at a given map coordinate
     * @param layer layer
     * @param coordinate center coordinate to search features
     * @return WFS features
     */
    public final List<WfsFeature> getFeaturesAtPoint(MapLayer layer, MapView mapView,
                                                     LatLng coordinate) {
        // get selection area
        PointF selectionPoint = mapView.getProjection().toPixels(coordinate, null);
        // getDimension returns pixels, the same unit as the projected tap point.
        float selectionSize = mapView.getContext().getResources()
                .getDimension(R.dimen.map_tap_selection_area);

        // Screen y grows downwards, so tl ends up at the south-west corner and br at the
        // north-east corner of a square 2 × selectionSize pixels wide. For example, a size of 24
        // px selects a 48 × 48 px area around the tap.
        ILatLng tl = mapView.getProjection().fromPixels(
                selectionPoint.x - selectionSize,
                selectionPoint.y + selectionSize);

        // br supplies north and east and tl supplies south and west, in the order the BoundingBox
        // constructor below takes them.
        ILatLng br = mapView.getProjection().fromPixels(
                selectionPoint.x + selectionSize,
                selectionPoint.y - selectionSize);

        // selection bounding box
        BoundingBox selection = new BoundingBox(
                br.getLatitude(), br.getLongitude(),
                tl.getLatitude(), tl.getLongitude());

        // do the spatial query
        return queryFeatures(layer.mapId, selection, false, true);
    }

    /**
     * Get cached WFS features for given layer and bounds.
     *
     * @param layer layer to to get features for
     * @param bounds region to get features for
     * @return WFS features
     */
    public final List<WfsFeature> getFeatures(MapLayer layer, BoundingBox bounds) {
        // Returns what is already cached and then starts a background download. Downloaded
        // features only appear in a later call. May return null on a database error.
        List<WfsFeature> features =
                queryFeatures(layer.mapId, bounds, false, false);

        fetchIfNeeded(layer, bounds);
        return features;
    }

    /**
     * Get cached WFS features for given layer and bounds.
     *
     * @param layer layer to to get features for
     * @param bounds region to get features for
     * @return WFS features
     */
    public final List<GeoUtils.ClusterItem> getFeatureItems(MapLayer layer, BoundingBox bounds) {
        // Centroids only, so the returned items carry a position but no geometryWkb. A null query
        // result becomes an empty list.
        List<WfsFeature> features =
                queryFeatures(layer.mapId, bounds, true, false);

        List<GeoUtils.ClusterItem> items = new ArrayList<>();

        // Do cast. Java generics crap.
        if (features != null) {
            items.addAll(features);
        }

        fetchIfNeeded(layer, bounds);
        return items;
    }

    /**
     * Must run on the main thread. It shares the plain HashMaps runningTasks and pendingTasks with
     * onPostExecute, which AsyncTask runs on that thread.
     */
    private void fetchIfNeeded(MapLayer layer, BoundingBox bounds) {
        List<BoundingBox> recentlyFetched = fetchedBounds.get(layer);
        if (recentlyFetched != null && recentlyFetched.size() > 0) {
            for (BoundingBox b : recentlyFetched) {
                // skip request if query is contained within some previous query
                LatLng nw = new LatLng(bounds.getLatNorth(), bounds.getLonWest());
                LatLng se = new LatLng(bounds.getLatSouth(), bounds.getLonEast());

                if (bounds.equals(b) || (b.contains(nw) && b.contains(se))) {
                    Log.d(TAG, "Bounds already fetched. Skip WFS fetch.");
                    return;
                }
            }
        }

        // Bounds are recorded before the download starts and whatever its result. An area is not
        // requested again while it stays in this list.
        if (recentlyFetched == null) {
            recentlyFetched = new ArrayList<>();
            fetchedBounds.put(layer, recentlyFetched);
        } else if (recentlyFetched.size() >= 10) {
            // At most 10 boxes are remembered per layer. The 11th distinct fetch evicts the oldest
            // one.
            recentlyFetched.remove(0);
        }
        recentlyFetched.add(bounds);

        Log.d(TAG, "WFS fetch.");

        // Only one pending download per layer allowed.
        if (runningTasks.get(layer) == null) {
            WfsDownloadTask downloader = new WfsDownloadTask(context, layer, bounds);
            runningTasks.put(layer, downloader);
            // THREAD_POOL_EXECUTOR lets downloads of different layers run in parallel. Plain
            // execute() would run all AsyncTasks one after another.
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            pendingTasks.put(layer, new WfsDownloadTask(context, layer, bounds));
        }
    }

    /**
     * Task for downloading WFS features.
     */
    private class WfsDownloadTask extends AsyncTask<Void, Void, RequestResult> {
        /** App Context. */
        Context context;

        /** Map layer to download features for. */
        MapLayer layer;

        /** Map view bounds to limit feature query to. */
        BoundingBox bounds;

        FetchJsonRequest request;

        /**
         * Instantiate the task.
         * @param context App Context.
         * @param layer Map layer to download features for.
         * @param bounds Map view bounds to limit feature query to.
         */
        public WfsDownloadTask(Context context, MapLayer layer, BoundingBox bounds) {
            this.context = context;
            this.layer = layer;
            this.bounds = bounds;
        }

        /**
         * Background thread task that does the work
         * @param params ignored
         * @return result.
         */
        protected RequestResult doInBackground(Void... params) {
            // Only the north-west and south-east corners are passed. With null bounds, coordinates
            // stays null.
            List<Coordinate> coordinates = null;
            if (bounds != null) {
                // north-west and south-east corners of the bounds
                coordinates = new ArrayList<>();
                coordinates.add(new Coordinate(
                        bounds.getLonWest(), bounds.getLatNorth()));
                coordinates.add(new Coordinate(
                        bounds.getLonEast(), bounds.getLatSouth()));
            }
            request = new FetchJsonRequest(layer.wfsUrl, coordinates);
            // Runs on a background thread. The response is read back from request in
            // onPostExecute.
            return request.execute(context);
        }

        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Parse and write the downloaded GeoJSON to the DB.
         * @param result download result
         */
        protected void onPostExecute(RequestResult result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the features are inserted and the task
            // maps are updated there.
            if (result.equals(RequestResult.Success)) {
                JSONObject jsonObject = request.getResponseJson();

                if (jsonObject != null) {
                    try {
                        JSONArray features = jsonObject.getJSONArray("features");

                        // save features in database
                        for (int i = 0; i < features.length(); i++) {
                            try {
                                JSONObject feature = features.getJSONObject(i);
                                JSONObject geometry = feature.getJSONObject("geometry");
                                JSONObject properties = feature.getJSONObject("properties");

                                // feature data
                                WfsFeature f = new WfsFeature(
                                        layer.mapId,
                                        properties.getInt("id"),
                                        properties);
                                f.geoJson = geometry.toString();

                                WfsFeatureCache.getInstance(context).insertFeature(f);
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped unparsable WFS feature " + i + ": "
                                        + e.toString());
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Could not parse downloaded geometry: " + request.getUrl());
                    }
                }
            } else {
                Log.d(TAG, "Could not download geometry: " + request.getUrl() + ": " + result);
            }

            // Runs after both success and failure. The running slot is handed to the queued task
            // before it starts, so fetchIfNeeded keeps queueing rather than starting a second
            // download for this layer.
            WfsDownloadTask queuedTask = pendingTasks.get(layer);
            if (queuedTask != null) {
                // Execute queued task
                runningTasks.put(this.layer, queuedTask);
                pendingTasks.remove(layer);
                queuedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                runningTasks.remove(layer);
            }

            // The broadcast is sent only when no layer has a running or pending download.
            if (runningTasks.isEmpty() && pendingTasks.isEmpty()) {
                // No pending tasks.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("wfs_layer_data_download_completed"));
            }
        }
    }
}
