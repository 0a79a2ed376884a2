/*
 * Exports legacy places and routes into one GPX file on the service's worker thread, or deletes
 * old map tile caches when the intent carries the clear-cache extra. Places and routes are read
 * from two sources, the legacy SQLite database and the old shared-preferences file. Progress,
 * success, failure and cancellation are sent as local broadcasts, and the final status is stored
 * through AppPreferences. The static cancelled flag is shared between cancel(), which any thread
 * may call, and the export loops, which check it between items. failureTrace keeps the stack trace
 * of the last failed export for getFailureTrace().
 */
package fi.dorvolix.silvalogis.migration;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.gpx.GpxWriter;
import com.melletor.karttaselaincore.utils.StorageFolders;

import fi.dorvolix.silvalogis.migration.database.DatabaseIndexes;
import fi.dorvolix.silvalogis.migration.database.LegacyDatabase;
import fi.dorvolix.silvalogis.migration.legacy.LegacyMarker;
import fi.dorvolix.silvalogis.migration.legacy.LegacyPreferences;
import fi.dorvolix.silvalogis.migration.legacy.LegacyRoute;
import fi.dorvolix.silvalogis.migration.legacy.LegacyRoutePoint;
import fi.dorvolix.silvalogis.preferences.AppPreferences;

import java.io.File;

public class MigrationIntentService extends IntentService {

  /**
   * volatile so that a cancel() from the UI thread is seen by the worker loop while it runs; it is
   * reset to false at the start of each export run, so a cancel() issued before startMigration has
   * no effect.
   */
  private static volatile boolean cancelled = false;
  /**
   * Cleared at the start of every handled intent and set only in the export catch block, so after
   * a successful or cancelled run getFailureTrace() returns null.
   */
  private static String failureTrace = null;

  public MigrationIntentService() { super("MigrationIntentService"); }

  /**
   * The database is consulted only when the user data folder exists, and preferences only when the
   * database produced nothing; the count methods return 0 on query errors, so an unreadable
   * database reads as empty.
   */
  public static boolean hasPendingMigration(Context context) {
    boolean databaseExists = StorageFolders.getUserDataFolder(context).exists();
    boolean hasPlacesAndRoutes = false;

    if (databaseExists) {
      if (LegacyDatabase.getInstance(context).countWaypoints() > 0) {
        hasPlacesAndRoutes = true;
      }

      if (LegacyDatabase.getInstance(context).countRoutes() > 0) {
        hasPlacesAndRoutes = true;
      }
    }

    if (!hasPlacesAndRoutes && StorageFolders.getSharedPreferencesFile(context).exists()) {
      if (LegacyPreferences.countMarkers(context) > 0) {
        hasPlacesAndRoutes = true;
      }

      if (LegacyPreferences.countRoutes(context) > 0) {
        hasPlacesAndRoutes = true;
      }
    }

    return hasPlacesAndRoutes;
  }

  public static void startClearCache(Context context) {
    Intent intent = new Intent(context, MigrationIntentService.class);
    // This extra makes onHandleIntent take the cache-deleting branch instead of the export.
    intent.putExtra("clear_old_version_map_cache", true);
    context.startService(intent);
  }

  public static void startMigration(Context context) {
    Intent intent = new Intent(context, MigrationIntentService.class);
    // Without the extra, getBooleanExtra yields false and the export branch runs.
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean clearCache = intent.getBooleanExtra("clear_old_version_map_cache", false);

    failureTrace = null;

    if (clearCache) {
      try {
        File newCacheFolder = new File(StorageFolders.getAppExternalFilesDir(this), "/maps/tiles");
        if (newCacheFolder.exists()) {
          StorageFolders.deleteRecursively(newCacheFolder);
        }

        // there could be old cache at legacy location, as well
        File legacyCacheFolder = new File(Environment.getExternalStorageDirectory(),
            "/Karttaselain/files/maps");
        if (legacyCacheFolder.exists()) {
          StorageFolders.deleteRecursively(legacyCacheFolder);
        }

      } catch (Exception ex) {
        // Deletion failures are only logged; no broadcast or status change follows a cache clear.
        Log.d("Migration", "Deleting old version cache failed:" + ex.toString());
      }

    } else {
      cancelled = false;

      // create index to speed up exporting of routepoints
      SQLiteDatabase database = LegacyDatabase.getInstance(this).openWritableDatabase();
      // CREATE INDEX throws if the index already exists, for example on a second run; that is
      // caught and logged here and the export continues without stopping.
      try {
        for (String indexSql : DatabaseIndexes.statements) {
          Log.d("Database", "Creating index " + indexSql);
          database.execSQL(indexSql);
        }
      } catch (Exception ex) {
        Log.d("Database", "Creating migration index failed:" + ex.toString());
      }

      // legacy places (DB)
      int legacyPlacesCount = LegacyDatabase.getInstance(this).countWaypoints();

      // legacy places (preferences)
      int legacyMarkersCount = LegacyPreferences.countMarkers(this);

      // legacy routes (DB)
      int legacyWaypointLines = LegacyDatabase.getInstance(this).countRoutes();

      // legacy routes (preferences)
      int legacyLines = LegacyPreferences.countRoutes(this);

      // Only the progress denominator uses this total; each route counts as one unit regardless of
      // how many points it has.
      int totalCount = legacyPlacesCount + legacyMarkersCount + legacyWaypointLines
          + legacyLines;
      int currentCount = 0;
      boolean exportSuccessful = false;
      GpxWriter writer = null;
      Cursor cursor = null;
      Cursor cursor2 = null;

      try
      {
        // The 0/total broadcast goes out before the writer opens, so listeners get the total even
        // if opening the file fails.
        reportProgress(0, totalCount);
        writer = new GpxWriter(StorageFolders.getUpdateGpxFile(this));
        writer.open();

        if (!cancelled) {
          // queryWaypoints returns null on a query error; moveToNext then throws and the outer
          // catch reports failure.
          cursor = LegacyDatabase.getInstance(this).queryWaypoints();
          while (cursor.moveToNext() && !cancelled) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // Coordinates are stored as integers scaled by a million, e.g. 60123456 becomes
            // 60.123456 degrees.
            double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("lat")) / 1000000.0;
            double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("lon")) / 1000000.0;
            int visibleAsInteger = cursor.getInt(cursor.getColumnIndexOrThrow("visible"));
            // Only the value 1 counts as visible; visible items pass Boolean true and hidden ones
            // pass null rather than false.
            boolean visible = (visibleAsInteger == 1);

            writer.writeWaypoint(name, latitude, longitude, visible ? true : null, null);

            currentCount++;

            reportProgress(currentCount, totalCount);
          }
          // Cancellation ends the while condition rather than throwing, so the cursor is still
          // closed here.
          cursor.close();
        }

        if (!cancelled) {
          for (LegacyMarker waypoint : LegacyPreferences.getMarkers(this)) {
            if (!cancelled) {
              writer.writeWaypoint(waypoint.getTitle(), waypoint.getPosition().getLatitude(),
                  waypoint.getPosition().getLongitude(), waypoint.isVisible() ? true : null, null);

              currentCount++;

              reportProgress(currentCount, totalCount);
            } else {
              break;
            }
          }
        }

        if (!cancelled) {
          // The same cursor variable is reused so the catch block closes whichever query is
          // currently open.
          cursor = LegacyDatabase.getInstance(this).queryRoutesWithPoints();

          while (cursor.moveToNext() && !cancelled) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            int visibleAsInteger = cursor.getInt(cursor.getColumnIndexOrThrow("visible"));
            String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            boolean visible = (visibleAsInteger == 1);

            writer.startTrack(name, visible ? true : null, null);

            // Points are fetched per route by its _id and come back sorted by pointorder.
            cursor2 = LegacyDatabase.getInstance(this).queryRoutePoints(id);
            while (cursor2.moveToNext() && !cancelled) {
              double latitude = cursor2.getDouble(cursor2.getColumnIndexOrThrow("lat")) / 1000000.0;
              double longitude = cursor2.getDouble(cursor2.getColumnIndexOrThrow("lon")) / 1000000.0;
              // NULL altitude or time columns are passed on as null instead of 0.
              Double altitude = cursor2.isNull(cursor2.getColumnIndexOrThrow("altitude")) ? null :
                  cursor2.getDouble(cursor2.getColumnIndexOrThrow("altitude"));
              Long timestamp = cursor2.isNull(cursor2.getColumnIndexOrThrow("time")) ? null :
                  cursor2.getLong(cursor2.getColumnIndexOrThrow("time"));

              writer.writeTrackPoint(latitude, longitude, altitude, timestamp);
            }
            cursor2.close();

            // Each startTrack gets its endTrackSegment even when cancellation stops the point loop
            // early.
            writer.endTrackSegment();

            ++currentCount;
            reportProgress(currentCount, totalCount);
          }

          cursor.close();
        }

        if (!cancelled) {
          for (LegacyRoute route : LegacyPreferences.getRoutes(this)) {
            if (!cancelled) {
              writer.startTrack(route.getTitle(), route.isVisible() ? true : null, null);

              for (LegacyRoutePoint routePoint : route.getPoints()) {
                writer.writeTrackPoint(routePoint.getPosition().getLatitude(),
                    routePoint.getPosition().getLongitude(), routePoint.getAltitude(),
                    routePoint.getTime());
              }

              writer.endTrackSegment();

              ++currentCount;
              reportProgress(currentCount, totalCount);
            } else {
              break;
            }
          }
        }

        // The writer is closed on cancellation too; a cancelled run leaves the update file in
        // place without the backup rename.
        writer.close();

        if (!cancelled) {
          // keep the exported file as the backup
          File updateGpxFile = StorageFolders.getUpdateGpxFile(this);

          if (updateGpxFile.exists()) {
            File backupGpxFile = StorageFolders.getBackupGpxFile(this);
            // Moves the finished export to the backup location, so the update path no longer holds
            // it.
            updateGpxFile.renameTo(backupGpxFile);
          }
        }

        // Also set on a cancelled run, but the cancelled check below comes first, so a cancelled
        // run reports cancellation rather than success.
        exportSuccessful = true;
      }
      catch (Exception ex)
      {
        if (cursor != null) {
          cursor.close();
        }
        if (cursor2 != null) {
          cursor2.close();
        }
        if (writer != null) {
          try {
            // Closing has its own catch so an error while closing cannot replace the original
            // exception being reported.
            writer.close();
          } catch (Exception closeEx) {
            Log.d("Migration", "Closing export file failed:" + closeEx.toString());
          }
        }
        // The partial export file is deleted so a failed run leaves no update file behind.
        StorageFolders.getUpdateGpxFile(this).delete();
        Log.d("Migration", "Exporting places and routes failed:" + ex.toString());
        failureTrace = Log.getStackTraceString(ex);
        reportFailure();
      }

      // If cancel() was called and the export also threw, both the failure and the cancelled
      // broadcasts are sent.
      if (cancelled) {
        reportCancelled();
      } else if (exportSuccessful) {
        reportSuccess();
      }
    }
  }

  private void reportProgress(int currentCount, int totalCount) {
    // Progress broadcasts stop once cancel() has been called, so listeners get nothing after
    // cancelling.
    if (!cancelled) {
      Intent intent = new Intent("migration_progress");
      intent.putExtra("extra_migration_progress_processed_count", currentCount);
      intent.putExtra("extra_migration_progress_total_count", totalCount);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
  }

  private void reportFailure() {
    AppPreferences.setMigrationStatus(this, "failed");

    Intent intent = new Intent("migration_failed");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void reportSuccess() {
    AppPreferences.setMigrationStatus(this, "export_completed");

    Intent intent = new Intent("migration_succeeded");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void reportCancelled() {
    // Cancelling clears the stored migration status instead of recording a result.
    AppPreferences.setMigrationStatus(this, null);

    Intent intent = new Intent("migration_cancelled");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public static void cancel() {
    // Only sets the flag; the worker notices it at its next loop check, and between tracks the
    // current track is still finished first.
    cancelled = true;
  }

  public static String getFailureTrace() {
    return failureTrace;
  }
}
