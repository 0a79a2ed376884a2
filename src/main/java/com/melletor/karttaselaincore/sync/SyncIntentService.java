/*
 * Runs one sync session on the IntentService worker thread. Each loop round waits for the result
 * of an earlier upload, marks the uploaded rows, uploads local changes through SyncDataManager,
 * and then waits for and downloads server data. Rounds repeat until a download step ends the
 * session, a step fails, or a cancel is seen. Static flags, guarded by locking on LOG_TAG, let
 * requestSync start the service when it is idle and otherwise queue one request, which
 * onHandleIntent replays when it finishes. Pending upload and download IDs live in CorePreferences
 * between steps and are cleared as each is used. Failures post a problem notification, send a
 * local broadcast and schedule a retry through SyncRetryJobService.
 */
package com.melletor.karttaselaincore.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.SyncDownloadRequest;
import com.melletor.karttaselaincore.backend.SyncUploadRequest;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jsqlite.Stmt;

public class SyncIntentService extends IntentService implements SyncTypes {

    /**
     * True from startSyncService until the end of onHandleIntent. requestSync reads it under the
     * LOG_TAG lock to choose between starting the service and queuing the request.
     */
    private static boolean syncRunning = false;
    /**
     * Set when a request arrives during a run. onHandleIntent consumes it once at its end, so
     * several queued requests collapse into one replay.
     */
    private static boolean syncPending = false;
    /**
     * Queued requests are combined with OR, so if a full request and a settings-only request are
     * both queued, a single settings-only sync is replayed.
     */
    private static boolean settingsOnlyPending = false;
    /**
     * Reset at the start of each run. The run checks it between steps, on every wait tick, and in
     * the download progress callback.
     */
    private static boolean cancelRequested = false;
    /**
     * Localized text of the latest failure, for callers to show. It is cleared when a new run
     * starts.
     */
    private static String lastFailureMessage = null;

    private final static String LOG_TAG = "SyncIntentService";
    private static final int NOTIFICATION_ID_PROBLEM_NOTIFICATION = 61;
    /**
     * Id of the foreground progress notification. The problem notification uses a different id, so
     * stopForeground(true) leaves it visible.
     */
    private static final int NOTIFICATION_ID_PROGRESS_NOTIFICATION = 60;

    /**
     * Reused for progress updates within one service instance. showProgressNotification rebuilds
     * it when it is null or when high priority is requested.
     */
    private NotificationCompat.Builder notificationBuilder;

    public SyncIntentService() {
        super("SyncIntentService");
    }

    /**
     * Skips the request when there is no auth token. A full sync also needs full sync enabled,
     * while a settings-only request skips that check. Otherwise the service is started, or the
     * request is queued if a run is active.
     */
    public static void requestSync(Context context, boolean settingsOnly) {
        if (!CorePreferences.hasAuthToken(context)) {
            Log.d(LOG_TAG, "Not logged in. Skipping.");
            return;
        }
        if (!settingsOnly && !CorePreferences.isFullSyncEnabled(context)) {
            Log.d(LOG_TAG, "Full sync not enabled. Skipping.");
            return;
        }
        // The check of syncRunning and the start or queue decision must be atomic, or two callers
        // could both start a run. startSyncService takes the same lock again, which is reentrant.
        synchronized (LOG_TAG) {
            if (!syncRunning) {
                Log.d(LOG_TAG, "Start sync requested. Settings only: " + settingsOnly);
                startSyncService(context, settingsOnly, false);
            } else {
                Log.d(LOG_TAG, "Pending sync. Settings only: " + settingsOnly);
                syncPending = true;
                settingsOnlyPending = settingsOnlyPending || settingsOnly;
            }
        }
    }

    /**
     * Marks the run as active before the intent is delivered, so requests that arrive in between
     * are queued. On O and later the service must enter the foreground, which the first
     * showProgressNotification call in onHandleIntent does.
     */
    private static void startSyncService(Context context, boolean settingsOnly, boolean restore) {
        synchronized (LOG_TAG) {
            syncRunning = true;
        }
        Intent serviceIntent = new Intent(context, SyncIntentService.class);
        serviceIntent.putExtra("extra_download_settings_only", settingsOnly);
        serviceIntent.putExtra("extra_sync_restore", restore);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(serviceIntent);
        } else {
            context.startForegroundService(serviceIntent);
        }
    }

    /**
     * Skips the login, full-sync and running checks and starts with restore set. IntentService
     * handles intents one at a time, so this run follows any current run.
     */
    public static void requestSyncRestore(Context context) {
        Log.d(LOG_TAG, "Starting sync restore.");
        startSyncService(context, false, true);
    }

    /**
     * Only sets the flag. Waiting loops notice it within about a second, and a download in
     * progress stops when the progress listener returns true.
     */
    public static void cancelSync() {
        synchronized (LOG_TAG) {
            cancelRequested = true;
        }
    }

    private boolean isCancelRequested() {
        boolean cancelRequested = false;
        synchronized (LOG_TAG) {
            cancelRequested = SyncIntentService.cancelRequested;
        }
        return cancelRequested;
    }

    /**
     * Each pass of the while loop is one upload and download round. The run stays in the loop only
     * after an upload or a successful download with info, and every other path breaks out.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (LOG_TAG) {
            cancelRequested = false;
            lastFailureMessage = null;
        }
        Log.d(LOG_TAG, "Starting sync.");

        Context context = getApplicationContext();
        // Removes a problem notification left by an earlier failed run.
        cancelNotification(context);

        Bundle extras = intent.getExtras();
        boolean settingsOnly = extras.getBoolean("extra_download_settings_only", false);

        if (settingsOnly) {
            // Enters the foreground before any network work, as a startForegroundService start
            // requires.
            showProgressNotification(context, "Haetaan asetuksia palvelimelta...", false);
        } else {
            showProgressNotification(context, "Haetaan tietoja...", false);
        }

        // The action is chosen once per run and sent after each successful download.
        Intent broadcastIntent = new Intent(settingsOnly ? "broadcast_settings_sync_succeeded" : "broadcast_sync_succeeded");

        while (!isCancelRequested()) {
            // Null when no upload ID is pending or the wait ran out. In that case the round goes
            // straight on to uploading.
            SyncKeyValue uploadInfo = awaitUploadInfo(context);

            if (isCancelRequested()) {
                break;
            }

            if (uploadInfo != null) {
                Log.d(LOG_TAG, "Processing upload info: " + uploadInfo.key + " : " + uploadInfo.value);

                // The key holds a RequestResult constant name. Any value except Success ends the
                // run with the generic failure, which skips routeSyncFailure and its relaunch path
                // and always retries as a full sync.
                RequestResult status = RequestResult.valueOf(RequestResult.class, uploadInfo.key);
                if (status != RequestResult.Success) {
                    handleSyncFailure(context, SyncResult.FAILURE, false);
                    break;
                }

                try {
                    // Moves the rows listed in the upload file from upload to download status
                    // before the next upload.
                    updateSyncStatuses(context);
                } catch (IOException e) {
                    e.printStackTrace();
                    SyncResult result = new SyncResult(RequestResult.Failed, Log.getStackTraceString(e));
                    handleSyncFailure(context, result, false);
                    break;
                }
            }

            // A restore run uses a high-priority notification while sending.
            boolean syncRestore = extras.getBoolean("extra_sync_restore", false);
            if (syncRestore) {
                showProgressNotification(context, "Palautetaan tietoja palvelimelle...", true);
            } else {
                showProgressNotification(context, "Lähetetään tietoja palvelimelle...", false);
            }

            SyncDataManager syncDataManager = new SyncDataManager();
            SyncResult result = syncDataManager.performSync(context, syncRestore);

            if (isCancelRequested()) {
                break;
            }

            // Clearing the pending upload ID keeps the next run from waiting on an upload that
            // failed.
            if (result.isFailed()) {
                Log.d(LOG_TAG, "Sync upload failed : " + result.toString());
                CorePreferences.setPendingSyncUploadId(context, null);
                routeSyncFailure(context, result, settingsOnly);
                break;
            }

            // A fresh upload was sent, so the round restarts and awaitUploadInfo waits for the
            // server to process it. The download ID is cleared so the next round does not wait on
            // an older download.
            if (syncDataManager.isUploaded()) {
                if (syncRestore)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_restore_completed"));
                CorePreferences.setSyncDownloadId(context, null);
                Log.d(LOG_TAG, "Restarting sync to wait for upload processed response.");
                continue;
            }

            SyncCredentials downloadInfo = awaitDownloadInfo(context);

            if (isCancelRequested()) {
                break;
            }

            if (downloadInfo != null) {
                Log.d(LOG_TAG, "Processing download info: " + downloadInfo.password + " : " + downloadInfo.username);

                // password holds sync_download_type when it comes from the server query. The value
                // "db" switches the notification to high priority.
                final boolean dbDownload = downloadInfo.password.equals("db");
                showProgressNotification(context, "Ladataan tietoja palvelimelta. Odota hetki...", dbDownload);

                SyncDownloader syncDownloader = new SyncDownloader();
                // The listener turns bytes into a percent. For example, done 512 of total 2048
                // gives 0.25 × 100 = 25. Returning true when a cancel is requested stops the
                // download.
                result = syncDownloader.downloadSyncData(context, downloadInfo.password, downloadInfo.username, downloadInfo.token, 6, new SyncDownloader.ProgressListener() {
                    @Override
                    public boolean onProgress(long done, long total) {
                        int progressPercent = (int) ((float) done / total * 100.0F);
                        showProgressNotification(context, String.format(context.getString(R.string.status_initial_sync_progress), progressPercent), false);
                        return isCancelRequested();
                    }
                });
                // The download ID is used once, whether the download succeeded or not.
                CorePreferences.setSyncDownloadId(context, null);

                // A null result ends the run quietly, with no failure notification or retry.
                if (result == null || isCancelRequested()) {
                    break;
                }
                // On success the loop runs another round with no break. That round uploads any
                // pending changes and asks for a new download, so "db" downloads and new local
                // changes are picked up there.
                if (result.equals(RequestResult.Success)) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    if (downloadInfo.password != null && downloadInfo.password.equals("db")) {
                        Log.d(LOG_TAG, "Requesting sync to update downloaded DB.");
                        showProgressNotification(context, context.getString(R.string.status_initial_sync_finishing), true);
                    } else {
                        if (!SyncManager.hasNoPendingChanges(context)) {
                            Log.d(LOG_TAG, "New data needing sync. Restart sync.");
                        } else {
                            CorePreferences.setLastSuccessfulSyncTime(context, System.currentTimeMillis());
                            Log.d(LOG_TAG, "Everything is in sync.");
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Sync download failed : " + result.toString());
                    routeSyncFailure(context, result, settingsOnly);
                    break;
                }
            } else {
                // With no download info, SyncDownloader2 asks for a new download. If it stores a
                // new download ID, the loop continues to wait for it. Success without an ID means
                // nothing to download. A null result, a failure or a cancel all end the run.
                CorePreferences.setSyncDownloadId(context, null);
                SyncDownloader2 syncDownloadStarter = new SyncDownloader2();
                result = syncDownloadStarter.performDownload(context, settingsOnly);
                if (!isCancelRequested()) {
                    if (result == null) {
                        Log.d(LOG_TAG, "Sync download was cancelled.");
                    } else if (result.equals(RequestResult.Success)) {
                        if (CorePreferences.getSyncDownloadId(context) != null) {
                            Log.d(LOG_TAG, "Restarting sync to wait for download to be ready to be processed.");
                            continue;
                        } else {
                            CorePreferences.setLastSuccessfulSyncTime(context, System.currentTimeMillis());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                            Log.d(LOG_TAG, "No data to download.");
                        }
                    } else {
                        Log.d(LOG_TAG, "Failed to get download ID : " + result.toString());
                        routeSyncFailure(context, result, settingsOnly);
                    }
                }
                break;
            }
        }

        if (isCancelRequested()) {
            Log.d(LOG_TAG, "Sync cancelled.");
        } else {
            Log.d(LOG_TAG, "Sync finished.");
        }
        // Clears the running flag and replays a queued request in one locked step. requestSync
        // checks login and full-sync settings again and, since no run is active now, starts a new
        // service intent.
        synchronized (LOG_TAG) {
            syncRunning = false;
            if (syncPending) {
                Log.d(LOG_TAG, "Sync is pending. Starting it now.");
                syncPending = false;
                boolean pendingSettingsOnly = settingsOnlyPending;
                settingsOnlyPending = false;
                requestSync(context, pendingSettingsOnly);
            }
        }

        // Removes the progress notification. The problem notification has its own id and stays.
        stopForeground(true);
    }

    // Polls once a second for the upload result and asks the server directly every 15 seconds.
    private SyncKeyValue awaitUploadInfo(Context context) {
        SyncKeyValue uploadInfo = null;
        int attemptCount = 0;
        // 600 one-second ticks cap the wait at about ten minutes. The server is asked at ticks 15,
        // 30 and so on. For example, at tick 7 the log reads 15 − 7 % 15 = 8 seconds.
        int maxAttemptCount = 600;
        // One pop happens before the loop, so an already available result, or no pending ID, skips
        // the wait.
        SyncKeyValue value = SyncManager.popUpload(CorePreferences.getPendingSyncUploadId(context));
        uploadInfo = value;
        while (CorePreferences.getPendingSyncUploadId(context) != null && uploadInfo == null && attemptCount < maxAttemptCount && !cancelRequested) {
            try {
                showProgressNotification(context, "Valmistellaan tietojen lähetystä. Odotetaan vielä " + (maxAttemptCount - attemptCount) + "s.", false);
                value = SyncManager.popUpload(CorePreferences.getPendingSyncUploadId(context));
                uploadInfo = value;
                if (attemptCount != 0 && attemptCount % 15 == 0 && value == null) {
                    Log.d(LOG_TAG, "Retrieving upload info.");
                    SyncUploadRequest request = new SyncUploadRequest(CorePreferences.getPendingSyncUploadId(context));
                    RequestResult result = request.execute(context);
                    if (result == RequestResult.Success) {
                        // Builds the same key and value shape that popUpload returns: key is the
                        // result name and value is the upload ID.
                        uploadInfo = new SyncKeyValue();
                        uploadInfo.value = request.getResponse().sync_upload_id;
                        uploadInfo.key = request.getResponse().result;
                        break;
                    } else {
                        Log.d(LOG_TAG, "Could not retrieve upload info: " + result.name());
                    }
                } else {
                    Log.d(LOG_TAG, "Upload pending. Retrieve upload info in " + (15 - (attemptCount % 15)) + " seconds.");
                }
                Thread.sleep(1000);
                attemptCount++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The ID is cleared on every exit, including a timeout that returns null. The next round
        // therefore uploads instead of waiting again.
        CorePreferences.setPendingSyncUploadId(context, null);
        return uploadInfo;
    }

    // Polls once a second for the download info and asks the server directly every 15 seconds.
    private SyncCredentials awaitDownloadInfo(Context context) {
        SyncCredentials downloadInfo = null;
        int attemptCount = 0;
        // 120 ticks give about two minutes. Unlike the upload wait, this method does not clear the
        // ID; onHandleIntent clears it after use.
        int maxAttemptCount = 120;

        SyncCredentials value = SyncManager.popDownload(CorePreferences.getSyncDownloadId(context));
        downloadInfo = value;
        while (CorePreferences.getSyncDownloadId(context) != null && downloadInfo == null && attemptCount < maxAttemptCount && !cancelRequested) {
            try {
                showProgressNotification(context, "Valmistellaan tietojen latausta. Odotetaan vielä " + (maxAttemptCount - attemptCount) + "s.", false);
                value = SyncManager.popDownload(CorePreferences.getSyncDownloadId(context));
                downloadInfo = value;
                if (attemptCount != 0 && attemptCount % 15 == 0 && value == null) {
                    SyncDownloadRequest request = new SyncDownloadRequest(CorePreferences.getSyncDownloadId(context));
                    RequestResult result = request.execute(context);
                    if (result == RequestResult.Success) {
                        // Maps the response fields onto the credential fields: the ID to username,
                        // the type to password and the URL to token.
                        downloadInfo = new SyncCredentials();
                        downloadInfo.username = request.getResponse().sync_download_id;
                        downloadInfo.password = request.getResponse().sync_download_type;
                        downloadInfo.token = request.getResponse().sync_download_url;
                        return downloadInfo;
                    } else {
                        Log.d(LOG_TAG, "Could not retrieve download info: " + result.name());
                    }
                } else {
                    Log.d(LOG_TAG, "Download pending. Retrieve download info in " + (15 - (attemptCount % 15)) + " seconds.");
                }
                Thread.sleep(1000);
                attemptCount++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return downloadInfo;
    }

    /**
     * TokenRefreshFailed clears the refresh token and relaunches the app, with no notification,
     * broadcast or retry. Every other failure goes through handleSyncFailure.
     */
    private void routeSyncFailure(Context context, SyncResult syncResult, boolean settingsOnly) {
        if (syncResult.equals(RequestResult.TokenRefreshFailed)) {
            relaunchApp();
        } else {
            handleSyncFailure(context, syncResult, settingsOnly);
        }
    }

    /**
     * Records the message, notifies only when it is non-empty, and always broadcasts and schedules
     * a retry. Extras mark an outdated-app failure and a settings-only run.
     */
    public void handleSyncFailure(Context context, SyncResult syncResult, boolean settingsOnly) {
        Log.d(LOG_TAG, "handleSyncFailure: " + syncResult);
        String localizedStatus = syncResult.getLocalizedStatus(context);
        lastFailureMessage = localizedStatus;
        if (!TextUtils.isEmpty(localizedStatus)) {
            showProblemNotification(context, localizedStatus);
        }
        Intent broadcastIntent = new Intent("broadcast_sync_failed");
        if (syncResult.getStatus() == RequestResult.TooOldApplicationVersion) {
            broadcastIntent.putExtra("broadcast_sync_failed_extra_too_old_app_version", true);
        }
        if (settingsOnly) {
            broadcastIntent.putExtra("broadcast_sync_failed_extra_settings_sync", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        scheduleRetry(context, settingsOnly);
    }

    private void relaunchApp() {
        CorePreferences.setRefreshToken(getApplicationContext(), null);
        Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplicationContext().startActivity(launchIntent);
    }

    /**
     * Full-sync retries are skipped in offline mode, or when sync is Wi-Fi only and Wi-Fi is down.
     * Settings-only retries always go ahead. The delay is 60 s when a network is up and 0 when
     * none is, and the retry job waits for any network in both cases.
     */
    private void scheduleRetry(Context context, boolean settingsOnly) {
        if (!settingsOnly) {
            if (CorePreferences.isOfflineMode(context)) {
                Log.d(LOG_TAG, "Skipping retry of full sync: offline mode");
                return;
            }
            if (CorePreferences.isWifiOnlySync(context) && !NetworkJobService.isWifiConnected(context)) {
                Log.d(LOG_TAG, "Skipping retry off full sync: no Wi-Fi");
                return;
            }
        }
        int delaySeconds = 60;
        if (!NetworkJobService.isNetworkConnected(context)) {
            delaySeconds = 0;
        }
        SyncRetryJobService.scheduleRetry(getApplicationContext(), delaySeconds, settingsOnly);
    }

    /**
     * Reads an object that maps table names to arrays of objects. Only each object's "id" is used
     * and other fields are skipped. For example, {"t":[{"id":"5"}]} turns row 5 of table t from
     * upload to download status if it is still upload. If the file does not exist, nothing
     * happens.
     */
    private static void updateSyncStatuses(Context context) throws IOException {
        File uploadFile = StorageFolders.getSyncUploadFile(context);
        if (uploadFile.exists()) {
            FileInputStream inputStream = new FileInputStream(uploadFile);
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if (name.equals("id")) {
                            String id = jsonReader.nextString();
                            if (id != null) {
                                try {
                                    Stmt statement = SyncManager.getDatabase().prepare("UPDATE " + key + " SET sync_status = ? WHERE id = ? AND sync_status = ?");
                                    statement.bind(1, SyncDirection.download.name());
                                    statement.bind(2, id);
                                    statement.bind(3, SyncDirection.upload.name());
                                    statement.step();
                                    statement.close();
                                } catch (jsqlite.Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(LOG_TAG, "updated sync status to download " + key + " : " + id);
                            } else {
                                Log.e(LOG_TAG, "failed to update sync status: " + key);
                            }
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                }
                jsonReader.endArray();
            }
        }
    }

    /**
     * Null until a failure in this process, and null again after a new run starts or
     * clearLastFailureMessage is called.
     */
    public static String getLastFailureMessage() {
        return lastFailureMessage;
    }

    public static void clearLastFailureMessage() {
        lastFailureMessage = null;
    }

    /**
     * The builder is rebuilt on the first call and on every high-priority call, which uses the
     * high-priority channel. Later normal calls reuse it and reset it to the default channel and
     * priority. Each call passes the same id to startForeground, replacing the shown progress.
     */
    private void showProgressNotification(Context context, String message, boolean highPriority) {
        if (notificationBuilder == null || highPriority) {
            String channelId = highPriority ? "karttaselain_high_priority_notification_channel" : "karttaselain_notification_channel";
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(getString(R.string.app_name));
            notificationBuilder.setOngoing(true);
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(CorePreferences.getMainActivityPackageName(context));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent).setContentText(message);
        } else {
            notificationBuilder.setContentText(message);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setChannelId("karttaselain_notification_channel");
        }
        startForeground(NOTIFICATION_ID_PROGRESS_NOTIFICATION, notificationBuilder.build());
    }

    /**
     * Posted through NotificationManager rather than startForeground, so it outlives the service.
     * Tapping it opens the main activity with extra_retry_sync set.
     */
    private void showProblemNotification(Context context, String message) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "karttaselain_notification_channel")
                .setSmallIcon(R.drawable.ic_sync_problem)
                .setContentTitle(getString(R.string.app_name));
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(CorePreferences.getMainActivityPackageName(context));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("extra_retry_sync", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent).setContentText(message);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_PROBLEM_NOTIFICATION, notificationBuilder.build());
    }

    /**
     * Cancels only the problem notification. The progress notification is removed through
     * stopForeground.
     */
    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_PROBLEM_NOTIFICATION);
    }
}
