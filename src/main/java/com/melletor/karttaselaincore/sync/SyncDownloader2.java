/*
 * Fetches sync data with SyncDownloadTask and, for settings syncs, writes the decoded payload into
 * the local sync database; journal syncs only store the returned download ID in preferences.
 * applyPayload turns each public field of the deserialized object into a snake_case table name. It
 * clears or snapshots affected data in a first pass, then inserts rows per table in a second pass,
 * both inside one transaction when the database file exists. insertRows builds an INSERT OR
 * REPLACE per JSON object, binds values in the same key order it used for placeholders, and skips
 * rows that carry unsent local edits as reported by isRowEdited.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.database.SqlStatementBuilder;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.changes.ChangeDetector;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jsqlite.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads change sets for synchronization.
 */
public class SyncDownloader2 {
    /**
     * Result of the last applyPayload call made by performDownload, or null when the payload could
     * not be applied.
     */
    Bundle settingsBundle;
    private static final String TAG = "i";
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Downloads sync data from the server.
     *
     * @return Result of the sync download process.
     */
    public SyncResult performDownload(Context context, boolean settingsOnly) {
        Log.d(TAG, "Performing sync download. Settings only: " + settingsOnly);

        // Runs synchronously on the calling thread. The stored journal download ID is cleared
        // first, so any outcome other than a journal response leaves no ID behind.
        RequestResult requestResult;
        SyncDownloadTask download;

        // Clear journal download ID
        CorePreferences.setSyncDownloadId(context, null);

        // Broadcast progress update
        Intent intent = new Intent("broadcast_journal_update_progress");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Download sync data
        download = new SyncDownloadTask(settingsOnly);
        requestResult = download.execute(context);
        // A null result from the task is returned as null rather than wrapped in a SyncResult.
        if (requestResult == null) {
            return null;
        }
        // A refreshed token is only logged; none of the later branches run, so control reaches the
        // failure result at the end of the method.
        if (requestResult.equals(RequestResult.TokenRefreshSuccessful)) {
            Log.d(TAG, "Token was refreshed.");
        } else if (!requestResult.equals(RequestResult.Success)) {
            Log.d(TAG, "Sync failed : " + requestResult.toString());
            return new SyncResult(requestResult, download.errorMessage);
        } else if (download.getSyncType().equals("settings")) {
            // Only a full download, not a settings-only one, can mark the initial sync as done,
            // and only when a database file exists.
            if (!settingsOnly && !CorePreferences.isInitialSyncDone(context) && SyncDatabase
                    .getInstance(context).isDatabaseFile()) {
                // A full settings download marks the initial sync as done.
                CorePreferences.setInitialSyncDone(context, true);
            }
            // applyPayload returns null only when the payload cannot be deserialized; an empty
            // bundle still counts as success.
            settingsBundle = applyPayload(context, download.getData());

            // blocks until everything is synchronized
            if (settingsBundle == null) {
                return new SyncResult(RequestResult.Failed, "Could not process journal.");
            }

            return SyncResult.SUCCESS;
        } else if (download.getSyncType().equals("journal")) {
            CorePreferences.setSyncDownloadId(context, download.getDownloadId());
            Log.d(TAG, "Received ID for sync download: " + download.getDownloadId());
            return SyncResult.SUCCESS;
        }

        // Reached for an unknown sync type and after a token refresh.
        Log.d(TAG, "Sync download failed. Sync type: " + download.getSyncType());
        return new SyncResult(RequestResult.Failed, "Sync download failed.");
    }

    /**
     * Applies downloaded sync data to the database.
     *
     * @return Bundle mapping table names to the IDs of updated rows, or null if the payload
     * cannot be deserialized.
     */
    public static Bundle applyPayload(Context context, byte[] payload) {
        Object contents = SyncManager.deserialize(payload);

        Bundle updatedIds = new Bundle();

        // A null value means the payload could not be deserialized, and null is returned before
        // any table is touched.
        if (contents == null) {
            return null;
        }

        // Only fields declared on the payload's own class are seen, and the loops below use only
        // the public ones.
        Field[] fields = contents.getClass().getDeclaredFields();

        // Use a transaction for the whole update
        boolean inserted = SyncDatabase.getInstance(context).isDatabaseFile();
        if (inserted) {
            SyncDatabase.getInstance(context).beginTransaction();
            for (Field field : fields) {
                if (Modifier.isPublic(field.getModifiers())) {
                    try {
                        Object obj = field.get(contents);
                        String tableName = toSnakeCase(field.getName());
                        // Each field value is serialized back to JSON text with Gson so it can be
                        // read with org.json below.
                        String string = new Gson().toJson(obj);
                        ArrayList<String> updatedIdsForTable = null;
                        // For lohkos, the IDs in the payload are collected, passed to
                        // ChangeDetector for a snapshot, and their existing data is deleted before
                        // the new rows are inserted.
                        if (tableName.equals("lohkos")) {
                            updatedIdsForTable = extractIds(string);
                        } else if (tableName.equals("consignment_contracts") || tableName.equals
                                ("consignment_contract_products") || tableName.equals
                                ("delivery_destinations") || tableName.equals("contacts")) {
                            // These four tables are replaced as a whole: if the payload names at
                            // least one ID, every existing row is deleted first, while an empty
                            // array leaves the table untouched.
                            ArrayList<String> updates = extractIds(string);
                            if (updates.size() > 0) {
                                // delete all existing rows of the table
                                SyncDatabase.getInstance(context).deleteFromTable(tableName);
                            }
                        }
                        if (updatedIdsForTable != null && !updatedIdsForTable.isEmpty()) {
                            ChangeDetector.snapshotSyncTables(context, updatedIdsForTable);
                            SyncDatabase.getInstance(context).deleteLohkoData(updatedIdsForTable);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Process the data
        for (Field field : fields) {
            if (Modifier.isPublic(field.getModifiers())) {
                try {
                    Object obj = field.get(contents);
                    String tableName = toSnakeCase(field.getName());
                    String string = new Gson().toJson(obj);

                    ArrayList<String> updatedIdsForTable = null;

                    if (tableName.equals("kscoresettings")) {
                        CorePreferences.applyServerSettings(context, string);
                    } else {
                        List<String> tables = SyncManager.listTables();
                        if (tables.contains(tableName)) {
                            updatedIdsForTable = insertRows(context, tableName, string);
                        }
                    }

                    if (updatedIdsForTable != null && !updatedIdsForTable.isEmpty()) {
                        updatedIds.putStringArrayList(tableName, updatedIdsForTable);
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Commit pairs with the begin above; an IllegalAccessException on a field is printed and
        // that field skipped, so the transaction still commits.
        if (inserted) {
            SyncDatabase.getInstance(context).commitTransaction();
        }

        return updatedIds;
    }

    /**
     * Collects every string id value from a JSON array of objects; keys are compared lower-cased,
     * so Id and ID also count. Only the deleted key itself is skipped, so a row marked deleted
     * still contributes its id: [{"id":"a","deleted":true}] gives [a].
     */
    private static ArrayList<String> extractIds(String string) {
        ArrayList<String> ids = new ArrayList<String>();
        try {
            JSONArray lohkoObjects = new JSONArray(string);
            for (int i = 0; i < lohkoObjects.length(); i++) {
                JSONObject lohko = lohkoObjects.getJSONObject(i);
                Iterator<String> it = lohko.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Ignore field deleted
                    if (key.equals("deleted") && lohko.getBoolean("deleted")) {
                        continue;
                    }
                    Object value = lohko.get(key);
                    String targetColumn = key.toLowerCase();
                    if (value instanceof String) {
                        if (targetColumn.equals("id")) {
                            ids.add((String) value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON ends parsing and returns the IDs found so far.
            Log.w(TAG, "Not an JSON array for lohkos");
        }

        return ids;
    }

    /**
     * Inserts rows represented in JSON string to given table.
     *
     * @param tableName Target table.
     * @param data      Stringified JSON array containing rows to insert.
     * @return IDs of the received rows.
     */
    private static ArrayList<String> insertRows(Context context, String tableName, String data) {
        // Holds the id of every element that had one, whether that element ends up inserted,
        // deleted or skipped.
        ArrayList<String> rowIds = new ArrayList<String>();

        try {
            JSONArray jsonArray = new JSONArray(data);
            List<String> targetColumns = SyncManager.listColumns(tableName);
            // Declared outside the element loop, so a sync_method read from one element stays in
            // force for later elements that have none.
            String syncMethod = null;

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject element = jsonArray.getJSONObject(i);
                StringBuilder insert = new StringBuilder();
                StringBuilder columns = new StringBuilder();
                StringBuilder values = new StringBuilder();

                insert.append("INSERT OR REPLACE INTO " + tableName + " (");

                Iterator<String> it = element.keys();
                // This first walk only looks for sync_method, comparing the snake_case form of
                // each key, so syncMethod also matches.
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = element.get(key);
                    String targetColumn = toSnakeCase(key);
                    if (targetColumn.equals("sync_method")) {
                        syncMethod = (String) value;
                        break;
                    }
                }

                // first we associate fields with database columns
                it = element.keys();
                // A true deleted flag marks the whole element for deletion by id, and the flag
                // itself gets no column.
                boolean removeRow = false;
                String id = null;
                while (it.hasNext()) {
                    String key = it.next();
                    // Row is marked for removal
                    if (key.equals("deleted") && element.getBoolean("deleted")) {
                        removeRow = true;
                        continue;
                    }
                    Object value = element.get(key);
                    String targetColumn = key.toLowerCase();
                    String snakeCaseTargetColumn = toSnakeCase(key);
                    // The lower-cased key is tried first, then its snake_case form; key syncStatus
                    // gives syncstatus, which is not a column, then sync_status, while keys
                    // matching neither are dropped.
                    if (targetColumns.contains(targetColumn)) {
                        // prefer the lower-cased key, then its snake_case form
                        targetColumn = key.toLowerCase();
                    } else if (targetColumns.contains(snakeCaseTargetColumn)) {
                        targetColumn = snakeCaseTargetColumn;
                    } else {
                        targetColumn = null;
                    }
                    if (targetColumn != null) {
                        // Strings, booleans and doubles each get a plain placeholder. This order
                        // and these type tests must match the binding loop below exactly, or the
                        // parameter numbers shift.
                        if (value instanceof String) {
                            if (tableName.equals("storage_amounts")) {
                                // storage amounts are identified by the PVT column
                                if (targetColumn.equalsIgnoreCase("PVT")) {
                                    id = (String) value;
                                    rowIds.add(id);
                                }
                            } else if (targetColumn.equals("id")) {
                                id = (String) value;
                                rowIds.add(id);
                            }
                            if (columns.length() > 0) {
                                columns.append(",");
                                values.append(",");
                            }
                            columns.append(targetColumn);
                            values.append("?");
                        } else if (value instanceof Boolean) {
                            if (columns.length() > 0) {
                                columns.append(",");
                                values.append(",");
                            }
                            columns.append(targetColumn);
                            values.append("?");
                        } else if (value instanceof Double) {
                            if (columns.length() > 0) {
                                columns.append(",");
                                values.append(",");
                            }
                            columns.append(targetColumn);
                            values.append("?");
                        } else if (value instanceof JSONArray) {
                            if (columns.length() > 0) {
                                columns.append(",");
                                values.append(",");
                            }
                            columns.append(targetColumn);
                            values.append("GeomFromWKB(?, 3067)");
                        } else {
                            // Other types, such as JSON null or whole numbers that org.json
                            // returns as Integer or Long, get no column and are only logged.
                            Log.w(TAG, "Unexpected type for " + tableName + "." + targetColumn);
                        }
                    }
                }

                insert.append(columns.toString());
                insert.append(") VALUES (");
                insert.append(values);
                insert.append(")");

                // Deletion runs before any local-edit check, so a row deleted on the server is
                // removed even if it has unsent edits.
                if (removeRow == true) {
                    SqlStatementBuilder builder = new SqlStatementBuilder(SyncManager.getDatabase());
                    builder.appendBind("DELETE FROM " + tableName + " WHERE id = ?", id);
                    builder.execute();
                    continue;
                }

                // Nothing is written when no key mapped to a column, or when no sync_method has
                // been seen.
                if (columns.length() > 0) {
                    if (!TextUtils.isEmpty(syncMethod)) {
                        try {
                            // Not all tables track local changes
                            boolean modificationCheckingPossible =
                                    targetColumns.contains("local_change") && targetColumns.contains("sync_status");
                            // Rows with unsent local edits are kept as they are; isRowEdited also
                            // reports true when its query fails, so a failing check skips the row
                            // too.
                            boolean isChanged = modificationCheckingPossible && isRowEdited(tableName, id);
                            if (isChanged) {
                                Log.d(TAG, "Skipped edited row in " + tableName);
                            } else {
                                Stmt stmt = SyncManager.getDatabase().prepare(insert.toString());
                                try {

                                int param = 1;
                                // A second walk over the same keys with the same mapping and type
                                // tests, so param advances exactly once per placeholder created
                                // above.
                                it = element.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    Object value = element.get(key);
                                    String targetColumn = key.toLowerCase();
                                    String snakeCaseTargetColumn = toSnakeCase(key);

                                    if (targetColumns.contains(targetColumn)) {
                                        // prefer the lower-cased key, then its snake_case form
                                        targetColumn = key.toLowerCase();
                                    } else if (targetColumns.contains(snakeCaseTargetColumn)) {
                                        targetColumn = snakeCaseTargetColumn;
                                    } else {
                                        targetColumn = null;
                                    }

                                    if (targetColumn != null) {
                                        if (value instanceof String) {
                                            // The received value must be a JSON array of arrays.
                                            // Each inner array is appended to the first element of
                                            // the stored properties, and the combined array is
                                            // bound in place of the received one.
                                            if ("append".equals(syncMethod) && targetColumn.equals("geometry_point_properties")) {
                                                // append the received point properties to the existing ones
                                                JSONArray properties = new JSONArray((String) value);
                                                JSONArray existingProperties = SyncDatabase2.getInstance
                                                        (context).getPointProperties(id);
                                                JSONArray propertyElement = existingProperties.getJSONArray
                                                        (0);
                                                for (int proi = 0; proi < properties.length(); proi++) {
                                                    propertyElement.put(properties.getJSONArray(proi));
                                                }
                                                String json = existingProperties.toString();
                                                stmt.bind(param, json);
                                            } else {
                                                stmt.bind(param, (String) value);
                                            }
                                        } else if (value instanceof Boolean) {
                                            // Booleans are stored as 1 or 0.
                                            stmt.bind(param, ((Boolean) value).booleanValue() ? 1 : 0);
                                        } else if (value instanceof Double) {
                                            stmt.bind(param, ((Double) value).doubleValue());
                                        } else if (value instanceof JSONArray) {
                                            JSONArray numbers = (JSONArray) value;
                                            // Each number is narrowed to a byte, so values 0 to
                                            // 255 keep their bit pattern; 200 becomes -56.
                                            byte[] bytes = new byte[numbers.length()];
                                            for (int k = 0; k < numbers.length(); k++) {
                                                bytes[k] = (byte) numbers.getInt(k);
                                            }

                                            // In append mode each parsed point is passed to
                                            // appendRoutePoint for this id, and the bytes bound
                                            // are then those returned by getRouteWkb rather than
                                            // the received ones.
                                            if ("append".equals(syncMethod) && targetColumn.equals("geometry")) {
                                                // append the received points to the existing route geometry
                                                for (LatLng point : SyncDatabase2.getInstance(context)
                                                        .parseRoutePoints(bytes)) {
                                                    SyncDatabase2.getInstance(context)
                                                            .appendRoutePoint(id, point);
                                                }
                                                bytes = SyncDatabase2.getInstance(context).getRouteWkb(id);
                                            }

                                            stmt.bind(param, bytes);
                                        } else {
                                            // no placeholder was created for other value types
                                            continue;
                                        }
                                        param += 1;
                                    }
                                }

                                // A single step executes the INSERT OR REPLACE, so a conflicting
                                // existing row is replaced.
                                stmt.step();
                                } finally {
                                    stmt.close();
                                }
                            }
                        } catch (jsqlite.Exception e) {
                            // A database error affects only this element, and the loop continues
                            // with the next one.
                            Log.e(TAG, "Failed to insert to " + tableName);
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A JSON error anywhere ends processing of the whole table, and earlier elements stay
            // written.
            Log.w(TAG, "Not an JSON array: " + tableName);
        }

        if (!rowIds.isEmpty()) {
            Log.d(TAG, "Updated " + rowIds.size() + " rows in table " + tableName);
        }
        return rowIds;
    }

    /**
     * Uses the same test as the journal export: local_change set and sync_status not download.
     * EXISTS yields 0 or 1, and on a database error the row is reported as edited so it is not
     * overwritten.
     */
    private static boolean isRowEdited(String tableName, String id) {
        boolean localChangesFound = false;
        try {
            jsqlite.Stmt stmt = SyncManager.getDatabase().prepare("SELECT EXISTS(SELECT 1 FROM " +
                    tableName + " WHERE id = ? AND local_change IS NOT NULL AND " +
                    "sync_status IS NOT ? LIMIT 1)");
            try {
                stmt.bind(1, id);
                stmt.bind(2, SyncTypes.SyncDirection.download.name());
                if (stmt.step()) {
                    localChangesFound = (stmt.column_int(0) == 1);
                }
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to check local changes in " + tableName);
            e.printStackTrace();
            return true;
        }
        return localChangesFound;
    }


    /**
     * Puts an underscore before each upper-case letter and lowers that letter, so
     * consignmentContracts becomes consignment_contracts; a leading capital gives a leading
     * underscore, as Id becomes _id, and PVT becomes _p_v_t.
     */
    private static String toSnakeCase(String str) {
        String returnStr = "";
        for (int i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(str.charAt(i))) {
                returnStr += "_" + Character.toLowerCase(str.charAt(i));
            } else {
                returnStr += str.charAt(i);
            }
        }
        return returnStr;
    }

}
