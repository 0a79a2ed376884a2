/*
 * Looks up values in a row of strings by column name and converts them to long, double or String.
 * It uses a name-to-position map that the constructor builds once from the column list.
 */
package com.melletor.karttaselaincore.database;

import java.util.HashMap;
import java.util.Map;

public class RowReader {
    @SuppressWarnings("unused")
    private static final String TAG = "a";

    Map<String,Integer> columnIndexes = new HashMap<String,Integer>();

    public RowReader(String[] columns) {
        int index = 0;
        for (String column : columns) {
            // A repeated column name overwrites its earlier entry, so the last position is kept;
            // columns {"id","name","id"} map "id" to 2.
            columnIndexes.put(column, index);
            index++;
        }
    }

    public long getLong(String column, String[] values) {
        // An unknown column and a null value both give 0, the same as a stored 0. A non-numeric
        // string makes Long.valueOf throw NumberFormatException.
        Integer idx = columnIndexes.get(column);
        if (idx != null) {
            long value = 0;
            if (values[idx] != null) {
                value = Long.valueOf(values[idx]);
            }
            return value;
        }
        return 0;
    }

    public double getDouble(String column, String[] values) {
        Integer idx = columnIndexes.get(column);
        if (idx != null) {
            double value = 0;
            if (values[idx] != null) {
                value = Double.valueOf(values[idx]);
            }
            return value;
        }
        return 0;
    }

    /**
     * Returns null both for an unknown column and for a null value.
     */
    public String getString(String column, String[] values) {
        Integer idx = columnIndexes.get(column);
        if (idx != null) {
            return values[idx];
        }
        return null;
    }
}
