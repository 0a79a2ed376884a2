package com.melletor.karttaselaincore.settings;

import android.content.Context;

/**
 * Sync requests kept with the core preferences (the "KsCore" file CorePreferences uses).
 */
public class SyncPreferences {

    /**
     * A pending request for a full sync; null when none is pending.
     */
    public static String getFullSyncRequest(Context context) {
        return context.getSharedPreferences("KsCore", Context.MODE_PRIVATE).getString("full_sync_request", null);
    }
}
