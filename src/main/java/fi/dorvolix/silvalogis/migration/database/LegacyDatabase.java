/*
 * Gives process-wide access to the legacy SQLite database through a helper that is created lazily.
 * getInstance keeps a single instance bound to the application context. When a query throws, the
 * count methods return 0 and the query methods return null, after printing the stack trace;
 * callers own the returned cursors and must close them.
 */
package fi.dorvolix.silvalogis.migration.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LegacyDatabase {
  private LegacyDatabaseHelper helper = null;
  private Context context;

  public LegacyDatabase(Context context) {
    this.context = context;
  }

  private LegacyDatabaseHelper getHelper() {
    // The helper is built on first use rather than in the constructor.
    if (helper == null) {
      helper = new LegacyDatabaseHelper(this.context);
    }

    return helper;
  }

  private static LegacyDatabase instance = null;

  public static LegacyDatabase getInstance(Context context) {
    if (instance == null) {
      // The application context is stored so the long-lived instance does not keep an Activity.
      instance = new LegacyDatabase(context.getApplicationContext());
    }

    return instance;
  }

  public SQLiteDatabase openWritableDatabase() {
    return getHelper().getWritableDatabase();
  }

  public int countWaypoints() {
    int result = 0;

    try {
      Cursor queryCursor = getHelper().getReadableDatabase().rawQuery("SELECT * FROM waypoints",
          null);

      // The whole waypoints table is queried only to read its row count.
      result = queryCursor.getCount();
      queryCursor.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }

  public Cursor queryWaypoints() {
    Cursor result = null;

    try {
      Cursor queryCursor = getHelper().getReadableDatabase().rawQuery("SELECT * FROM waypoints",
          null);
      result = queryCursor;


    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }

  public int countRoutes() {
    int result = 0;

    try {
      // Counts distinct route ids found in routepoints, so a route with no points is not counted,
      // while point rows whose routeid has no routes row are.
      Cursor routeCursor = getHelper().getReadableDatabase().rawQuery(
          "SELECT distinct routeid from routepoints", null);

      result = routeCursor.getCount();
      routeCursor.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }

  public Cursor queryRoutesWithPoints() {
    Cursor result = null;

    try {
      // The correlated subquery adds a points_count column, and the WHERE clause drops routes that
      // have no points.
      Cursor queryCursor = getHelper().getReadableDatabase().rawQuery(
      "SELECT routes.*, (SELECT COUNT(*) FROM routepoints WHERE routepoints.routeid = routes._id) AS points_count FROM routes WHERE points_count > 0",
      null);
      result = queryCursor;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }

  private static final String tag = "b";

  public Cursor queryRoutePoints(String routeId) {
    Cursor result = null;

    try {
      // The route id is passed as a bound argument, and points come back sorted by pointorder.
      Cursor route2Cursor = getHelper().getReadableDatabase().rawQuery(
          "SELECT * FROM routepoints WHERE routeid = ? ORDER BY pointorder;",
          new String[] {String.valueOf(routeId)});

      result = route2Cursor;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }
}
