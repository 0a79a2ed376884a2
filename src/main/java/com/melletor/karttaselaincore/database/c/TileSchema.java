/*
 * Holds the SQL that TileDatabaseHelper runs on creation: a single tiles table looked up by a
 * unique text key, with index statements run after the tables.
 */
package com.melletor.karttaselaincore.database.c;

/**
 * Schema for the tile cache SQLite database.
 */
public class TileSchema {

    public static final String[] createStatements = {
            "CREATE TABLE tiles (" +
                    "_id INTEGER PRIMARY KEY," +
                    "key TEXT NOT NULL UNIQUE," +
                    "data BLOB NOT NULL," +
                    "size INTEGER NOT NULL)"
    };

    public static final String[] indexStatements = {
    };
}
