/*
 * Opens the tile cache SQLite database at a given file and builds its schema from TileSchema when
 * the file is first created, with foreign key enforcement switched on for every connection.
 */
package com.melletor.karttaselaincore.database.c;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class TileDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The schema version is fixed at 1, and the database name passed on is the file's absolute
     * path, so the helper opens exactly that file.
     */
    public TileDatabaseHelper(Context context, File databaseFile) {
        super(context, databaseFile.getAbsolutePath(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A failing statement ends both loops and the exception is only printed, so onCreate still
        // returns normally.
        try {
            for (String createStatement : TileSchema.createStatements) {
                Log.d("Database", "Creating table " + createStatement);
                sqLiteDatabase.execSQL(createStatement);
            }
            for (String createStatement : TileSchema.indexStatements) {
                Log.d("Database", "Creating index " + createStatement);
                sqLiteDatabase.execSQL(createStatement);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
