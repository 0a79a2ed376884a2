/*
 * Coordinates sync through static state. A SyncDataProvider passed to setDataProvider supplies the
 * database, the deserializer and the server URLs, and several entry points return early without
 * one. Push messages are routed by sender and type into full syncs, settings-only syncs, or
 * entries in two LRU caches that later callers take out with popDownload and popUpload. Sync work
 * itself is handed to SyncIntentService after checks on preferences and network. Helpers inspect
 * the sync database's schema and rows to decide whether local edits are still unsent or too many
 * to upload.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.melletor.karttaselaincore.database.SqlStatementBuilder;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.melletor.karttaselaincore.sync.sync_notifications.GlobalNotificationsRegistrationIntentService;
import com.melletor.karttaselaincore.sync.sync_notifications.SyncNotificationsRegistrationIntentService;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jsqlite.Callback;
import jsqlite.Database;
import jsqlite.Stmt;

public class SyncManager implements SyncTypes
{
    private static final String TAG = "a";

    private static Set<String> syncedTables = new HashSet<>();

    /**
     * Pending download and upload notices are keyed by their ids, at most 512 entries each. Each
     * cache is locked on itself whenever entries are added or popped.
     */
    private static final LruCache<String, SyncCredentials> downloadCache = new LruCache<>(512);
    private static final LruCache<String, SyncKeyValue> uploadCache = new LruCache<>(512);

    private static SyncDataProvider dataProvider;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first
     * initializes this class.
     */
    private static Handler handler = new Handler();

    private SyncManager()
    {
    }

    public interface SyncDataProvider
    {
        Database getDatabase();

        void closeDatabase();

        Object deserialize(byte[] bytes);

        String getPrimaryUrl();

        String getFallbackUrl();
    }

    public static void setDataProvider(SyncDataProvider provider)
    {
        dataProvider = provider;
    }

    public static void onPushNotificationReceived(Context context, String from, Map data)
    {
        // Messages from the global topic are handled for every user; any other message must carry
        // the stored user id.
        if (from.startsWith("/topics/silvalogis_global"))
        {
            // handle global notification
            String globalPushType = (String) data.get("type");
            Log.d(TAG, "onGlobalPushNotificationReceived: " + globalPushType);
            if ("sync_items_updated".equals(globalPushType) || "geometries_updated".equals(globalPushType))
            {
                if ("sync_items_updated".equals(globalPushType))
                {
                    Log.d(TAG, "Sync items updated. Performing sync in 3 seconds.");
                }
                else if ("geometries_updated".equals(globalPushType))
                {
                    // check if the worksite is active
                    String worksiteId = (String) data.get("worksite_id");
                    SyncDatabase syncDatabase = SyncDatabase.getInstance(context);
                    // Geometry updates trigger a sync only when hasActivePvtsWithPrefix finds a
                    // match for the pushed worksite_id.
                    if (!syncDatabase.hasActivePvtsWithPrefix(worksiteId))
                    {
                        Log.d(TAG, "Geometries updated in inactive worksite, will not download updates.");
                        return;
                    }
                    Log.d(TAG, "Geometries updated. Performing sync in 3 seconds.");
                }

                // Thread.sleep blocks the calling thread for 3 seconds before runSync; an
                // interrupt skips the sync.
                try
                {
                    // wait 3 seconds
                    Thread.sleep(3000);

                    // run sync
                    runSync(context);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // do not handle if user is not identified
            if (CorePreferences.getUserId(context) == null)
                return;

            // handle notification entended only for current user.
            String push_user_id = (String) data.get("user_id");
            // A message without user_id is ignored, because equals is called on the stored id.
            if (!CorePreferences.getUserId(context).equals(push_user_id))
                return;

            String pushType = (String) data.get("type");
            Log.d(TAG, "User push notification received: " + pushType);

            // A file error broadcast goes out only with a non-empty message; the filename and
            // assortment extras may be null.
            if (pushType != null && pushType.equals("measurement_file_error"))
            {
                String message = (String) data.get("message");
                String filename = (String) data.get("filename");
                String assortment = (String) data.get("assortment");
                if (message != null && !message.isEmpty())
                {
                    Intent intent = new Intent("measurement_file_backend_error");
                    intent.putExtra("measurement_file_backend_error_extra", message);
                    intent.putExtra("measurement_file_backend_error_filename_extra", filename);
                    intent.putExtra("measurement_file_backend_error_assortment_extra", assortment);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            else if (pushType != null)
            {
                // handle notification for sync
                if (pushType.startsWith("kscore."))
                    handleSyncPush(context, data);
            }
        }
    }

    private static void handleSyncPush(Context context, Map data)
    {
        String syncPushType = (String) data.get("type");
        Log.d(TAG, "onSyncPushNotificationReceived: " + syncPushType);
        // && binds tighter than ||, so a journal update always runs a full sync, while a tracking
        // location update does so only with trackers enabled.
        if (syncPushType.equals("kscore.journal_update")
                || syncPushType.equals("kscore.tracking_location_update") && CorePreferences.isTrackersEnabled(context))
        {
            // start full synchronization
            runSync(context);
        }
        else if (syncPushType.equals("kscore.settings_update"))
        {
            // start settings-only synchronization
            runSettingsSync(context);
        }
        else if (syncPushType.equals("kscore.sync_download_ready"))
        {
            // store for later download
            synchronized (downloadCache)
            {
                // The credential fields are reused as slots: username holds the download id,
                // password the data type and token the download URL. The entry is keyed by the
                // download id so that popDownload can match it.
                SyncCredentials credentials = new SyncCredentials();
                credentials.username = (String) data.get("sync_download_id");
                credentials.password = (String) data.get("sync_download_type");
                credentials.token = (String) data.get("sync_download_url");
                Log.d(TAG, "push notification download id: " + credentials.username);
                downloadCache.put(credentials.username, credentials);
            }
        }
        else if (syncPushType.equals("kscore.sync_upload_processed"))
        {
            // store for later use
            synchronized (uploadCache)
            {
                // key holds the upload result and value holds the upload id, which is also the
                // cache key used by popUpload.
                SyncKeyValue keyValue = new SyncKeyValue();
                keyValue.key = (String) data.get("result");
                keyValue.value = (String) data.get("sync_upload_id");
                uploadCache.put(keyValue.value, keyValue);
            }
        }
    }

    /**
     * Returns true when no local edit is waiting: when there is no database, when the database
     * file is not reported changed, or when no qualifying table has unsent rows. Only tables that
     * have local_change, sync_status and timestamp columns are scanned. Each true result past the
     * database check also stores the sync file's modification time.
     */
    public static boolean hasNoPendingChanges(Context context)
    {
        if (getDatabase() == null)
            return true;

        boolean changedTables = false;

        if (StorageFolders.isSyncDbChanged(context))
        {
            List<String> tables = listTables();
            for (String table : tables)
            {
                List<String> columns = listColumns(table);
                boolean hasColumnLocalChange = columns.contains("local_change");
                boolean hasColumnSyncStatus = columns.contains("sync_status");
                boolean hasColumnTimestamp = columns.contains("timestamp");
                if (hasColumnLocalChange && hasColumnSyncStatus && hasColumnTimestamp)
                {
                    final long[] count = {0};

                    try
                    {
                        // IS NOT also matches NULL, so a row with a local change counts as pending
                        // when its status is NULL or anything other than download; for example,
                        // statuses NULL and upload both count.
                        getDatabase().exec("SELECT count(*) FROM " + table
                                        + " WHERE local_change IS NOT NULL AND sync_status IS NOT '" + SyncDirection.download.name() + "'",
                                new Callback()
                                {
                                    @Override
                                    public void types(String[] types)
                                    {
                                    }

                                    @Override
                                    public boolean newrow(String[] value)
                                    {
                                        // count(*) yields exactly one row, so the single value is
                                        // taken from its first column.
                                        count[0] = Integer.valueOf(value[0]);
                                        return false;
                                    }

                                    @Override
                                    public void columns(String[] coldata)
                                    {
                                    }
                                });
                    }
                    catch (jsqlite.Exception e)
                    {
                        e.printStackTrace();
                        changedTables = true;
                        break;
                    }

                    // A failed query counts that table as changed. The scan stops at the first
                    // table with pending rows.
                    if (count[0] > 0)
                    {
                        changedTables = true;
                        break;
                    }
                }
            }
        }

        if (!changedTables)
        {
            File sd = StorageFolders.getSyncDbFile(context);
            if (sd != null)
                CorePreferences.setSyncDbModificationTime(context, sd.lastModified());
            return true;
        }

        return false;
    }

    public static boolean hasPendingDownload(Context context)
    {
        // True while a download id is stored; SyncDownloader clears it when a download finishes.
        return CorePreferences.getSyncDownloadId(context) != null;
    }

    public static boolean hasPendingUpload(Context context)
    {
        return CorePreferences.getPendingSyncUploadId(context) != null;
    }

    public static void scheduleDelayedSync(final Context context, long delay)
    {
        // Clearing every queued callback first makes the newest call win. A call with 5000 ms,
        // followed one second later by a call with 2000 ms, yields a single sync about 3 seconds
        // after the first call.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                runSync(context);
            }
        }, delay);
    }


    public static void runSync(Context context)
    {
        if (dataProvider == null)
        {
            Log.w(TAG, "No SyncDataProvider set.");
            return;
        }

        // getRunningSync returns the service's last failure message, so a non-null value is
        // cleared here before a new request.
        if (getRunningSync() != null)
            cancelRunningSync();

        // make sure we are registered for global topic
        GlobalNotificationsRegistrationIntentService.enqueue(context);

        // try to register sync notifications
        tryRegisterSyncNotifications(context);

        // The topic and notification registration above happen even when full sync is disabled.
        // The offline-mode and Wi-Fi-only checks apply only to the full sync.
        if (!CorePreferences.isFullSyncEnabled(context))
        {
            Log.d(TAG, "Full sync not enabled. Skipping.");
        }
        else
        {
            if (CorePreferences.isOfflineMode(context))
            {
                Log.d(TAG, "Skipping full sync: offline mode");
                return;
            }

            if (CorePreferences.isWifiOnlySync(context) && !NetworkJobService.isWifiConnected(context))
            {
                Log.d(TAG, "Skipping full sync: no Wi-Fi");
                return;
            }

            SyncIntentService.requestSync(context, false);
        }

    }

    public static void stopSync()
    {
        SyncIntentService.cancelSync();
    }

    public static void requestSync(Context context)
    {
        SyncIntentService.requestSyncRestore(context);
    }

    /**
     * Unlike runSync, this clears the last failure message unconditionally and skips the offline
     * and Wi-Fi checks before requesting a settings-only sync.
     */
    public static void runSettingsSync(Context context)
    {
        if (dataProvider == null)
        {
            Log.w(TAG, "No SyncDataProvider set.");
            return;
        }

        // cancel running sync
        cancelRunningSync();

        // make sure we are registered for global topic
        GlobalNotificationsRegistrationIntentService.enqueue(context);

        // try to register sync notifications
        tryRegisterSyncNotifications(context);

        // schedule settings-only sync
        SyncIntentService.requestSync(context, true);
    }

    public static Database getDatabase()
    {
        if (dataProvider == null)
            return null;
        return dataProvider.getDatabase();
    }

    /**
     * Called before the sync file is deleted and replaced, so the provider's connection is closed
     * first.
     */
    static void releaseDatabase()
    {
        if (dataProvider != null)
            dataProvider.closeDatabase();
    }

    /**
     * Requires a provider to be set; with none this throws NullPointerException, as do
     * getFallbackUrl and the two info URL builders.
     */
    static Object deserialize(byte[] payload)
    {
        return dataProvider.deserialize(payload);
    }

    static String buildSyncUrl(Context context, boolean disregardAuthToken)
    {
        if (dataProvider == null)
            return null;

        String syncUrl = dataProvider.getPrimaryUrl();
        // Without an auth token, or when asked to disregard it, the settings path is used.
        // Otherwise the last journal id is appended, so id 42 gives <primary>/since/42. With no
        // stored id the primary URL is returned as is.
        if (disregardAuthToken || !CorePreferences.hasAuthToken(context))
        {
            // normal (not token-based) synchronization url
            syncUrl += "/settings";
        }
        else
        {
            // token-based synchronization url
            if (CorePreferences.getLastJournalId(context) != null)
            {
                String lastJournalId = CorePreferences.getLastJournalId(context);
                syncUrl += "/since/" + lastJournalId;
            }
        }

        return syncUrl;
    }

    static String getFallbackUrl()
    {
        return dataProvider.getFallbackUrl();
    }

    public static String getInfoUrl(Context context)
    {
        return dataProvider.getPrimaryUrl() + "/info";
    }

    public static String getFallbackInfoUrl(Context context)
    {
        return dataProvider.getFallbackUrl() + "/info";
    }

    /**
     * Returns an empty list when there is no database or the query fails, so callers see no tables
     * rather than an error.
     */
    static List<String> listTables()
    {
        List<String> tables = new ArrayList<>();

        if (getDatabase() != null)
        {
            try
            {
                Stmt statement = getDatabase().prepare("SELECT name FROM sqlite_master WHERE type='table'");
                while (statement.step())
                    tables.add(statement.column_string(0));
                statement.close();
            }
            catch (jsqlite.Exception e)
            {
                e.printStackTrace();
            }
        }

        return tables;
    }

    /**
     * Column names are lowercased for contains checks, and the _id column is dropped by an exact,
     * case-sensitive match before lowercasing. Unlike listTables, this calls getDatabase without a
     * null check, so a database must be available.
     */
    static List<String> listColumns(String table)
    {
        List<String> tableInfo = new ArrayList<>();

        try
        {
            Stmt statement = getDatabase().prepare("PRAGMA table_info(" + table + ")");
            while (statement.step())
            {
                String columnName = statement.column_string(1);
                if (!columnName.equals("_id"))
                    tableInfo.add(columnName.toLowerCase());
            }
            statement.close();
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
        }

        return tableInfo;
    }

    /**
     * Counts rows with a local change and a NULL sync status, which is narrower than the pending
     * query in hasNoPendingChanges. The limit is exclusive: 5000 rows returns false and 5001
     * returns true. A query error returns true, and a missing row returns false.
     */
    public static boolean exceedsUploadLimit(String table)
    {
        SqlStatementBuilder builder = new SqlStatementBuilder(getDatabase());
        builder.append("SELECT count(*) FROM " + table + " WHERE local_change IS NOT NULL and sync_status IS NULL");
        Stmt statement = builder.build();
        try
        {
            if (statement.step())
            {
                int localChanges = statement.column_int(0);
                final int limit = 5000;
                boolean exceedsLimit = statement.column_int(0) > limit;
                if (exceedsLimit)
                    Log.d(TAG, "Upload limit reached for table " + table + " (has " + localChanges + " items)");

                statement.close();

                return exceedsLimit;
            }
            statement.close();
        }
        catch (jsqlite.Exception e)
        {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public static String getRunningSync()
    {
        return SyncIntentService.getLastFailureMessage();
    }

    public static void cancelRunningSync()
    {
        SyncIntentService.clearLastFailureMessage();
    }

    /**
     * Returns the entry for the id and then empties the whole cache, so a later pop for any id
     * returns null until a new push arrives. A null id just clears the cache.
     */
    static SyncCredentials popDownload(String downloadId)
    {
        synchronized (downloadCache)
        {
            SyncCredentials credentials = downloadId != null ? downloadCache.get(downloadId) : null;
            // clear entire cache, only the requested entry is returned
            downloadCache.evictAll();
            return credentials;
        }
    }

    static SyncKeyValue popUpload(String uploadId)
    {
        synchronized (uploadCache)
        {
            SyncKeyValue keyValue = uploadId != null ? uploadCache.get(uploadId) : null;
            // clear entire cache, only the requested entry is returned
            uploadCache.evictAll();
            return keyValue;
        }
    }

    /**
     * Enqueues registration only when all three conditions hold: the token is not yet marked sent,
     * an auth token is stored, and a global registration token exists. Returns whether it
     * enqueued.
     */
    private static boolean tryRegisterSyncNotifications(Context context)
    {
        // notification token already sent
        if (CorePreferences.isNotificationTokenSent(context))
            return false;

        if (CorePreferences.getAuthToken(context) == null)
            return false;

        // do we have global registration token
        if (GlobalPreferences.getGcmRegistrationToken(context) == null)
            return false;

        // enqueue
        SyncNotificationsRegistrationIntentService.enqueue(context);

        return true;
    }

}
