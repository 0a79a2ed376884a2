/*
 * Stores and reads tile byte blobs by string key in a per-name SQLite file through
 * TileDatabaseHelper. getInstance keeps one store per database name in a static map, and each
 * store creates its helper only on first use.
 */
package com.melletor.karttaselaincore.database.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melletor.karttaselaincore.utils.StorageFolders;

import java.util.HashMap;

public class TileStore {
    private static final String logTag = "b";

    private static HashMap<String, TileStore> instances = new HashMap<>();
    private TileDatabaseHelper helper = null;
    private Context context;
    private String databaseName;

    public TileStore(Context context, String databaseName) {
        this.context = context;
        this.databaseName = databaseName;
    }

    private TileDatabaseHelper getHelper() {
        if (helper == null) {
            helper = new TileDatabaseHelper(context, StorageFolders.getTileFile(context, databaseName));
        }
        return helper;
    }

    /**
     * Creates the store for a name on its first request and returns the same instance afterwards;
     * it holds the application context, whose lifetime matches the static map.
     */
    public static TileStore getInstance(Context context, String databaseName) {
        if (instances.get(databaseName) == null) {
            instances.put(databaseName, new TileStore(context.getApplicationContext(), databaseName));
        }
        return instances.get(databaseName);
    }

    public void close() {
        getHelper().close();
    }

    /**
     * Inserts a new row with size set to data's length. A key already present breaks the UNIQUE
     * constraint, insertOrThrow throws, and the method returns true while the stored tile stays
     * unchanged; false comes only when the insert reports -1.
     */
    public boolean saveTile(String key, byte[] data) {
        SQLiteDatabase database = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("data", data);
        values.put("size", data.length);

        try {
            if (database.insertOrThrow("tiles", null, values) == -1) {
                Log.e(logTag, "Failed to write offline tile to DB");
                return false;
            }
        } catch (SQLiteConstraintException e) {
            return true;
        }
        return true;
    }

    /**
     * Returns the data blob of the first matching row, or an empty array when no row has the key,
     * so the result is never null.
     */
    public byte[] loadTile(String key) {
        SQLiteDatabase database = getHelper().getReadableDatabase();
        byte[] data = new byte[0];
        String[] columns = new String[]{"data"};
        Cursor cursor = database.query("tiles",
                columns, "key" + " = ?", new String[]{key}, null, null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    /**
     * Counts rows by querying the whole table and taking the cursor's row count.
     */
    public int getTileCount() {
        String countQuery = "SELECT  * FROM tiles";
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
