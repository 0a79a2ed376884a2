package com.melletor.karttaselaincore.settings;

import android.content.Context;

/**
 * Sync requests kept with the core preferences.
 */
public class SyncPreferences {

    /**
     * A pending request for a full sync; null when none is pending.
     */
    public static String getFullSyncRequest(Context context) {
        return CorePreferences.getCorePrefs(context).getString("full_sync_request", null);
    }
}
