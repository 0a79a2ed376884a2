package fi.dorvolix.silvalogis.migration.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the legacy "userdata" database left by the old version of the app. Places are in
 * waypoints, routes in routes and their points in routepoints; coordinates are microdegrees.
 */
public class LegacyDatabaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "userdata";
  private static final int DATABASE_VERSION = 1;

  public LegacyDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Only called when no legacy database exists: the tables are created empty, so the queries of
   * LegacyDatabase find nothing to migrate.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, lat INTEGER, lon INTEGER, visible INTEGER)");
    db.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, visible INTEGER)");
    db.execSQL("CREATE TABLE routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, routeid INTEGER, pointorder INTEGER, lat INTEGER, lon INTEGER, altitude REAL, time INTEGER)");
  }

  /**
   * The legacy data is only read, so its tables are kept as they are.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * The old version may have left a higher version number; its tables are still read as they are.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
