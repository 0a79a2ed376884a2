/*
 * Writes every located place and route from the sync database into one GPX export file on a
 * background worker, and reports progress and the outcome as local broadcasts. onHandleIntent
 * counts the rows, opens a GpxWriter and steps through the annotation query. Each place becomes a
 * waypoint, and each route becomes a one-segment track built from the route's stored points. The
 * static running and cancelled flags are shared with other threads: cancel() stops the loop
 * between rows and between route points, and isRunning() reports whether a run is in progress. A
 * failed export deletes its partial file, while a cancelled one keeps what was written as a closed
 * document.
 */
package com.melletor.karttaselaincore.gpx;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.routes.Route;
import com.melletor.karttaselaincore.routes.RoutePoint;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.util.List;

import jsqlite.Stmt;

public class GpxExportIntentService extends IntentService {
    private static final String TAG = GpxExportIntentService.class.getSimpleName();

    /**
     * Static and volatile so that cancel() and isRunning(), called from other threads, see the
     * values the worker thread writes.
     */
    private static volatile boolean running = false;
    private static volatile boolean cancelled = false;

    public GpxExportIntentService() {
        super(TAG);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, GpxExportIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        running = true;
        cancelled = false;

        // The query is built before the count, so both branches below must close it, including the
        // empty case.
        Stmt stmt = SyncDatabase2.getInstance(this).buildAnnotationQuery(null, null, null);

        int totalItemsCount = SyncDatabase2.getInstance(this).countLocatedAnnotations();
        // With zero located items no file is created, and the failure broadcast carries a readable
        // reason instead.
        if (totalItemsCount > 0) {
            boolean success = true;
            GpxWriter gpxWriter = null;

            try {
                reportProgress(0, totalItemsCount);

                gpxWriter = new GpxWriter(StorageFolders.getExportGpxFile(this));

                gpxWriter.open();

                int itemsExported = 0;

                // step() is evaluated first, so one more row may be read after a cancel before the
                // loop stops.
                while (stmt.step() && !cancelled) {
                    SyncItem syncItem = SyncDatabase2.getInstance(this).readAnnotation(stmt, true);
                    // Rows that readAnnotation returns as null are skipped and not counted, so the
                    // processed count can end below the total.
                    if (syncItem != null) {
                        String name = syncItem.notes;
                        List<String> keywords = syncItem.getMemberIds();

                        // Items that are neither a place nor a route write nothing but are still
                        // counted as exported.
                        if (syncItem.isPlace()) {
                            // Visibility is passed as null, so no visible tag is written and the
                            // parser treats re-imported items as not visible.
                            gpxWriter.writeWaypoint(name,
                                    syncItem.location.getLatitude(),
                                    syncItem.location.getLongitude(),
                                    null,
                                    keywords);
                        } else if (syncItem.isRoute()) {
                            gpxWriter.startTrack(name, null, keywords);

                            // The route is rebuilt from the row's contact, description and
                            // updatedAt fields before its points are read.
                            Route route = new Route(syncItem.id);
                            route.loadFromResponse(syncItem.contact, syncItem.description, syncItem.updatedAt);

                            for (RoutePoint point : route.getPoints(this)) {
                                if (cancelled) {
                                    break;
                                }

                                gpxWriter.writeTrackPoint(
                                        point.getLatitude(), point.getLongitude(),
                                        point.getAltitude(), point.getTime());
                            }

                            // Runs even after a cancel breaks the point loop, so the track element
                            // is balanced before close().
                            gpxWriter.endTrackSegment();
                        }

                        itemsExported++;
                        reportProgress(itemsExported, totalItemsCount);
                    }
                }

                // This path is also reached on cancel, so a cancelled file is closed as a
                // well-formed partial export.
                stmt.close();

                gpxWriter.close();
            } catch (Exception e) {
                try {
                    stmt.close();
                } catch (Exception ignored) {
                }
                if (gpxWriter != null) {
                    try {
                        gpxWriter.close();
                    } catch (Exception ignored) {
                    }
                }
                StorageFolders.getExportGpxFile(this).delete();

                Log.d("Migration", "Exporting places and routes failed:" + e.toString());
                reportFailure(null);

                success = false;
            }

            // Cancel is checked first, so a cancelled run reports cancelled rather than success.
            if (cancelled) {
                reportCancelled();
            } else if (success) {
                reportSuccess();
            }
        } else {
            try {
                stmt.close();
            } catch (Exception e) {
                Log.d(TAG, "Closing statement failed:" + e.toString());
            }
            reportFailure(getString(R.string.no_items_to_export));
        }

        running = false;
    }

    /**
     * Progress is sent only while not cancelled. Example: 3 items give 0/3, then 1/3, 2/3 and 3/3.
     */
    private void reportProgress(int itemsExported, int totalItemsCount) {
        if (!cancelled) {
            Intent intent = new Intent("export_progress");

            intent.putExtra("extra_export_progress_processed_count", itemsExported);
            intent.putExtra("extra_export_progress_total_count", totalItemsCount);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void reportFailure(String reason) {
        Intent intent = new Intent("export_failed");
        if (reason != null) {
            intent.putExtra("extra_export_fail_reason", reason);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reportSuccess() {
        Intent intent = new Intent("export_succeeded");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reportCancelled() {
        Intent intent = new Intent("export_cancelled");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only sets the flag, and the worker notices it at its next row or route point.
     */
    public static void cancel() {
        cancelled = true;
    }

    public static boolean isRunning() {
        return running;
    }
}
