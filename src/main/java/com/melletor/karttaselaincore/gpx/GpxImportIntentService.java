/*
 * Imports GPX files from the backup folder on a background worker, taking either one given file or
 * every .gpx file there, and feeds each one through GpxParser. Per-file counts from the parser's
 * progress callback are added to running totals, so the broadcast progress is cumulative across
 * files. After each file, the ids of items marked visible are added to the shown annotation ids.
 * Static flags let cancel() stop both this loop and the parser, and lastError keeps the stack
 * trace of the latest failure for getLastError().
 */
package com.melletor.karttaselaincore.gpx;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GpxImportIntentService extends IntentService {
    private static final String TAG = GpxImportIntentService.class.getSimpleName();

    private static volatile boolean running = false;
    private static volatile String lastError;
    private static volatile boolean cancelled = false;

    public GpxImportIntentService() {
        super(TAG);
    }

    /**
     * Imports the single backup GPX file, whose path is placed in the "path" extra.
     */
    public static void startWithPath(Context context) {
        Intent intent = new Intent(context, GpxImportIntentService.class);
        String importFilePath = StorageFolders.getBackupGpxFile(context).getAbsolutePath();
        intent.putExtra("path", importFilePath);
        context.startService(intent);
    }

    public static void startImportAll(Context context) {
        Intent intent = new Intent(context, GpxImportIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared at the start so getLastError() reflects only the current run.
        lastError = null;
        running = true;
        cancelled = false;

        List<File> fileList = new ArrayList<>();

        String path = intent.getStringExtra("path");
        // No path specified -> all *.gpx files in the backup folder will be imported
        if (path == null) {
            File folder = StorageFolders.getBackupFolder(this);
            String[] backupFiles = folder.list();
            if (backupFiles != null) {
                for (String filename : backupFiles) {
                    File file = new File(folder, filename);
                    // Only regular files are kept, and the .gpx check ignores case, so TRACK.GPX
                    // is included.
                    if (file.exists() && !file.isDirectory()) {
                        String filePath = file.getName().toLowerCase();
                        if (filePath.endsWith(".gpx")) {
                            fileList.add(file);
                        }
                    }
                }
            }
        }
        // Else just the one path specified is imported
        else {
            fileList.add(new File(path));
        }

        if (!fileList.isEmpty()) {
            // Arrays because the anonymous listener can use only effectively final locals. Index 0
            // counts places and index 1 counts routes.
            final int[] totals = { 0, 0 };

            try {
                for (File file : fileList) {
                    if (!cancelled) {
                        Log.d(TAG, "Importing " + file.getAbsolutePath());

                        final int[] fileTotals = { 0, 0 };

                        final Set<String> importedItems = new HashSet<>();

                        // importFile returns nothing, so the listener's last progress call is the
                        // only source of the file's final counts. Example: after a first file with
                        // 3 places, the second file's first place is reported as 3 + 1 = 4.
                        GpxParser.importFile(this, file, new GpxParser.ImportListener() {
                            @Override
                            public void onProgress(String fileName, int fileTotalPlaces, int fileTotalRoutes) {
                                Intent intent = new Intent("import_progress");
                                intent.putExtra("extra_import_progress_file_name", fileName);
                                intent.putExtra("extra_import_progress_place_count", totals[0] + fileTotalPlaces);
                                intent.putExtra("extra_import_progress_route_count", totals[1] + fileTotalRoutes);

                                fileTotals[0] = fileTotalPlaces;
                                fileTotals[1] = fileTotalRoutes;

                                LocalBroadcastManager.getInstance(GpxImportIntentService.this).sendBroadcast(intent);
                            }

                            @Override
                            public void onItemImported(String itemId) {
                                importedItems.add(itemId);
                            }
                        });

                        // A file that made no progress calls adds 0.
                        totals[0] += fileTotals[0];
                        totals[1] += fileTotals[1];

                        // Done per file, so items from files finished before a later failure or
                        // cancel stay shown.
                        CorePreferences.addShownAnnotationIds(this, importedItems);
                    }
                }

                if (!cancelled) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("import_succeeded"));
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("import_cancelled"));
                }
            } catch (Exception e) {
                StorageFolders.getUpdateGpxFile(this).delete();

                Log.d("Migration", "Importing places and routes failed:" + e.toString());
                lastError = Log.getStackTraceString(e);
                Intent resultIntent = new Intent("import_failed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            }
        } else {
            // Reached only for the import-all case, since a given path always yields one entry.
            // The message names the backup folder.
            Intent intent2 = new Intent("import_failed");
            String message = String.format(getString(R.string.no_items_to_import), StorageFolders.getBackupFolder(this));
            intent2.putExtra("extra_import_fail_reason", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
        }

        running = false;
    }

    public static void cancel() {
        // Also cancels the parser, so the file being read stops at its next top-level element.
        cancelled = true;
        GpxParser.cancel();
    }

    public static boolean isRunning() {
        return running;
    }

    public static String getLastError() {
        return lastError;
    }
}
