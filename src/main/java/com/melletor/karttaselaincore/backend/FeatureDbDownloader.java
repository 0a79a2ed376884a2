/*
 * Downloads a zipped feature database over HTTPS into a temporary file in the features folder.
 * Unless the listener reports cancellation, it then closes the open feature database, deletes the
 * old database files except those whose names start with "asset", and unzips the download in their
 * place. The listener gets progress after every chunk, and the temporary file is removed at the
 * end. A 404 is retried after a pause while retries remain. The work blocks on network, disk and
 * sleep, so it has to run off the main thread.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.database.features.FeatureDatabase;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FeatureDbDownloader {

    private static final String TAG = "d";

    /**
     * isCancelled is checked before writing each chunk and once more after the loop, which decides
     * whether the download gets installed.
     */
    public interface DownloadProgressListener {
        void onProgress(int downloaded, int totalSize);
        boolean isCancelled();
    }

    /**
     * retries counts extra attempts after a 404. For example, retries = 2 allows up to three
     * requests, with a 4-second pause before each retry. progressListener is called without a null
     * check once the response is 200.
     */
    public RequestResult downloadDatabase(Context context, String downloadUrl, int retries, DownloadProgressListener progressListener) {
        Log.d(TAG, "Downloading features DB");

        RequestResult result = RequestResult.Success;
        try {
            URL url = new URL(downloadUrl);
            // The cast requires downloadUrl to use https.
            HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(BackendRequest.timeoutMillis);
            connection.setReadTimeout(BackendRequest.timeoutMillis);
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                File tempFile = new File(StorageFolders.getFeaturesFolder(context), "download");
                // A leftover file from an earlier run is removed so the new download starts empty.
                if (tempFile.exists()) tempFile.delete();
                FileOutputStream outputStream = new FileOutputStream(tempFile);

                // getContentLength returns -1 when the server sends no length, and that -1 is
                // passed on to onProgress as totalSize.
                int totalSize = connection.getContentLength();
                byte[] buffer = new byte[4096];
                int progress = 0, bytesRead;
                try {
                    // The read happens before the cancel check, so after cancellation one more
                    // chunk may be read but is not written.
                    while (((bytesRead = inputStream.read(buffer)) != -1) && (!progressListener.isCancelled())) {
                        outputStream.write(buffer, 0, bytesRead);
                        progress += bytesRead;
                        progressListener.onProgress(progress, totalSize);
                    }

                    outputStream.close();
                    inputStream.close();

                    if (progressListener.isCancelled()) {
                        Log.d(TAG, "DB download cancelled.");
                    } else {
                        // Close the DB so it can be removed:
                        FeatureDatabase.getInstance(context).closeDatabase();

                        // Delete old DB files, keeping those whose names start with "asset":
                        File[] oldFiles = StorageFolders.listFeatureDbFiles(context);
                        for (File file : oldFiles) {
                            if (file.exists() && !file.getName().startsWith("asset")) {
                                file.delete();
                            }
                        }

                        // Unzip:
                        StorageFolders.unzip(tempFile, StorageFolders.getFeaturesFolder(context));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    try { outputStream.close(); } catch (IOException ignored) { }
                    try { inputStream.close(); } catch (IOException ignored) { }
                    // Any IOException while writing, deleting or unzipping is reported as
                    // DeviceOutOfDiskSpace.
                    result = RequestResult.DeviceOutOfDiskSpace;
                }

                // The temporary zip is removed whether the download succeeded, was cancelled or
                // failed.
                if (tempFile.exists()) tempFile.delete();

                if (result.equals(RequestResult.Success)) {
                    Log.d(TAG, "DB downloaded successfully.");
                }

                // A cancelled download also returns Success, because only an IOException changes
                // result.
                return result;
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND && retries > 0) {
                Thread.sleep(4 * 1000);

                Log.d(TAG, "Retrying. Times left " + retries);

                // Each retry calls this method again with one fewer retry. An attempt made with
                // retries 0 that gets another 404 falls through to Failed.
                return downloadDatabase(context, downloadUrl, retries - 1, progressListener);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached for any non-200 code other than a retried 404, and for I/O errors or an
        // interruption during the pause.
        return RequestResult.Failed;
    }
}
