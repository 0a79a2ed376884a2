/*
 * Keeps one lazily opened Spatialite sync database and offers the reads and writes that
 * annotations and trackers need. getDatabase copies the file from assets and opens it on first
 * use. After a fresh copy it also registers the geometry columns, spatial indexes and thirteen
 * local projection SRIDs. Every other method reaches the database through getDatabase, so a close
 * only forces a reopen on the next call. Annotation writes set a local_change marker and then call
 * triggerSync, and deletes of rows carrying a sync_status or timestamp only mark them deleted,
 * which the list and count queries filter out. Geometry moves in and out as GeoJSON or WKB and is
 * converted by Spatialite SQL functions rather than in Java.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.melletor.karttaselaincore.database.RowReader;
import com.melletor.karttaselaincore.database.SqlStatementBuilder;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import jsqlite.Callback;
import jsqlite.Database;
import jsqlite.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDatabase2 {
    private static final String logTag = "r";

    /**
     * Shared instance handed out by getInstance; it is created once and never replaced.
     */
    private static SyncDatabase2 instance;
    /**
     * Application context, used for the storage paths, preferences and starting a sync.
     */
    private Context context;
    /**
     * Open connection, or null until the first getDatabase call and again after close.
     */
    private Database database;

    public SyncDatabase2(Context context) {
        this.context = context;
    }

    /**
     * Wraps the caller's context in getApplicationContext before storing it, so the shared
     * instance keeps the application context rather than the caller's.
     */
    public static SyncDatabase2 getInstance(Context context) {
        if (instance == null) {
            instance = new SyncDatabase2(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Opens the database on demand and returns the open connection. If opening throws a
     * jsqlite.Exception, the stack trace is printed and null is returned when no earlier
     * connection exists, so callers such as buildTrackerQuery check for null.
     */
    public Database getDatabase() {
        try {
            if (database == null) {
                // The returned flag decides whether the one-time Spatialite setup below runs.
                // Setup runs only when copySyncDbFromAssets reports true.
                boolean needsInitializing = StorageFolders.copySyncDbFromAssets(context);
                Database opened = new Database();
                File databaseFile = StorageFolders.getSyncDbFile(context);
                opened.open(databaseFile.getAbsolutePath(), 2);
                // Assigned before the setup steps because stepAndClose prepares on this field, and
                // getVersionInfo calls getDatabase again. With the field still null, that second
                // call would start the whole open sequence over.
                database = opened;
                if (needsInitializing) {
                    // RecoverGeometryColumn registers an existing column in Spatialite's metadata
                    // with SRID 4326 and its geometry type. CreateSpatialIndex then builds the
                    // R-tree index for it. Each of the three geometry columns gets this pair.
                    stepAndClose("SELECT RecoverGeometryColumn('annotations','location', 4326, 'POINT', 'XY');");
                    stepAndClose("SELECT CreateSpatialIndex('annotations','location');");
                    stepAndClose("SELECT RecoverGeometryColumn('annotations','geometry', 4326, 'MULTILINESTRING', 'XY');");
                    stepAndClose("SELECT CreateSpatialIndex('annotations','geometry');");
                    stepAndClose("SELECT RecoverGeometryColumn('tracking_locations','location', 4326, 'POINT', 'XY');");
                    stepAndClose("SELECT CreateSpatialIndex('tracking_locations','location');");
                    // Registers SRIDs 50019 through 50031, one per zone value from 19 to 31.
                    // calculateRouteArea can then transform into them by number.
                    for (int i = 19; i <= 31; ++i) {
                        stepAndClose(buildSridInsertSql(i));
                    }
                }
                String versionInfo = getVersionInfo();
                Log.d(logTag, "Opened sync database. Version info:" + versionInfo);
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return database;
    }

    public void close() {
        if (database != null) {
            try {
                database.close();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            }
            // Cleared so the next getDatabase reopens the file, which a DB download may have replaced or a logout deleted.
            database = null;
        }
    }

    /**
     * Runs a single-row statement and closes it even when step throws; the exception still reaches
     * the caller.
     */
    private void stepAndClose(String sql) throws jsqlite.Exception {
        Stmt stmt = database.prepare(sql);
        try {
            stmt.step();
        } finally {
            stmt.close();
        }
    }

    /**
     * Builds a spatial_ref_sys row for one transverse Mercator zone. For zone 25: srid and
     * auth_srid are 50025, the name is ETRS89-GK25FIN, and the central meridian is 25. The false
     * easting is the string zone + "500000", so it becomes 25500000, not 525000.
     */
    private String buildSridInsertSql(int zone) {
        return String.format("INSERT INTO spatial_ref_sys (srid, auth_name, auth_srid, ref_sys_name, proj4text, srtext) VALUES (%s, %s, %s, %s, %s, %s)",
                50000 + zone,
                "'NONE'",
                50000 + zone,
                "'ETRS89-GK" + zone + "FIN'",
                "'+proj=tmerc +lat_0=0 +lon_0=" + zone + " +k=1 +x_0=" + zone + "500000 +y_0=0 +ellps=GRS80 +units=m +no_defs'",
                "'PROJCS[\"ETRS89-GK" + zone + "FIN\",GEOGCS[\"GRS 1980(IUGG, 1980)\",DATUM[\"unknown\",SPHEROID[\"GRS80\",6378137,298.257222101]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\"," + zone + "],PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\"," + zone + "500000],PARAMETER[\"false_northing\",0],UNIT[\"Meter\",1]]'");
    }

    /**
     * Returns an empty string if the query yields no row or fails, so the log line in getDatabase
     * can show nothing after the label.
     */
    public String getVersionInfo() {
        StringBuilder versionInfo = new StringBuilder();

        Database db = getDatabase();

        StringBuilder sql = new StringBuilder()
                .append("SELECT sqlite_version(), spatialite_version(), spatialite_target_cpu()");

        try {
            Stmt stmt = db.prepare(sql.toString());
            if (stmt.step()) {
                versionInfo
                        .append("SQLite version: ")
                        .append(stmt.column_string(0))
                        .append(", Spatialite version: ")
                        .append(stmt.column_string(1))
                        .append(", Spatialite cpu: ")
                        .append(stmt.column_string(2));
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return versionInfo.toString();
    }

    /**
     * Starts a sync only when the user has an auth token and full sync is enabled; otherwise local
     * changes stay marked until a later sync.
     */
    private void triggerSync() {
        if (CorePreferences.hasAuthToken(context) && CorePreferences.isFullSyncEnabled(context)) {
            SyncManager.runSync(context);
        }
    }

    /**
     * Converts route WKB to a list of LatLng by letting Spatialite render GeoJSON with six
     * decimals, then parsing that JSON. On a SQL or JSON error the list built so far is returned,
     * possibly empty.
     */
    public ArrayList<LatLng> parseRoutePoints(byte[] wkb) {
        ArrayList<LatLng> latLngs = new ArrayList<>();
        Database database = getDatabase();
        StringBuilder sql = new StringBuilder().append("SELECT AsGeoJSON(GeomFromWKB(?, 4326), 6)");
        try {
            Stmt stmt = database.prepare(sql.toString());
            try {
                stmt.bind(1, wkb);
                if (stmt.step()) {
                    String pointsString = stmt.column_string(0);
                    JSONObject geometry = new JSONObject(pointsString);
                    JSONArray coordinateArray = (JSONArray) geometry.get("coordinates");
                    // For a LineString the coordinates are already the point list. For a
                    // MultiLineString they are a list of lines, so one level is unwrapped.
                    if ("MultiLineString".equals(geometry.optString("type"))) {
                        // Route points sit in the first line, as appendRoutePoint and
                        // calculateRouteArea use.
                        coordinateArray = coordinateArray.getJSONArray(0);
                    }
                    for (int i = 0; i < coordinateArray.length(); ++i) {
                        JSONArray latLng = coordinateArray.getJSONArray(i);
                        // GeoJSON orders each position as [longitude, latitude], so index 1 is the
                        // latitude given first to LatLng.
                        latLngs.add(new LatLng(latLng.getDouble(1), latLng.getDouble(0)));
                    }
                }
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return latLngs;
    }

    /**
     * Returns null when no row has this id, when the column is NULL, or when the stored text is
     * not a JSON array.
     */
    public JSONArray getPointProperties(String id) {
        JSONArray pointProperties = null;
        Database database = getDatabase();
        try {
            Stmt stmt = database.prepare(new StringBuilder()
                    .append("SELECT geometry_point_properties from annotations where id=?")
                    .toString());
            stmt.bind(1, id);
            if (stmt.step()) {
                String propsString = stmt.column_string(0);
                if (propsString != null) {
                    pointProperties = new JSONArray(propsString);
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed get route point properties, error: " + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pointProperties;
    }

    /**
     * Returns the geometry column as WKB, or null when the id is missing or the query fails.
     * parseRoutePoints accepts that form.
     */
    public byte[] getRouteWkb(String id) {
        byte[] data = null;
        Database database = getDatabase();
        try {
            Stmt stmt = database.prepare(new StringBuilder()
                    .append("SELECT AsBinary(geometry) from annotations where id=?")
                    .toString());
            stmt.bind(1, id);
            if (stmt.step()) {
                data = stmt.column_bytes(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed get route wkb, error: " + e.toString());
        }
        return data;
    }

    /**
     * Appends one point to the end of the route's first line. GeometryN(geometry, 1) takes only
     * that line and CastToMulti wraps the result back into a MultiLineString, so the stored
     * geometry afterwards holds just that one line. If the id matches no row, nothing changes and
     * no error is logged.
     */
    public void appendRoutePoint(String id, LatLng latLng) {
        Database database = getDatabase();
        try {
            Stmt stmt = database.prepare(new StringBuilder()
                    .append("UPDATE annotations set geometry = CastToMulti(AddPoint(GeometryN(geometry, 1), MakePoint(?, ?, 4326))) where id=?")
                    .toString());
            // MakePoint takes x then y, so longitude is bound before latitude.
            stmt.bind(1, latLng.getLongitude());
            stmt.bind(2, latLng.getLatitude());
            stmt.bind(3, id);
            stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to append point to annotation, error: " + e.toString());
        }
    }

    /**
     * Treats the route as a closed ring and returns its area. Returns NaN for null input and 0
     * when any SQL or JSON step fails.
     */
    public double calculateRouteArea(String geoJson) {
        if (geoJson == null) {
            return Double.NaN;
        }
        try {
            JSONObject json = new JSONObject(geoJson);
            // Takes the first element of the coordinates and appends a copy of its first position,
            // closing the ring. For example [[a],[b],[c]] becomes [[a],[b],[c],[a]], which
            // MakePolygon requires.
            JSONArray coordinates = json.getJSONArray("coordinates").getJSONArray(0);
            coordinates.put(coordinates.getJSONArray(0));
            // Wraps the closed ring in one more array and keeps the input's type key, so a
            // MultiLineString input becomes a one-line MultiLineString whose line is closed.
            JSONArray coordinates2 = new JSONArray();
            coordinates2.put(coordinates);
            json.put("coordinates", coordinates2);

            SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
            // First pass: computes only the polygon centroid's longitude in WGS84, which decides
            // the projection used for the area.
            builder.appendBind("SELECT X(Centroid(MakePolygon(SetSRID(GeomFromGeoJSON(?), 4326)))) as centroid_lon",
                    json.toString());

            Stmt stmt = builder.build();

            double centroidLongitude = 0;
            if (stmt.step()) {
                centroidLongitude = stmt.column_double(0);
            }
            stmt.close();

            // The SRID comes from GeoUtils, based on the centroid longitude. It is spliced into
            // the SQL text as a number, not bound.
            int srid = GeoUtils.addFalseEasting(GeoUtils.toZoomLevel(centroidLongitude));

            builder = new SqlStatementBuilder(getDatabase());
            // Second pass: transforms the same geometry into that SRID before Area, so the result
            // is in that system's units rather than square degrees.
            builder.appendBind("SELECT Area(MakePolygon(Transform(SetSRID(GeomFromGeoJSON(?), 4326), " + srid + "))) as area",
                    json.toString());

            stmt = builder.build();

            double area2 = 0;
            if (stmt.step()) {
                area2 = stmt.column_double(0);
            }
            stmt.close();
            return area2;

        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to get route area, error: " + e.toString());
        } catch (JSONException e) {
            Log.e(logTag, "Failed to get route area, error: " + e.toString());
        }
        return 0;
    }

    /**
     * Returns the route length after transforming from WGS84 into EPSG:3067, whose unit is the
     * metre. Returns 0 when the query yields no row or step fails.
     */
    public double calculateRouteLength(String geoJson) {
        SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
        builder.appendBind("SELECT GLength(Transform(SetSRID(GeomFromGeoJSON(?), 4326), 3067)) as length",
                geoJson);

        Stmt stmt = builder.build();
        double length = 0;
        try {
            if (stmt.step()) {
                length = stmt.column_double(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to get route area, error: " + e.toString());
        }
        return length;
    }

    /**
     * Inserts a new annotation row. location, geometry and geometry_point_properties are included
     * only when the matching item field is non-null, and each optional column adds its
     * placeholders in the same order as the column list. That ordering keeps the bind index i
     * aligned with the columns.
     */
    public void insertAnnotation(SyncItem item) {
        Database database = getDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO annotations (");
            sql.append("id").append(", ");
            sql.append("local_change").append(", ");
            sql.append("name").append(", ");
            sql.append("user_id").append(", ");
            sql.append("created_timestamp").append(", ");
            sql.append("modified_timestamp").append(", ");
            sql.append("type").append(", ");
            sql.append("keywords");
            // In this class item.contact carries the geometry GeoJSON and item.description carries
            // the point properties JSON.
            if (item.location != null) {
                sql.append(", ").append("location");
            }
            if (item.contact != null) {
                sql.append(", ").append("geometry");
            }
            if (item.description != null) {
                sql.append(", ").append("geometry_point_properties");
            }
            sql.append(") VALUES (");
            sql.append("?, ?, ?, ?, ?, ?, ?, ?");
            if (item.location != null) {
                // A location uses two placeholders, x then y, which is why two binds follow for it
                // below.
                sql.append(", MakePoint(?, ?, 4326)");
            }
            if (item.contact != null) {
                sql.append(", SetSRID(GeomFromGeoJSON(?), 4326)");
            }
            if (item.description != null) {
                sql.append(", ?");
            }
            sql.append(")");

            int i = 1;
            Stmt stmt = database.prepare(sql.toString());
            stmt.bind(i++, item.id);
            // A route without geometry gets a NULL local_change. Every other insert is marked
            // created.
            stmt.bind(i++, (item.isRoute() && item.contact == null) ? (String) null : SyncTypes.ChangeType.created.name());
            // item.notes is stored in the name column and item.name in user_id, and getAnnotations
            // reads them back with the same pairing.
            stmt.bind(i++, item.notes);
            stmt.bind(i++, item.name);
            stmt.bind(i++, item.createdAt);
            stmt.bind(i++, item.updatedAt);
            stmt.bind(i++, item.type);
            stmt.bind(i++, item.memberIdsJson);
            if (item.location != null) {
                stmt.bind(i++, item.location.getLongitude());
                stmt.bind(i++, item.location.getLatitude());
            }
            if (item.contact != null) {
                stmt.bind(i++, item.contact);
            }
            if (item.description != null) {
                stmt.bind(i++, item.description);
            }
            stmt.step();

            // Runs after the step so the new row is already written when a sync starts. The
            // statement is closed afterwards.
            triggerSync();
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to write annotation to DB, error: " + e.toString());
        }
    }

    /**
     * Overwrites an annotation by id and returns true whenever the statement ran without an
     * exception, even if no row matched. The type column is never changed, and the optional
     * columns follow the same rules as insertAnnotation.
     */
    public boolean updateAnnotation(SyncItem item) {
        Database database = getDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE annotations SET ");
            sql.append("local_change").append(" = ?,");
            sql.append("name").append(" = ?,");
            sql.append("user_id").append(" = ?,");
            sql.append("created_timestamp").append(" = ?,");
            sql.append("modified_timestamp").append(" = ?,");
            sql.append("keywords").append(" = ?");
            if (item.location != null) {
                sql.append(", ").append("location = MakePoint(?, ?, 4326)");
            }
            if (item.contact != null) {
                sql.append(", ").append("geometry = SetSRID(GeomFromGeoJSON(?), 4326)");
            }
            if (item.description != null) {
                sql.append(", ").append("geometry_point_properties").append(" = ?");
            }
            sql.append(" WHERE id = ?");

            int i = 1;
            Stmt stmt = database.prepare(sql.toString());
            // A route without geometry is left with NULL local_change; all other updates are
            // marked updated.
            stmt.bind(i++, (item.isRoute() && item.contact == null) ? (String) null : SyncTypes.ChangeType.updated.name());
            stmt.bind(i++, item.notes);
            stmt.bind(i++, item.name);
            stmt.bind(i++, item.createdAt);
            // modified_timestamp is set to the current time in milliseconds, not taken from
            // item.updatedAt.
            stmt.bind(i++, System.currentTimeMillis());
            stmt.bind(i++, item.memberIdsJson);
            if (item.location != null) {
                stmt.bind(i++, item.location.getLongitude());
                stmt.bind(i++, item.location.getLatitude());
            }
            if (item.contact != null) {
                stmt.bind(i++, item.contact);
            }
            if (item.description != null) {
                stmt.bind(i++, item.description);
            }
            // The id is bound last because the WHERE clause comes after all SET parts.
            stmt.bind(i++, item.id);
            stmt.step();
            stmt.close();

            triggerSync();
            return true;
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to write update to DB, error: " + e.toString());
        }
        return false;
    }

    /**
     * Returns the first match for one id, or null when nothing matched.
     */
    public SyncItem getAnnotation(String id, boolean requireLocation) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        List<SyncItem> annotations = getAnnotations(ids, requireLocation);
        return !annotations.isEmpty() ? annotations.get(0) : null;
    }

    /**
     * Loads the non-deleted annotations with the given ids through an exec callback that reads
     * columns by name. The geometry and location expressions are aliased geom, lat and lon for
     * that reason. Returns null when the query fails.
     */
    public List<SyncItem> getAnnotations(Collection<String> ids, boolean requireLocation) {
        Database database = getDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("id").append(", ");
            sql.append("sync_status").append(", ");
            sql.append("local_change").append(", ");
            sql.append("name").append(", ");
            sql.append("user_id").append(", ");
            sql.append("created_timestamp").append(", ");
            sql.append("modified_timestamp").append(", ");
            sql.append("type").append(", ");
            sql.append("keywords").append(", ");
            sql.append("AsGeoJSON(geometry, 6) as geom").append(", ");
            sql.append("geometry_point_properties").append(", ");
            sql.append("ST_Y(location) as lat").append(", ");
            sql.append("ST_X(location) as lon");
            sql.append(" FROM ").append("annotations");
            sql.append(" WHERE ").append("id").append(" in (");

            boolean first = true;
            for (String id : ids) {
                if (!first) {
                    sql.append(",");
                } else {
                    first = false;
                }
                // Escape quotes so the id stays a single SQL string literal
                sql.append("'" + String.valueOf(id).replace("'", "''") + "'");
            }
            sql.append(") AND ");

            if (requireLocation) {
                sql.append("location").append(" IS NOT NULL AND ");
            }
            // IS NOT rather than != keeps rows whose local_change is NULL; NULL != 'deleted' would
            // give NULL and drop them.
            sql.append("local_change").append(" IS NOT '" + SyncTypes.ChangeType.deleted.name() + "'");

            final List<SyncItem> items = new ArrayList<SyncItem>();

            long startTime = System.currentTimeMillis();
            database.exec(sql.toString(), new Callback() {
                // Built from the column names in columns(), which exec delivers before the first
                // newrow.
                RowReader rowReader;

                @Override
                public void columns(String[] columns) {
                    rowReader = new RowReader(columns);
                }

                @Override
                public void types(String[] types) {
                }

                @Override
                public boolean newrow(String[] values) {
                    SyncItem item = new SyncItem(rowReader.getString("id", values));

                    String sync_status = rowReader.getString("sync_status", values);
                    String local_change = rowReader.getString("local_change", values);
                    // An item counts as selected only when both sync_status and local_change are
                    // NULL.
                    item.selected = sync_status == null && local_change == null;

                    item.notes = rowReader.getString("name", values);
                    item.name = rowReader.getString("user_id", values);
                    item.createdAt = rowReader.getLong("created_timestamp", values);
                    item.updatedAt = rowReader.getLong("modified_timestamp", values);
                    item.type = rowReader.getString("type", values);
                    item.memberIdsJson = rowReader.getString("keywords", values);
                    item.contact = rowReader.getString("geom", values);
                    item.description = rowReader.getString("geometry_point_properties", values);
                    double lat = rowReader.getDouble("lat", values);
                    double lon = rowReader.getDouble("lon", values);
                    // A location of exactly 0,0 is treated as missing. Such rows are dropped when
                    // requireLocation is set and otherwise kept without a location.
                    if (lat == 0.0 && lon == 0.0) {
                        if (requireLocation) {
                            item = null;
                        }
                    } else {
                        item.location = new LatLng(lat, lon);
                    }
                    if (item != null) {
                        items.add(item);
                    }
                    // Returning false lets exec keep delivering rows.
                    return false;
                }
            });
            Log.d(logTag, "took " + (System.currentTimeMillis() - startTime));
            return items;
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to read annotation from DB, error: " + e.toString());
            return null;
        }
    }

    /**
     * Runs buildAnnotationQuery and reads every row. Location is not required again here because
     * the query already filters on it. Returns an empty list if the statement could not be built.
     */
    public List<SyncItem> queryAnnotations(String searchType, String searchKeywords, String searchString) {
        List<SyncItem> items = null;
        try {
            Stmt stmt = buildAnnotationQuery(searchType, searchKeywords, searchString);
            items = readAnnotations(stmt, false);
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Steps through a statement built by buildAnnotationQuery. A step failure ends reading early
     * and returns the items already collected. The caller keeps ownership of the statement and
     * closes it.
     */
    private List<SyncItem> readAnnotations(Stmt stmt, boolean requireLocation) {
        List<SyncItem> items = new ArrayList<>();
        if (stmt == null) {
            return items;
        }
        try {
            while (stmt.step()) {
                SyncItem item = readAnnotation(stmt, requireLocation);
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Reads the current row by position, so the column order must match buildAnnotationQuery: 0
     * id, 1 sync_status, 2 local_change, 3 name, 4 user_id, 5 and 6 the timestamps, 7 type, 8
     * keywords, 9 geometry GeoJSON, 10 point properties, 11 latitude, 12 longitude.
     */
    public SyncItem readAnnotation(Stmt stmt, boolean requireLocation) {
        SyncItem item = null;
        try {
            int i = 0;
            item = new SyncItem(stmt.column_string(i++));
            int sync_status = stmt.column_int(i++);
            String local_change = stmt.column_string(i++);
            // Here selected is true when sync_status is 1 or local_change is NULL.
            item.selected = sync_status == 1 || local_change == null;
            item.notes = stmt.column_string(i++);
            item.name = stmt.column_string(i++);
            item.createdAt = stmt.column_long(i++);
            item.updatedAt = stmt.column_long(i++);
            item.type = stmt.column_string(i++);
            item.memberIdsJson = stmt.column_string(i++);
            item.contact = stmt.column_string(i++);
            item.description = stmt.column_string(i++);

            // At this point i is 11, so the null test looks at column 12 (longitude) before
            // reading latitude from 11 and longitude from 12.
            if (stmt.column(i + 1) != null) {
                double lat = stmt.column_double(i++);
                double lon = stmt.column_double(i++);
                item.location = new LatLng(lat, lon);
            } else {
                if (requireLocation) {
                    item = null;
                }
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Counts non-deleted annotations that have a location; the result is 0 when the query fails.
     */
    public int countLocatedAnnotations() {
        SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
        builder.append("SELECT count(*) FROM annotations")
                .appendBind(" WHERE local_change IS NOT ? ", SyncTypes.ChangeType.deleted.name())
                .append(" AND location IS NOT NULL");
        Stmt stmt = builder.build();
        int count = 0;
        try {
            if (stmt.step()) {
                count = stmt.column_int(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Builds a prepared statement for the search screen, showing located, non-deleted annotations,
     * newest created first. The caller owns the returned statement and must close it; null is
     * returned when preparing or binding fails. Values go into argsList in the same order their
     * placeholders are appended, and the loop below binds them by that position.
     */
    public Stmt buildAnnotationQuery(String searchType, String searchKeywords, String searchString) {
        Database database = getDatabase();
        try {
            List<String> argsList = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("id").append(", ");
            sql.append("sync_status").append(", ");
            sql.append("local_change").append(", ");
            sql.append("name").append(", ");
            sql.append("user_id").append(", ");
            sql.append("created_timestamp").append(", ");
            sql.append("modified_timestamp").append(", ");
            sql.append("type").append(", ");
            sql.append("keywords").append(", ");
            sql.append("AsGeoJSON(geometry, 6)").append(", ");
            sql.append("geometry_point_properties").append(", ");
            sql.append("ST_Y(location)").append(", ");
            sql.append("ST_X(location)");
            sql.append(" FROM ").append("annotations");
            sql.append(" WHERE ").append("local_change").append(" IS NOT ? AND ");
            argsList.add(SyncTypes.ChangeType.deleted.name());
            sql.append("location").append(" IS NOT NULL");

            if (searchType != null) {
                sql.append(" AND ").append("type").append(" = ?");
                argsList.add(searchType);
            }
            if (searchKeywords != null) {
                // An empty keywords filter means rows without keywords, either NULL or an empty
                // string.
                if (searchKeywords.equals("")) {
                    sql.append(" AND (").append("keywords").append(" IS NULL").append(" OR ").append("keywords").append(" = '')");
                } else {
                    sql.append(" AND ").append("keywords").append(" LIKE ?");
                    // JSONObject.quote wraps the keyword in double quotes, so Lake becomes the
                    // pattern %"Lake"%. That matches a whole element of the stored JSON array
                    // rather than part of a longer keyword.
                    argsList.add("%" + JSONObject.quote(searchKeywords) + "%");
                }
            }
            if (!TextUtils.isEmpty(searchString)) {
                sql.append(" AND ").append("name").append(" LIKE ? ");
                argsList.add("%" + searchString + "%");
            }

            // COLLATE NOCASE attaches to whichever condition was appended last.
            if (!TextUtils.isEmpty(searchKeywords) || !TextUtils.isEmpty(searchString)) {
                sql.append(" COLLATE NOCASE");
            }

            sql.append(" ORDER BY ").append("created_timestamp").append(" DESC");

            Stmt stmt = database.prepare(sql.toString());

            for (int i = 1; i <= argsList.size(); ++i) {
                stmt.bind(i, argsList.get(i - 1));
            }

            return stmt;
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to read annotation from DB, error: " + e.toString());
            return null;
        }
    }

    /**
     * Counts how often each keyword appears on located, non-deleted annotations, split by type.
     * Each value is {places, routes}. The TreeMap keeps keywords in natural String order, so upper
     * case sorts before lower case.
     */
    public TreeMap<String, Integer[]> getKeywordCountsIncludingEmpty(String searchString, String type, boolean includeEmpty) {
        Database db = getDatabase();
        TreeMap<String, Integer[]> keywordsWithCount = new TreeMap<>();

        List<String> argsList = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("keywords").append(", ");
        sql.append("type");
        sql.append(" FROM ").append("annotations");
        sql.append(" WHERE ").append("local_change").append(" IS NOT ? AND ");
        argsList.add(SyncTypes.ChangeType.deleted.name());
        sql.append("location").append(" IS NOT NULL");

        if (type != null) {
            sql.append(" AND ").append("type").append(" = ?");
            argsList.add(type);
        }

        if (!TextUtils.isEmpty(searchString)) {
            sql.append(" AND ").append("keywords").append(" LIKE ?");
            // Unlike buildAnnotationQuery, the search text is not quoted, so it matches anywhere
            // inside the stored keyword JSON.
            argsList.add("%" + searchString + "%");
        }

        sql.append(" COLLATE NOCASE");

        try {
            Stmt stmt = db.prepare(sql.toString());
            for (int i = 1; i <= argsList.size(); ++i) {
                stmt.bind(i, argsList.get(i - 1));
            }

            List<String> keywordList = new ArrayList<>();

            while (stmt.step()) {
                String keywordsJSON = stmt.column_string(0);
                String type2 = stmt.column_string(1);
                // Reused for each row; it holds the keywords that row contributes.
                keywordList.clear();
                if (!TextUtils.isEmpty(keywordsJSON)) {
                    try {
                        JSONArray array = new JSONArray(keywordsJSON);
                        for (int i = 0; i < array.length(); ++i) {
                            String keyword = array.getString(i);
                            // Empty strings inside an array are skipped. A row whose array holds
                            // only empty strings therefore adds nothing, even with includeEmpty.
                            if (!TextUtils.isEmpty(keyword)) {
                                keywordList.add(keyword);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (includeEmpty) {
                    keywordList.add("");
                }

                for (String keyword : keywordList) {
                    Integer[] counts = keywordsWithCount.get(keyword);
                    if (counts == null) {
                        counts = new Integer[]{0, 0};
                    }

                    // Example: a route row with ["a","b"] adds one to slot 1 of both a and b. A
                    // type other than place or route still creates the key, with its counts left
                    // unchanged.
                    if (type2.equals("place")) {
                        counts[0]++;
                    } else if (type2.equals("route")) {
                        counts[1]++;
                    }
                    keywordsWithCount.put(keyword, counts);
                }
            }

            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return keywordsWithCount;
    }

    public TreeMap<String, Integer[]> getKeywordCounts(String searchString, String type) {
        return getKeywordCountsIncludingEmpty(searchString, type, false);
    }

    /**
     * Returns the stored spelling of a keyword that equals searchString when case is ignored,
     * taking the first match found, or null. For example, searching lake can return Lake. Unlike
     * the list queries, deleted rows are not excluded.
     */
    public String findKeyword(String searchString) {
        Database database = getDatabase();

        List<String> argsList = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("keywords");
        sql.append(" FROM ").append("annotations");
        sql.append(" WHERE ").append("keywords").append(" LIKE ?");
        argsList.add("%" + JSONObject.quote(searchString) + "%");

        sql.append(" COLLATE NOCASE");

        try {
            Stmt stmt = database.prepare(sql.toString());
            for (int i = 1; i <= argsList.size(); ++i) {
                stmt.bind(i, argsList.get(i - 1));
            }

            while (stmt.step()) {
                JSONArray array = new JSONArray(stmt.column_string(0));
                for (int i = 0; i < array.length(); ++i) {
                    String keyword = array.getString(i);
                    if (keyword != null) {
                        if (keyword.toLowerCase().equals(searchString.toLowerCase())) {
                            // The statement is closed here because the early return skips the
                            // close after the loop.
                            stmt.close();
                            return keyword;
                        }
                    }
                }
            }

            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts all non-deleted annotations, with or without a location.
     */
    public long countAnnotations() {
        Database db = getDatabase();
        SqlStatementBuilder builder = new SqlStatementBuilder(db);
        builder.append("SELECT COUNT(*) FROM ").append("annotations")
                .append(" WHERE ").append("local_change").appendBind(" IS NOT ?", SyncTypes.ChangeType.deleted.name());
        Stmt stmt = builder.build();
        long count = 0;
        try {
            if (stmt.step()) {
                count = stmt.column_long(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Removes an annotation in one of two ways. A row that has a sync_status or a timestamp is
     * marked deleted with sync_status cleared, so the next sync can report the deletion. Any other
     * row is deleted outright.
     */
    public void deleteAnnotation(String id) {
        Database db = getDatabase();
        SqlStatementBuilder builder = new SqlStatementBuilder(db);
        builder.append("SELECT COUNT(*) FROM ").append("annotations")
                .append(" WHERE ").appendBind("id = ? AND (", id).append("sync_status IS NOT NULL OR ").append("timestamp IS NOT NULL)");
        Stmt stmt = builder.build();
        boolean synchronizedAnnotation;
        try {
            stmt.step();
            synchronizedAnnotation = stmt.column_long(0) > 0;
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to check synchronized status.");
            e.printStackTrace();
            // If the check itself fails, nothing is deleted and no sync is started.
            return;
        }

        builder = new SqlStatementBuilder(db);
        if (synchronizedAnnotation) {
            Log.d(logTag, "Deleting synchronized annotation: " + id);
            builder.append("UPDATE annotations SET ").appendBind("local_change = ?,", SyncTypes.ChangeType.deleted.name())
                    .appendBind("sync_status = ?", (String) null)
                    .append(" WHERE ").append("id").appendBind(" = ?", id);
        } else {
            Log.d(logTag, "Deleting local annotation: " + id);
            builder.append("DELETE FROM ").append("annotations")
                    .appendBind(" WHERE id = ?", id);
        }
        // A sync is triggered only when a row actually changed, so an unknown id does nothing.
        int rowsUpdated = builder.execute();
        if (rowsUpdated > 0) {
            triggerSync();
        }
    }

    /**
     * Each appendBind pairs one column-list fragment with its value, so the seven values bind in
     * column order to the seven placeholders in VALUES. No sync is triggered here.
     */
    public void insertTracker(TrackerResponse tracker, String userId) {
        SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
        builder.append("INSERT INTO trackers(")
                .appendBind("id, ", tracker.id)
                .appendBind("timestamp, ", tracker.timestamp)
                .appendBind("name, ", tracker.name)
                .appendBind("user_id, ", userId)
                .appendBind("created_timestamp, ", tracker.created_timestamp)
                .appendBind("type, ", tracker.type)
                .appendBind("device_id) VALUES (?, ?, ?, ?, ?, ?, ?)", tracker.device_id);
        builder.execute();
    }

    /**
     * Lists trackers with their latest known positions. The statement is closed here after
     * reading, and a missing database gives an empty list.
     */
    public List<TrackerInfo> getAllTrackers() {
        Stmt stmt = buildTrackerQuery(null);
        List<TrackerInfo> trackers = readTrackers(stmt);
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return trackers;
    }

    public TrackerInfo getTracker(String id) {
        if (id == null) {
            return null;
        }
        Stmt stmt = buildTrackerQuery(id);
        List<TrackerInfo> trackers = readTrackers(stmt);

        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        // The query orders by tracking_timestamp descending, so the first row carries the newest
        // location for that tracker.
        return !trackers.isEmpty() ? trackers.get(0) : null;
    }

    /**
     * Joins trackers to tracking_locations on the shared id and leaves out deleted trackers. With
     * a non-null id it keeps only that tracker. The LEFT OUTER JOIN keeps trackers that have no
     * location row, and their location columns come back NULL.
     */
    private Stmt buildTrackerQuery(String id) {
        Database database = getDatabase();
        if (database == null) {
            return null;
        }
        Stmt stmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append(
                    android.text.TextUtils.join(", ", new String[]{
                            "trackers.id",
                            "trackers.name",
                            "trackers.recording_route_id",
                            "ST_Y(tracking_locations.location)",
                            "ST_X(tracking_locations.location)",
                            "tracking_locations.speed",
                            "tracking_locations.tracking_timestamp"
                    }));
            sql.append(" FROM trackers LEFT OUTER JOIN tracking_locations ON trackers.id=tracking_locations.id");

            List<String> argsList = new ArrayList<>();
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("trackers").append(".").append("local_change").append(" IS NOT ?");
            argsList.add(SyncTypes.ChangeType.deleted.name());

            if (id != null) {
                // IS ? compares like = but also treats a NULL id in the table as comparable.
                whereClause.append(" AND ").append("trackers").append(".").append("id").append(" IS ?");
                argsList.add(id);
            }

            if (whereClause.length() > 0) {
                sql.append(" WHERE ").append(whereClause.toString());
            }

            sql.append(" ORDER BY tracking_locations.tracking_timestamp DESC");
            stmt = database.prepare(sql.toString());
            int i = 1;
            for (String arg : argsList) {
                stmt.bind(i, arg);
                ++i;
            }
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to create all annotations DB statement, error: " + e.toString());
        }
        return stmt;
    }

    /**
     * Reads rows in the column order of buildTrackerQuery. Each row becomes one TrackerInfo, and
     * the recording route id is placed in extraInfo.
     */
    public List<TrackerInfo> readTrackers(Stmt stmt) {
        List<TrackerInfo> trackers = new ArrayList<>();
        if (stmt == null) {
            return trackers;
        }
        try {
            while (stmt.step()) {
                TrackerInfo tracker = new TrackerInfo(stmt.column_string(0), stmt.column_string(1));
                tracker.extraInfo = stmt.column_string(2);
                // Position, speed and timestamp are set only when their columns are non-NULL,
                // which happens for trackers without a joined location row.
                if (stmt.column(3) != null) {
                    double latitude = stmt.column_double(3);
                    double longitude = stmt.column_double(4);
                    tracker.position = new LatLng(latitude, longitude);
                }
                if (stmt.column(5) != null) {
                    tracker.speed = stmt.column_double(5);
                }
                if (stmt.column(6) != null) {
                    tracker.timestamp = stmt.column_long(6);
                }
                trackers.add(tracker);
            }
        } catch (jsqlite.Exception e) {
            Log.e(logTag, "Failed to read all trackers from DB, error: " + e.toString());
        }
        return trackers;
    }

    /**
     * Matches the id with LIKE, so an id without wildcards is compared case-insensitively for
     * ASCII letters. No sync is triggered.
     */
    public void renameTracker(String trackerId, String newName) {
        SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
        builder.append("UPDATE trackers SET ").appendBind("name = ? ", newName)
                .appendBind(" WHERE id LIKE ?", trackerId);
        builder.execute();
    }

    /**
     * Stores which route the tracker records into, matching the id the same way as renameTracker.
     */
    public void setTrackerRecordingRoute(String trackerId, String routeId) {
        SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
        builder.append("UPDATE trackers SET ")
                .appendBind("recording_route_id = ?", routeId)
                .appendBind(" WHERE id LIKE ?", trackerId);
        builder.execute();
    }

    /**
     * Deletes each tracker by its tag, following the same soft or hard delete rule as
     * deleteAnnotation.
     */
    public void deleteTrackers(Collection<TrackerInfo> trackers) {
        for (TrackerInfo tracker : trackers) {
            SqlStatementBuilder db = new SqlStatementBuilder(getDatabase());
            db.append("SELECT COUNT(*) FROM ").append("trackers")
                    .append(" WHERE ").appendBind("id = ? AND (", tracker.tag).append("sync_status IS NOT NULL OR ").append("timestamp IS NOT NULL)");
            Stmt stmt = db.build();
            boolean synchronizedTracker;
            try {
                stmt.step();
                synchronizedTracker = stmt.column_long(0) > 0;
                stmt.close();
            } catch (jsqlite.Exception e) {
                Log.e(logTag, "Failed to check synchronized status.");
                e.printStackTrace();
                // A failed check returns at once, so later trackers stay undeleted and triggerSync
                // is not called.
                return;
            }

            db = new SqlStatementBuilder(getDatabase());
            if (synchronizedTracker) {
                Log.d(logTag, "Deleting synchronized tracker: " + tracker.tag);
                db.append("UPDATE trackers SET ").appendBind("local_change = ?,", SyncTypes.ChangeType.deleted.name())
                        .appendBind("sync_status = ?", (String) null)
                        .append(" WHERE ").append("id").appendBind(" = ?", tracker.tag);
            } else {
                Log.d(logTag, "Deleting local tracker: " + tracker.tag);
                db.append("DELETE FROM ").append("trackers")
                        .appendBind(" WHERE id = ?", tracker.tag);
            }
            db.execute();
        }
        // Called once after the loop, even for an empty collection.
        triggerSync();
    }
}
