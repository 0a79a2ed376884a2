/*
 * Reads and writes offline map rows and map feedback rows in the database opened through a lazily
 * created DatabaseHelper. getInstance keeps one shared store built on the application context
 * rather than the caller's context. Each method gets the database itself. Writes turn an entry
 * object into ContentValues, with the overlay ids stored as a JSON array string, and reads build
 * entry objects back from cursor rows by column name. Rows are addressed by their text id, and
 * list queries filter by a set of status values and default to newest first by created_timestamp.
 */
package com.melletor.karttaselaincore.database.offlinemaps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Map Store Data for Database
 */

public class MapStore {

    /**
     * Log tag for the error and debug messages written below.
     */
    private static final String TAG = "b";

    /**
     * Shared store made on the first getInstance call; nothing in this class clears it, so it
     * lives as long as the class stays loaded.
     */
    private static MapStore instance = null;

    /**
     * Stays null until the first getHelper call, so building a MapStore does not touch the
     * database.
     */
    private DatabaseHelper helper = null;
    private Context context;

    public MapStore(Context context) {
        this.context = context;
    }

    /**
     * Every call returns the same DatabaseHelper, so all methods share one SQLiteOpenHelper, and
     * repeated getWritableDatabase or getReadableDatabase calls return its cached open database.
     */
    private DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        return helper;
    }

    /**
     * Only the context given on the first call is kept, converted to its application context;
     * later calls ignore their argument and return the same store.
     */
    public static MapStore getInstance(Context context) {
        if (instance == null) {
            instance = new MapStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores an offline map
     * If successful, returns the row ID of the inserted offline map, returns -1 if unsuccessful.
     */
    public long insertOfflineMap(OfflineMapEntry offlineMap) {

        // The first open of the database can trigger DatabaseHelper.onCreate, which builds the
        // tables before this insert runs.
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        // id is UNIQUE NOT NULL, so a duplicate or null id makes SQLiteDatabase.insert log the
        // constraint error and return -1 instead of throwing.
        values.put("id", offlineMap.id);
        values.put("name", offlineMap.name);
        // The column holds an integer; buildOfflineMapFromCursor treats only the value 1 as true.
        values.put("allow_download_without_wifi", offlineMap.allowDownloadWithoutWifi);
        values.put("tiles_count", offlineMap.tilesCount);
        values.put("tiles_downloaded", offlineMap.tilesDownloaded);
        values.put("size", offlineMap.size);
        values.put("map_id", offlineMap.mapId);

        // The overlay ids become one JSON array string, for example ids a and b give ["a","b"],
        // and an empty list gives "[]", which still meets NOT NULL. mapOverlayIds must not be
        // null, or the loop throws NullPointerException.
        JSONArray mapOverlayIdsJSON = new JSONArray();
        for (String mapOverlayId : offlineMap.mapOverlayIds) {
            mapOverlayIdsJSON.put(mapOverlayId);
        }
        values.put("map_overlay_ids", mapOverlayIdsJSON.toString());

        values.put("status", offlineMap.status);
        values.put("version", offlineMap.version);
        values.put("created_timestamp", offlineMap.createdTimestamp);
        values.put("lat_south_west", offlineMap.latSouthWest);
        values.put("lon_south_west", offlineMap.lonSouthWest);
        values.put("lat_north_west", offlineMap.latNorthWest);
        values.put("lon_north_west", offlineMap.lonNorthWest);
        values.put("lat_north_east", offlineMap.latNorthEast);
        values.put("lon_north_east", offlineMap.lonNorthEast);
        values.put("lat_south_east", offlineMap.latSouthEast);
        values.put("lon_south_east", offlineMap.lonSouthEast);
        values.put("lat_south_west_tile", offlineMap.latSouthWestTile);
        values.put("lon_south_west_tile", offlineMap.lonSouthWestTile);
        values.put("lat_north_west_tile", offlineMap.latNorthWestTile);
        values.put("lon_north_west_tile", offlineMap.lonNorthWestTile);
        values.put("lat_north_east_tile", offlineMap.latNorthEastTile);
        values.put("lon_north_east_tile", offlineMap.lonNorthEastTile);
        values.put("lat_south_east_tile", offlineMap.latSouthEastTile);
        values.put("lon_south_east_tile", offlineMap.lonSouthEastTile);

        // Returns the new row's _id, or -1 when SQLite rejects the row.
        long rowId = db.insert("offline_maps", null, values);

        if (rowId == -1) {
            Log.e(TAG, "Failed to write offline map to DB");
        }

        return rowId;
    }

    /**
     * Writes only tiles_downloaded and leaves the other columns as they are. Because id is unique,
     * the result is 1 when the map exists and 0 when no row has that id; no row is inserted in
     * that case.
     */
    public int updateTilesDownloaded(String offlineMapId, int tilesDownloaded) {

        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("tiles_downloaded", tilesDownloaded);

        int rowsUpdated = db.update("offline_maps",
                values, "id = ?",
                new String[]{offlineMapId});

        return rowsUpdated;
    }

    /**
     * Updates an offline map and returns the number of rows affected
     */
    public int updateOfflineMap(OfflineMapEntry offlineMap) {

        SQLiteDatabase db = getHelper().getWritableDatabase();

        // Every column is rewritten from the entry. The WHERE clause uses the same offlineMap.id,
        // so this call cannot rename a row; it only replaces the values of the row that already
        // has that id.
        ContentValues values = new ContentValues();
        values.put("id", offlineMap.id);
        values.put("name", offlineMap.name);
        values.put("allow_download_without_wifi", offlineMap.allowDownloadWithoutWifi);
        values.put("tiles_count", offlineMap.tilesCount);
        values.put("tiles_downloaded", offlineMap.tilesDownloaded);
        values.put("size", offlineMap.size);
        values.put("map_id", offlineMap.mapId);

        JSONArray mapOverlayIdsJSON = new JSONArray();
        for (String mapOverlayId : offlineMap.mapOverlayIds) {
            mapOverlayIdsJSON.put(mapOverlayId);
        }
        values.put("map_overlay_ids", mapOverlayIdsJSON.toString());
        values.put("status", offlineMap.status);
        values.put("version", offlineMap.version);
        values.put("created_timestamp", offlineMap.createdTimestamp);
        values.put("lat_south_west", offlineMap.latSouthWest);
        values.put("lon_south_west", offlineMap.lonSouthWest);
        values.put("lat_north_west", offlineMap.latNorthWest);
        values.put("lon_north_west", offlineMap.lonNorthWest);
        values.put("lat_north_east", offlineMap.latNorthEast);
        values.put("lon_north_east", offlineMap.lonNorthEast);
        values.put("lat_south_east", offlineMap.latSouthEast);
        values.put("lon_south_east", offlineMap.lonSouthEast);
        values.put("lat_south_west_tile", offlineMap.latSouthWestTile);
        values.put("lon_south_west_tile", offlineMap.lonSouthWestTile);
        values.put("lat_north_west_tile", offlineMap.latNorthWestTile);
        values.put("lon_north_west_tile", offlineMap.lonNorthWestTile);
        values.put("lat_north_east_tile", offlineMap.latNorthEastTile);
        values.put("lon_north_east_tile", offlineMap.lonNorthEastTile);
        values.put("lat_south_east_tile", offlineMap.latSouthEastTile);
        values.put("lon_south_east_tile", offlineMap.lonSouthEastTile);

        // Returns 0 when no row has this id; unlike insertOfflineMap, nothing is added in that
        // case.
        int rowsUpdated = db.update("offline_maps",
                values, "id = ?",
                new String[]{offlineMap.id});

        return rowsUpdated;
    }

    /**
     * Returns a saved offline map
     */
    public OfflineMapEntry getOfflineMap(String offlineMapId) {

        // Returns null when no row has the given id.
        SQLiteDatabase db = getHelper().getReadableDatabase();

        OfflineMapEntry offlineMap = null;

        // Leaves out _id. buildOfflineMapFromCursor looks up every column it reads by name, so a
        // column it starts reading must also be listed in getOfflineMapsColumns, or
        // getColumnIndexOrThrow throws IllegalArgumentException.
        String[] projection = getOfflineMapsColumns();

        String selection = "id" + " = ?";

        String[] selectionArgs = {offlineMapId};

        Cursor cursor = db.query(
                "offline_maps",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null,               // The sort order
                null);

        // id is unique, so the cursor has at most one row and only the first is used.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            offlineMap = buildOfflineMapFromCursor(cursor);

        }

        cursor.close();

        return offlineMap;
    }

    /**
     * Returns TRUE if there are any maps whose status is not 'ready'
     */
    public boolean hasPendingMaps() {

        // Any status other than 'ready' counts, so rows set to "pending_delete" by
        // markOfflineMapsForDelete also make this return true.
        SQLiteDatabase db = getHelper().getReadableDatabase();

        String countQuery = "SELECT  * FROM " + "offline_maps" + " WHERE " + "status" + " != 'ready'";
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt > 0;
    }


    /**
     * Returns offline maps that match the criteria
     */
    public ArrayList<OfflineMapEntry> getOfflineMaps(String[] statusFilters, String orderBy) {

        // With null statusFilters no WHERE clause is built and every row is returned.
        SQLiteDatabase db = getHelper().getReadableDatabase();

        // orderBy is placed into the ORDER BY clause as given, for example "name ASC"; null gives
        // newest first on the indexed created_timestamp column.
        if (orderBy == null) {
            orderBy = "created_timestamp" + " DESC";
        }

        ArrayList<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder();

        if (statusFilters != null) {

            String list = "";

            // One ? placeholder per filter, joined by commas, with the value bound in the same
            // order. For example {"ready", "pending_delete"} gives "status IN (?,?)" with those
            // two arguments.
            for (String statusFilter : statusFilters) {
                if (list.length() > 0) {
                    list += ",";
                }
                list += "?";
                selectionArgs.add(statusFilter);
            }

            selection.append("status");
            selection.append(" IN (" + list + ")");
        }

        // A null projection returns every column including _id; buildOfflineMapFromCursor reads by
        // name, so the extra columns are ignored.
        Cursor c = db.query(
                "offline_maps",                                      // The table to query
                null,                               // The array of columns to return (pass null to get all)
                selection.toString(),                               // The columns for the WHERE clause
                selectionArgs.toArray(new String[selectionArgs.size()]),    // The values for the WHERE clause
                null,                                    // don't group the rows
                null,                                     // don't filter by row groups
                orderBy                                   // The sort order
        );

        ArrayList<OfflineMapEntry> offlineMaps = new ArrayList<>();

        if (c != null && c.getCount() != 0) {

            c.moveToFirst();

            // moveToFirst followed by do-while visits each row once, and the loop stops when
            // moveToNext returns false after the last row.
            do {

                OfflineMapEntry offlineMap = buildOfflineMapFromCursor(c);

                offlineMaps.add(offlineMap);

            } while (c.moveToNext());

        }

        c.close();

        return offlineMaps;
    }

    /**
     * Columns read for a single offline map
     */
    private String[] getOfflineMapsColumns() {
        // Builds a new array on each call, naming the columns that buildOfflineMapFromCursor
        // reads.
        return new String[]{
                "id",
                "name",
                "allow_download_without_wifi",
                "tiles_count",
                "tiles_downloaded",
                "size",
                "map_id",
                "map_overlay_ids",
                "status",
                "version",
                "created_timestamp",
                "lat_south_west",
                "lon_south_west",
                "lat_north_west",
                "lon_north_west",
                "lat_north_east",
                "lon_north_east",
                "lat_south_east",
                "lon_south_east",
                "lat_south_west_tile",
                "lon_south_west_tile",
                "lat_north_west_tile",
                "lon_north_west_tile",
                "lat_north_east_tile",
                "lon_north_east_tile",
                "lat_south_east_tile",
                "lon_south_east_tile"};
    }

    /**
     * Builds an offline map from the cursor's current row
     */
    private OfflineMapEntry buildOfflineMapFromCursor(Cursor c) {
        // Reads the cursor's current row, so the caller must already have moved the cursor onto a
        // row. For nullable columns, a NULL leaves the field as OfflineMapEntry initialises it.
        OfflineMapEntry offlineMap = new OfflineMapEntry();
        offlineMap.id = c.getString(c.getColumnIndexOrThrow("id"));
        offlineMap.name = c.getString(c.getColumnIndexOrThrow("name"));
        // Any stored value other than 1 reads as false.
        offlineMap.allowDownloadWithoutWifi = c.getInt(c.getColumnIndexOrThrow("allow_download_without_wifi")) == 1;
        if (!c.isNull(c.getColumnIndexOrThrow("tiles_count"))) {
            offlineMap.tilesCount = c.getInt(c.getColumnIndexOrThrow("tiles_count"));
        }
        if (!c.isNull(c.getColumnIndexOrThrow("tiles_downloaded"))) {
            offlineMap.tilesDownloaded = c.getInt(c.getColumnIndexOrThrow("tiles_downloaded"));
        }
        if (!c.isNull(c.getColumnIndexOrThrow("size"))) {
            offlineMap.size = c.getLong(c.getColumnIndexOrThrow("size"));
        }
        offlineMap.mapId = c.getString(c.getColumnIndexOrThrow("map_id"));

        // The JSON text is parsed back into a list. If the text does not parse, the list stays
        // empty; if parsing fails partway, the ids read before the failure are kept. Either way
        // the stack trace is printed and the entry is still returned.
        String mapOverlayIdsJSON = c.getString(c.getColumnIndexOrThrow("map_overlay_ids"));
        ArrayList<String> mapOverlayIds = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mapOverlayIdsJSON);
            for (int i = 0; i < array.length(); i++) {
                mapOverlayIds.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        offlineMap.mapOverlayIds = mapOverlayIds;

        offlineMap.status = c.getString(c.getColumnIndexOrThrow("status"));
        offlineMap.version = c.getInt(c.getColumnIndexOrThrow("version"));
        // created_timestamp has TEXT affinity, so a numeric timestamp is stored as its decimal
        // text, and getLong converts it back to a number.
        offlineMap.createdTimestamp = c.getLong(c.getColumnIndexOrThrow("created_timestamp"));
        // A single null check on lat_south_west decides whether all eight corner values are read;
        // they are read together or not at all.
        if (!c.isNull(c.getColumnIndexOrThrow("lat_south_west"))) {
            offlineMap.latSouthWest = c.getDouble(c.getColumnIndexOrThrow("lat_south_west"));
            offlineMap.lonSouthWest = c.getDouble(c.getColumnIndexOrThrow("lon_south_west"));
            offlineMap.latNorthWest = c.getDouble(c.getColumnIndexOrThrow("lat_north_west"));
            offlineMap.lonNorthWest = c.getDouble(c.getColumnIndexOrThrow("lon_north_west"));
            offlineMap.latNorthEast = c.getDouble(c.getColumnIndexOrThrow("lat_north_east"));
            offlineMap.lonNorthEast = c.getDouble(c.getColumnIndexOrThrow("lon_north_east"));
            offlineMap.latSouthEast = c.getDouble(c.getColumnIndexOrThrow("lat_south_east"));
            offlineMap.lonSouthEast = c.getDouble(c.getColumnIndexOrThrow("lon_south_east"));
        }
        // The eight tile corners are handled as one group keyed on lat_south_west_tile; when that
        // column is NULL, none of them is read.
        if (!c.isNull(c.getColumnIndexOrThrow("lat_south_west_tile"))) {
            offlineMap.latSouthWestTile = c.getDouble(c.getColumnIndexOrThrow("lat_south_west_tile"));
            offlineMap.lonSouthWestTile = c.getDouble(c.getColumnIndexOrThrow("lon_south_west_tile"));
            offlineMap.latNorthWestTile = c.getDouble(c.getColumnIndexOrThrow("lat_north_west_tile"));
            offlineMap.lonNorthWestTile = c.getDouble(c.getColumnIndexOrThrow("lon_north_west_tile"));
            offlineMap.latNorthEastTile = c.getDouble(c.getColumnIndexOrThrow("lat_north_east_tile"));
            offlineMap.lonNorthEastTile = c.getDouble(c.getColumnIndexOrThrow("lon_north_east_tile"));
            offlineMap.latSouthEastTile = c.getDouble(c.getColumnIndexOrThrow("lat_south_east_tile"));
            offlineMap.lonSouthEastTile = c.getDouble(c.getColumnIndexOrThrow("lon_south_east_tile"));
        }
        return offlineMap;
    }

    /**
     * Marks a group of offline maps for deleting
     */
    public void markOfflineMapsForDelete(Collection<OfflineMapEntry> offlineMaps) {
        // Changes the status of the passed entries in place and writes each whole entry back with
        // a separate updateOfflineMap call. The rows stay in the table until deleteOfflineMap
        // removes them. markedNumber counts the entries processed, not the rows that
        // updateOfflineMap reports as changed.
        int markedNumber = 0;

        for (OfflineMapEntry offlineMapEntry : offlineMaps) {
            offlineMapEntry.status = "pending_delete";
            updateOfflineMap(offlineMapEntry);
            markedNumber += 1;
        }

        Log.d(TAG, "Marked " + markedNumber + " offline maps for delete.");
    }

    /**
     * Deletes an offline map entry
     */
    public void deleteOfflineMap(String id) {

        // Matches on the text id. Since the method returns nothing, a missing id shows only as the
        // debug log line below.
        SQLiteDatabase db = getHelper().getWritableDatabase();

        // Define 'where' part of query.
        String selection = "id" + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {id};
        // Issue SQL statement.

        int deleted = db.delete("offline_maps", selection, selectionArgs);

        if (deleted == 0) {
            Log.d(TAG, "Failed to delete offline map.");
        }
    }


    /* MAP FEEDBACKS */

    public long insertMapFeedback(MapFeedback mapFeedback) {

        // The same insert rules as insertOfflineMap apply: a duplicate or null id makes insert
        // return -1, and that failure is logged.
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", mapFeedback.id);
        values.put("map_id", mapFeedback.mapId);
        values.put("status", mapFeedback.status);
        values.put("created_timestamp", mapFeedback.createdTimestamp);
        values.put("target", mapFeedback.target);
        values.put("reason", mapFeedback.reason);
        values.put("description", mapFeedback.description);
        // latitude and longitude are the only nullable columns in map_feedbacks.
        values.put("latitude", mapFeedback.latitude);
        values.put("longitude", mapFeedback.longitude);

        long rowId = db.insert("map_feedbacks", null, values);

        if (rowId == -1) {
            Log.e(TAG, "Failed to write offline map to DB");
        }

        return rowId;
    }

    /**
     * Rewrites every column of the row whose id matches mapFeedback.id and returns the number of
     * rows changed: 0 when no row matches, 1 otherwise.
     */
    public int updateMapFeedback(MapFeedback mapFeedback) {

        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", mapFeedback.id);
        values.put("map_id", mapFeedback.mapId);
        values.put("status", mapFeedback.status);
        values.put("created_timestamp", mapFeedback.createdTimestamp);
        values.put("target", mapFeedback.target);
        values.put("reason", mapFeedback.reason);
        values.put("description", mapFeedback.description);
        values.put("latitude", mapFeedback.latitude);
        values.put("longitude", mapFeedback.longitude);

        int rowsUpdated = db.update("map_feedbacks",
                values, "id = ?",
                new String[]{mapFeedback.id});

        return rowsUpdated;
    }

    /**
     * Deletes a map feedback entry
     */
    public void deleteMapFeedback(String id) {

        // Removes the feedback row with this id; when no row matches, the failure appears only in
        // the debug log.
        SQLiteDatabase db = getHelper().getWritableDatabase();

        // Define 'where' part of query.
        String selection = "id" + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {id};
        // Issue SQL statement.

        int deleted = db.delete("map_feedbacks", selection, selectionArgs);

        if (deleted == 0) {
            Log.d(TAG, "Failed to delete map feedback.");
        }
    }

    /**
     * Builds its status filter and default order the same way getOfflineMaps does. The schema
     * defines no index on map_feedbacks.created_timestamp, so the default sort runs without one.
     */
    public ArrayList<MapFeedback> getMapFeedbacks(String[] statusFilters, String orderBy) {

        SQLiteDatabase db = getHelper().getReadableDatabase();

        if (orderBy == null) {
            orderBy = "created_timestamp" + " DESC";
        }

        ArrayList<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder();

        if (statusFilters != null) {

            String list = "";

            for (String statusFilter : statusFilters) {
                if (list.length() > 0) {
                    list += ",";
                }
                list += "?";
                selectionArgs.add(statusFilter);
            }

            selection.append("status");
            selection.append(" IN (" + list + ")");
        }

        Cursor c = db.query(
                "map_feedbacks",                     // The table to query
                null,                    // The array of columns to return (pass null to get all)
                selection.toString(),   // The columns for the WHERE clause
                selectionArgs.toArray(new String[selectionArgs.size()]),          // The values for the WHERE clause
                null,                                    // don't group the rows
                null,                                     // don't filter by row groups
                orderBy                                   // The sort order
        );

        ArrayList<MapFeedback> mapFeedbacks = new ArrayList<>();

        if (c != null && c.getCount() != 0) {

            c.moveToFirst();

            do {
                // Each row becomes a new MapFeedback filled inline from columns looked up by name,
                // so the _id column returned by the null projection is ignored.
                MapFeedback mapFeedback = new MapFeedback();
                mapFeedback.id = c.getString(c.getColumnIndexOrThrow("id"));
                mapFeedback.mapId = c.getString(c.getColumnIndexOrThrow("map_id"));
                mapFeedback.status = c.getString(c.getColumnIndexOrThrow("status"));
                mapFeedback.createdTimestamp = c.getLong(c.getColumnIndexOrThrow("created_timestamp"));
                mapFeedback.target = c.getString(c.getColumnIndexOrThrow("target"));
                mapFeedback.reason = c.getString(c.getColumnIndexOrThrow("reason"));
                mapFeedback.description = c.getString(c.getColumnIndexOrThrow("description"));
                mapFeedback.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                mapFeedback.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));

                mapFeedbacks.add(mapFeedback);
            } while (c.moveToNext());

        }

        c.close();

        return mapFeedbacks;
    }
}
