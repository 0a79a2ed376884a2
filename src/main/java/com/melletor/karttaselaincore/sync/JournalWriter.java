/*
 * Serializes locally changed rows of each synchronized table into one JSON document and marks each
 * exported row for upload. It runs either on the calling thread through writeJournal, or on a
 * background task through exportJournalAsync, which hands the result to a JournalCallback.
 * writeJournal walks the tables listed by SyncManager and streams each qualifying row into a
 * JsonWriter. It fetches blob columns again as GeoJSON and updates the row's sync_status right
 * after the row is written. The file is kept only when at least one row was written; when nothing
 * was found, or when an exception occurs, it is deleted.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.Stmt;

import org.json.JSONException;

import com.melletor.karttaselaincore.settings.CorePreferences;

public class JournalWriter {

    private static final String TAG = "f";

    /**
     * Exports locally changed rows of synchronized tables to JSON and marks them as uploaded.
     *
     * @param file File where contents are written.
     * @return The written file, or null if there was nothing to upload.
     */
    public static File writeJournal(Context context, final File file) throws JSONException, jsqlite
    .Exception, IOException {

        Database db = SyncManager.getDatabase();
        List<String> tableNames = SyncManager.listTables();
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        // rowCount counts every exported row and decides at the end whether the file is kept; ids
        // collects only rows whose id column is text, and it is used just for logging.
        int rowCount = 0;
        List ids = new ArrayList();
        // Set only after the closing brace is written, so the finally block can tell a complete
        // document from one interrupted by an exception.
        boolean completed = false;
        try {

        // The document is one object keyed by table name, each key holding an array of row
        // objects, such as {"table_name":[{...},{...}]}.
        writer.beginObject();


        for (String table : tableNames) {

            List<String> columnNames = SyncManager.listColumns(table);
            // Only tables carrying all three change-tracking columns take part; other tables are
            // skipped without writing a key.
            if (!columnNames.contains("local_change") || !columnNames.contains("sync_status") || !columnNames
                    .contains
                            ("timestamp")) {
                continue;
            }
            // The id column is needed to look up geometries and to mark exported rows; a table
            // without it stops the whole export with an Error, which the Exception handlers in
            // exportJournalAsync do not catch.
            if (!columnNames.contains("id")) {
                throw new AssertionError("Synchronized table must contain 'id' column.");
            }
            // When the table exceeds the upload limit or the subscription is not valid, only rows
            // whose local_change equals the deleted marker are exported; otherwise any row with a
            // non-null local_change is exported.
            boolean fullUpload = SyncManager.exceedsUploadLimit(table) || !CorePreferences.isSubscriptionValid
                    (context);
            writer.name(table);
            writer.beginArray();
            String query;
            if (fullUpload) {
                query = "select * from " + table + " where local_change IS ? AND sync_status IS NOT ?";
            } else {
                query = "select * from " + table + " where local_change IS NOT NULL AND sync_status IS NOT ?";
            }
            // In both query forms, rows whose sync_status equals download are left out. The binds
            // below follow the placeholder order of whichever query was chosen: the full form has
            // two parameters, the other has one.
            Stmt stmt = SyncManager.getDatabase().prepare(query);
            try {
            if (fullUpload) {
                stmt.bind(1, SyncTypes.ChangeType.deleted.name());
                stmt.bind(2, SyncTypes.SyncDirection.download.name());
            } else {
                stmt.bind(1, SyncTypes.SyncDirection.download.name());
            }
            Stmt geomQuery = null;
            while (stmt.step()) {
                writer.beginObject();
                // Blob columns are not written in this pass; their names are collected so the
                // geometry can be fetched as GeoJSON once the id is known.
                ArrayList geomColumns = new ArrayList();
                String id = null;
                // The column type is read per row, so a NULL value simply leaves that key out of
                // the row's object.
                for (int i = 0; i < stmt.column_count(); i++) {
                    switch (stmt.column_type(i)) {
                        case Constants.SQLITE3_TEXT:
                            writer.name(stmt.column_name(i)).value(stmt.column_string(i));
                            // The id is only captured from a text column; a row whose id is stored
                            // as another type gets no geometry lookup and is not marked as
                            // uploaded.
                            if (stmt.column_name(i).equals("id")) {
                                id = stmt.column_string(i);
                                ids.add(id);
                            }
                            break;
                        case Constants.SQLITE_FLOAT:
                            writer.name(stmt.column_name(i)).value(stmt.column_double(i));
                            break;
                        case Constants.SQLITE_INTEGER:
                            // Integers are exported as JSON booleans: 1 becomes true, and every
                            // other value, such as 0 or 2, becomes false.
                            writer.name(stmt.column_name(i)).value(stmt.column_int(i) == 1);
                            break;
                        case Constants.SQLITE_BLOB:
                            // for geometries
                            geomColumns.add(stmt.column_name(i));
                            break;
                        case Constants.SQLITE_NULL:
                            break;
                    }
                }

                // Geometries are read with a second query by id; for a single blob column named
                // geometry it becomes SELECT AsGeoJSON(geometry, 6, 2) FROM table WHERE id=?.
                if (id != null && geomColumns.size() > 0) {
                    StringBuilder geometryQuery = new StringBuilder();
                    geometryQuery.append("SELECT ");
                    int idx = 0;
                    for (String col : (ArrayList<String>) geomColumns) {
                        if (idx > 0) {
                            geometryQuery.append(",");
                        }
                        // 6 decimal digits, option 2 includes the CRS in short form
                        geometryQuery.append("AsGeoJSON(").append(col).append(", 6, 2)");
                        idx++;
                    }
                    geometryQuery.append(" FROM ").append(table).append(" WHERE id=?");
                    geomQuery = db.prepare(geometryQuery.toString());
                    try {
                    geomQuery.bind(1, id);
                    // Result columns come back in the order the blob columns were collected, so
                    // idx lines up with col; if no row matches, the geometry keys are omitted.
                    if (geomQuery.step()) {
                        idx = 0;
                        for (String col : (ArrayList<String>) geomColumns) {
                            writer.name(col).value(geomQuery.column_string(idx));
                            idx++;
                        }
                    }
                    } finally {
                    geomQuery.close();
                    }
                }

                writer.endObject();
                rowCount += 1;
                // The row is marked upload right after it is written, while the outer statement is
                // still stepping; a failed update is only printed and the export carries on.
                if (id != null) {
                    try {
                        Stmt updateStatement = SyncManager.getDatabase().prepare("UPDATE " + table + " SET " +
                                "sync_status = ? WHERE id = ?");
                        updateStatement.bind(1, SyncTypes.SyncDirection.upload.name());
                        updateStatement.bind(2, id);
                        updateStatement.step();
                        updateStatement.close();
                    } catch (jsqlite.Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            } finally {
            stmt.close();
            }
            writer.endArray();
        }

        writer.endObject();
        completed = true;
        } finally {
            // On any exception the writer is closed and the partial file is removed, and then the
            // exception propagates to the caller.
            if (!completed) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // The stream is closed before an incomplete document is reported.
                }
                file.delete();
            }
        }
        writer.close();

        // An empty journal is not returned: the file, which may still hold empty table arrays, is
        // deleted, and null signals that nothing needs uploading.
        if (rowCount > 0) {
            Log.d(TAG, "Found " + ids.size() + " rows to upload: " + ids.toString());
            // Listeners on this local broadcast are told that journal progress changed.
            Intent intent = new Intent("broadcast_journal_update_progress");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return file;
        } else {
            Log.d(TAG, "No items to upload found.");
            file.delete();
            return null;
        }

    }

    /**
     * Runs writeJournal off the main thread and delivers the file to callback in onPostExecute on
     * the main thread. The callback receives null both when nothing was found and when one of the
     * caught exceptions occurred, since those are only printed.
     */
    public static void exportJournalAsync(final Context context, final File file, final JournalCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; it stays null if writeJournal
            // threw.
            File journalFile;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    journalFile = JournalWriter.writeJournal(context, file);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onExportFinished(result);
            }

            protected void onExportFinished(Void result) {
                if (callback != null) {
                    callback.onJournalReady(journalFile);
                }
            }
        }.execute();
    }

    public interface JournalCallback {
        void onJournalReady(File file);
    }

}
