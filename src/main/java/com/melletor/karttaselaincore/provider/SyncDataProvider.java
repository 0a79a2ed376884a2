/*
 * Process-wide singleton that serves SyncManager as its data provider. It hands out the sync
 * database, parses downloaded bytes as protobuf SyncData and supplies the sync URLs from string
 * resources. Creating it registers the provider, starts a sync, listens for failure broadcasts and
 * preference changes, and schedules recurring harvest parsing and file upload. Failure broadcasts
 * can set the update-required flag or queue a map feedback upload retry, and a new push token or a
 * sent notification token starts another sync.
 */
package com.melletor.karttaselaincore.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.harvesting_prd.HarvestDataParserIntentService;
import com.melletor.karttaselaincore.harvesting_prd.HarvesterFileUploaderIntentService;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackUploadService;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.sync_notifications.GlobalNotificationsRegistrationIntentService;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jsqlite.Database;

public class SyncDataProvider implements SharedPreferences.OnSharedPreferenceChangeListener, SyncManager.SyncDataProvider {
    
    /**
     * Single-thread scheduler used only for the one-shot map feedback upload retries queued from
     * syncReceiver.
     */
    private ScheduledExecutorService singleThreadExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService feedbackExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService harvestExecutor = Executors.newSingleThreadScheduledExecutor();

    private static final String TAG = "a";
    private static final int classHash = SyncDataProvider.class.getSimpleName().hashCode();

    private static SyncDataProvider instance;

    /**
     * Context given to the first getInstance call, kept for the life of the instance.
     */
    private Context context;

    private SyncDataProvider(Context appContext) {
        context = appContext;

        Log.d(TAG, "KarttaselainCoreSyncDataProvider started.");

        // Subscribe for Sync Data
        SyncManager.setDataProvider(this);
        // The provider is set before the first sync starts, so SyncManager can reach the database
        // and the parser.
        SyncManager.runSync(context);

        // Receiver for sync result broadcasts.
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("broadcast_sync_failed");
        syncFilter.addAction("broadcast_sync_succeeded");
        syncFilter.addAction("broadcast_journal_updated_failed");
        syncFilter.addAction("map_feedbacks_upload_failed");
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, syncFilter);

        // Registered on both CorePreferences and GlobalPreferences, so changes in either store
        // reach onSharedPreferenceChanged.
        CorePreferences.registerPreferenceListener(context, this);

        // Register preference change listener for GCM key change detection.
        GlobalPreferences.registerPreferenceListener(context, this);

        // Harvest parsing starts 10 s after creation and file upload 40 s after, each repeating
        // every 60 s on its own thread, so the two stay 30 s apart.
        feedbackExecutor.scheduleAtFixedRate(new HarvestParseTask(),10,60, TimeUnit.SECONDS);
        harvestExecutor.scheduleAtFixedRate(new FileUploadTask(),40,60, TimeUnit.SECONDS);
    }

    public static SyncDataProvider getInstance(Context appContext) {
        // Only the first call builds the instance and starts its timers; later calls return it and
        // ignore their context.
        if (instance == null)
            instance = new SyncDataProvider(appContext);
        return instance;
    }

    @Override
    public Database getDatabase() {
        return SyncDatabase.getInstance(context).getDatabase();
    }

    @Override
    public void closeDatabase() {
        SyncDatabase.getInstance(context).close();
    }

    @Override
    public Object deserialize(byte[] buffer) {
        Object result = null;

        try {
            // A buffer that fails to parse is logged, and null is returned.
            result = SyncDataProtobuf.SyncData.parseFrom(buffer);
        } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getPrimaryUrl() {
        return context.getString(R.string.flavor_sync_download_url);
    }

    @Override
    public String getFallbackUrl() {
        // Returns the string resource named for the upload URL.
        return context.getString(R.string.flavor_sync_upload_url);
    }

    private class HarvestParseTask implements Runnable {
        @Override
        public void run() {
            HarvestDataParserIntentService.startParsing(context);
        }
    }

    private class FileUploadTask implements Runnable {
        @Override
        public void run() {
            HarvesterFileUploaderIntentService.startUpload(context);
        }
    }

    private class MapFeedbackUploadTask implements Runnable {
        @Override
        public void run() {
            MapFeedbackUploadService.start(context);
        }
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            if (intent.getAction().equals("broadcast_sync_failed")) {
                boolean upgradeRequired = intent.getBooleanExtra("broadcast_sync_failed_extra_too_old_app_version", false);
                if (upgradeRequired) {
                    // The extra marks the app version as too old for the server; this receiver
                    // sets the flag only to true.
                    CorePreferences.setApplicationUpdateRequired(SyncDataProvider.this.context, true);
                }
            } else if (intent.getAction().equals("map_feedbacks_upload_failed")) {
                // Each upload failure queues one retry 10 minutes later on singleThreadExecutor.
                singleThreadExecutor.schedule(new MapFeedbackUploadTask(), 10, TimeUnit.MINUTES);
            } else if (intent.getAction().equals("broadcast_journal_updated_failed")) {
                boolean upgradeRequired = intent.getBooleanExtra("broadcast_sync_failed_extra_too_old_app_version", false);
                if (upgradeRequired) {
                    CorePreferences.setApplicationUpdateRequired(SyncDataProvider.this.context, true);
                }
            }
        }
    };


     @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A token that is now non-null triggers notification registration and a fresh sync; a
        // removed token does nothing.
        if ("gcm_registration_token".equals(key)) {
            if (GlobalPreferences.getGcmRegistrationToken(context) != null) {
                Log.d(TAG, "GCM token updated. Registering for notifications.");
                GlobalNotificationsRegistrationIntentService.enqueue(context);
                SyncManager.runSync(context);
            }
        }
        if ("notification_token_sent".equals(key)) {
            // A sync runs only when the flag reads as sent, not when it is cleared.
            if (CorePreferences.isNotificationTokenSent(context)) {
                SyncManager.runSync(context);
            }
        }
    }

}
