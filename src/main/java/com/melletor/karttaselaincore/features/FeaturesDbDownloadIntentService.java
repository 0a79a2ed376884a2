/*
 * Downloads the feature database on the IntentService worker thread, reporting through a static
 * DownloadState read by the UI and a local broadcast with action "features_db_download_status".
 * start makes fresh state unless a download is unfinished. The worker first requests the download
 * URL, then downloads with up to three attempts, storing progress and polling the cancel flag.
 * Every run ends by setting finished and broadcasting, and a non-success result also stores an
 * error message.
 */
package com.melletor.karttaselaincore.features;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.backend.FeatureDbDownloader;
import com.melletor.karttaselaincore.backend.FeatureDownloadRequest;
import com.melletor.karttaselaincore.backend.RequestResult;

public class FeaturesDbDownloadIntentService extends IntentService {
    private static final String TAG = "FeaturesDbDownloadIntentService";

    /**
     * Replaced only by start and kept after finishing, so the UI can still read the error and
     * progress.
     */
    private static DownloadState currentState;

    /**
     * Starts at 0, so the first progress callback always broadcasts.
     */
    private long lastProgressTime;

    public FeaturesDbDownloadIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns without starting while a download is unfinished; otherwise the state is replaced
     * before startService, so isRunning is true at once.
     */
    public static void start(Context context) {
        if (currentState != null && !currentState.finished) {
            Log.d(TAG, "Features DB download already running.");
            return;
        }
        currentState = new DownloadState();
        context.startService(new Intent(context, FeaturesDbDownloadIntentService.class));
    }

    /**
     * Only sets a flag; the downloader sees it through isCancelled.
     */
    public static void cancel(Context context) {
        if (currentState != null) {
            currentState.cancelRequested = true;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        downloadFeatureDb();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void downloadFeatureDb() {
        // Lets the UI switch to the in-progress state before any network work.
        broadcastStatus();

        Log.d(TAG, "Downloading feature DB...");
        FeatureDownloadRequest featureDownloadRequest = new FeatureDownloadRequest();
        RequestResult requestResult = featureDownloadRequest.execute(this);

        // If the URL request fails, the download is skipped and that failure becomes the result.
        if (requestResult.equals(RequestResult.Success)) {
            String downloadUrl = featureDownloadRequest.getDownloadUrl();
            int maxAttempts = 3;
            requestResult = new FeatureDbDownloader().downloadDatabase(this,
                    downloadUrl,
                    maxAttempts, new FeatureDbDownloader.DownloadProgressListener() {
                        @Override
                        public void onProgress(int progress, int max) {
                            currentState.progress = progress;
                            currentState.max = max;
                            // throttle status broadcasts
                            if (System.currentTimeMillis() - lastProgressTime > 300) {
                                broadcastStatus();
                                lastProgressTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public boolean isCancelled() {
                            return currentState.cancelRequested;
                        }
                    });
        }

        if (!requestResult.equals(RequestResult.Success)) {
            currentState.error = requestResult.getMessage(this);
        }
        // Written after error, so an observer that sees finished through these volatile fields
        // also sees the error.
        currentState.finished = true;

        broadcastStatus();
    }

    private void broadcastStatus() {
        Intent intent = new Intent();
        intent.setAction("features_db_download_status");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static boolean isRunning() {
        return currentState != null && !currentState.finished;
    }

    public static DownloadState getState() {
        return currentState;
    }

    /**
     * The fields are volatile because the worker thread writes them and the main thread reads
     * them.
     */
    public static class DownloadState {
        volatile boolean finished;
        volatile int progress;
        volatile int max;
        volatile String error;
        volatile boolean cancelRequested;
    }
}
