/*
 * Holds the SQL that DatabaseHelper.onCreate runs: two CREATE TABLE statements and one CREATE
 * INDEX. offline_maps keeps one row per offline map region, with its four corner coordinates,
 * optional tile-aligned corners and download progress counts. map_feedbacks keeps feedback entries
 * tied to a map_id. Both tables pair an integer _id row key with a unique text id, and MapStore
 * matches that text id in its updates, deletes and single-row reads.
 */
package com.melletor.karttaselaincore.database.offlinemaps;

/**
 * Database schema for the offline maps database
 */

public class DatabaseSchema {

    /**
     * Columns without NOT NULL (tiles_count, tiles_downloaded, size, the eight *_tile columns,
     * latitude, longitude) may hold NULL, and MapStore checks isNull before reading most of them.
     * map_overlay_ids holds a JSON array string. The created_timestamp index below serves the
     * default "created_timestamp DESC" order in MapStore.getOfflineMaps.
     */
    public static final String[] createTableStatements = {
            // Offline Maps table
            "CREATE TABLE offline_maps (" +
            "_id INTEGER PRIMARY KEY," +
            "id TEXT UNIQUE NOT NULL," +
            "allow_download_without_wifi INTEGER NOT NULL," +
            "tiles_count INTEGER," +
            "tiles_downloaded INTEGER," +
            "name TEXT NOT NULL," +
            "size INTEGER," +
            "map_id TEXT NOT NULL," +
            "map_overlay_ids TEXT NOT NULL," +
            "status TEXT NOT NULL," +
            "version INTEGER NOT NULL," +
            "created_timestamp TEXT NOT NULL," +
            "lat_south_west REAL NOT NULL," +
            "lon_south_west REAL NOT NULL," +
            "lat_north_west REAL NOT NULL," +
            "lon_north_west REAL NOT NULL," +
            "lat_north_east REAL NOT NULL," +
            "lon_north_east REAL NOT NULL," +
            "lat_south_east REAL NOT NULL," +
            "lon_south_east REAL NOT NULL," +
            "lat_south_west_tile REAL," +
            "lon_south_west_tile REAL," +
            "lat_north_west_tile REAL," +
            "lon_north_west_tile REAL," +
            "lat_north_east_tile REAL," +
            "lon_north_east_tile REAL," +
            "lat_south_east_tile REAL," +
            "lon_south_east_tile REAL" +
            ")",
            // Map feedback table
            "CREATE TABLE map_feedbacks (" +
            "_id INTEGER PRIMARY KEY," +
            "id TEXT UNIQUE NOT NULL," +
            "status TEXT NOT NULL," +
            "map_id TEXT NOT NULL," +
            "created_timestamp TEXT NOT NULL," +
            "target TEXT NOT NULL," +
            "reason TEXT NOT NULL," +
            "description TEXT NOT NULL," +
            "latitude REAL," +
            "longitude REAL" +
            ")"};

    /**
     * Index bound to the "offline_maps.created_timestamp" value
     */
    public static final String[] createIndexStatements = {
            "CREATE INDEX index_offline_maps_created_timestamp ON offline_maps " +
                    "(created_timestamp)"};
}
