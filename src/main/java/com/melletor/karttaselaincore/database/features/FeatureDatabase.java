/*
 * Gives read-only access to the features SQLite database through one lazily opened connection held
 * by a process-wide instance. Each query method calls openDatabase first, prepares its own
 * statement, reads the result and closes the statement with SqlStatementBuilder.closeQuietly.
 * Query errors become a default result: 0 for the count, null for the others. closeDatabase drops
 * the connection, so the next query opens it again.
 */
package com.melletor.karttaselaincore.database.features;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.database.SqlStatementBuilder;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

public class FeatureDatabase {

    private static final String TAG = "b";

    private static FeatureDatabase instance;
    private Database database;
    private Context context;


    public FeatureDatabase(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call with the application context, so the shared object
     * does not keep the caller's context. Later calls ignore their argument.
     */
    public static FeatureDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * On first use it refreshes the feature files from the app assets and then opens the newest
     * features database file. Later calls return the same connection until closeDatabase is
     * called.
     */
    public Database openDatabase() {
        try {
            if (database == null) {
                StorageFolders.updateFeaturesFromAssets(context);
                database = new Database();
                File featureDb = StorageFolders.getLatestFeaturesDb(context);
                // A missing file is turned into a jsqlite.Exception, so it goes through the same
                // catch as a failed open.
                if (featureDb == null || !featureDb.exists()) {
                    Log.e(TAG, "Feature DB not found.");
                    throw new jsqlite.Exception("Feature DB not found.");
                }
                // mode 1: open read-only
                database.open(featureDb.getAbsolutePath(), 1);
            }

        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            // Not kept, so the next call tries to open again.
            Database unopened = database;
            database = null;
            return unopened;
        }

        return database;
    }

    public void closeDatabase() {
        try {
            if (database != null) {
                database.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so the next openDatabase opens a fresh connection.
        database = null;
    }

    public int countByProviderTypes(List<String> codes) {
        Database db = openDatabase();
        // Builds one ? per code, separated by commas. For codes ["a","b","c"] the clause becomes
        // IN (?,?,?), and the second loop binds the codes at positions 1 to 3.
        StringBuilder statementBuilder = new StringBuilder();
        boolean is_first = true;
        for( String code: codes ) {
            if (!is_first) {
                statementBuilder.append(",");
            } else {
                is_first = false;
            }
            statementBuilder.append("?");
        }

        String sql = "SELECT count(*) FROM features WHERE provider_type_code IN ("+statementBuilder.toString()+")";

        Integer count = 0;
        Stmt stmt = null;
        try {
            stmt = db.prepare(sql);
            int index = 1;
            for (String code : codes) {
                stmt.bind(index++, code);
            }

            // count(*) gives a single row, so the loop assigns once. If an error occurs, count
            // stays 0.
            while (stmt.step()) {
                count = stmt.column_int(0);
            }
        }  catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            SqlStatementBuilder.closeQuietly(stmt);
        }

        return count;
    }

    public String getUpdatedDate() {
        Database db = openDatabase();

        String sql = "SELECT property_value FROM features_info WHERE property_name IS 'updated_date'";

        String updateDate = null;
        Stmt statement = null;
        try {
            statement = db.prepare(sql);

            // If several rows match, the value from the last one is kept. The result is null when
            // no row matches or the query fails.
            while (statement.step()) {
                updateDate = statement.column_string(0);
            }
        } catch (jsqlite.Exception e){
            e.printStackTrace();
        } finally {
            SqlStatementBuilder.closeQuietly(statement);
        }

        return updateDate;
    }

    public FeatureItem findFeatureById(String id) {

        Database db = openDatabase();
        // ST_Y and ST_X read the Y and X coordinates of location, which are stored below as
        // latitude and longitude.
        String sql = "SELECT id, provider, provider_type_code, type, name, type_name, " +
                "additional_info, ST_Y(location), ST_X(location) FROM features WHERE id = ?";

        Stmt statement = null;
        try {
            statement = db.prepare(sql);
            statement.bind(1, id);

            if (statement.step()) {
                FeatureItem item = new FeatureItem();
                // The type code is read first because getItemId maps it to an icon. When the code
                // has no icon (0), the other fields stay unset and the returned item carries only
                // providerTypeCode.
                item.providerTypeCode = statement.column_int(2);
                if (item.getItemId() != 0) {
                    item.id = statement.column_string(0);
                    item.type = statement.column_string(3);
                    item.name = statement.column_string(4);
                    item.typeName = statement.column_string(5);
                    item.info = statement.column_string(6);
                    item.latitude = statement.column_double(7);
                    item.longitude = statement.column_double(8);
                }
                return item;
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            SqlStatementBuilder.closeQuietly(statement);
        }
        return null;
    }
}
