/*
 * Removes offline maps marked "pending_delete". enqueueDelete schedules the work under a fixed job
 * id, and onHandleWork deletes each map's tile database file if there is one, removes its MapStore
 * record and then broadcasts "offline_maps_deleted".
 */
package com.melletor.karttaselaincore.offline;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.database.c.TileStore;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.util.ArrayList;

public class OfflineMapDeleteIntentService extends JobIntentService {
    private static final String TAG = "OfflineMapDeleteIntentService";
    /**
     * Derived from TAG, so every enqueueDelete call uses the same job id.
     */
    static final int JOB_ID = TAG.hashCode();

    public static void enqueueDelete(Context context) {
        enqueueWork(context, OfflineMapDeleteIntentService.class, JOB_ID,
                new Intent(context, OfflineMapDeleteIntentService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ArrayList<OfflineMapEntry> entries = MapStore.getInstance(this)
                .getOfflineMaps(new String[] {"pending_delete"}, null);

        if (entries.size() > 0) {
            for (OfflineMapEntry entry : entries) {
                // The entry's TileStore is closed before its file is deleted; the MapStore record
                // is removed even when no file exists.
                if (StorageFolders.getTileFile(this, entry.id).exists()) {
                    TileStore.getInstance(this, entry.id).close();
                    deleteDatabase(StorageFolders.getTileFile(this, entry.id).getAbsolutePath());
                }
                MapStore.getInstance(this).deleteOfflineMap(entry.id);
            }
        }

        // Sent even when no entries were pending, so listeners refresh either way.
        broadcastMapsDeleted();
    }

    private void broadcastMapsDeleted() {
        Intent intent = new Intent("offline_maps_deleted");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
