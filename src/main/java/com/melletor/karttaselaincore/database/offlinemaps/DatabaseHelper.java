/*
 * Opens the SQLite database "KsCore.db" at schema version 1 through SQLiteOpenHelper. Every
 * connection gets foreign key enforcement turned on as it is configured. On first creation,
 * onCreate runs each table statement and then each index statement from DatabaseSchema, in array
 * order. onUpgrade has an empty body.
 */
package com.melletor.karttaselaincore.database.offlinemaps;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade when it opens an
     * existing database that has a lower stored version.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "KsCore.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite keeps foreign key enforcement off per connection by default, and onConfigure runs
        // for each connection before onCreate, onUpgrade or onOpen, so every connection gets the
        // setting.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Tables are created before indexes because an index needs its table. A failing statement
        // has its stack trace printed and is rethrown so database creation fails.
        try {

            for (String createStatement : DatabaseSchema.createTableStatements) {
                Log.d("Database", "Creating table " + createStatement);
                sqLiteDatabase.execSQL(createStatement);
            }

            for (String createStatement : DatabaseSchema.createIndexStatements) {
                Log.d("Database", "Creating index " + createStatement);
                sqLiteDatabase.execSQL(createStatement);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}
}
