/*
 * Walks two folder trees and sends each file found to the backend. Files under the upload-read
 * folder were stored by HarvestDataParserIntentService; each gets an upload URL from
 * PrdDownloadRequest and is sent with HarvesterFileUploadRequest. On success the file is deleted
 * and a notification is shown. Files under the upload-failed folder are retried with "/true" added
 * to their path, without logs or notifications. A file that fails stays in place for the next run,
 * and empty folders are removed after each pass.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.notification.NotificationHelper;
import com.melletor.karttaselaincore.utils.FileUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.util.List;

public class PendingHarvesterUploader {

    final static private String TAG = "d";

    // Uploads parsed harvester files, then retries the files in the failed-upload folder
    public static void uploadPendingFiles(Context context){
        File uploadRoot = FileUtils.getUploadReadDir(context);
        if(uploadRoot.exists() && uploadRoot.isDirectory()) {
            List<File> uploadFiles = FileUtils.listFilesRecursive(uploadRoot);
            for (File file : uploadFiles) {
                // Gives the path relative to the root, for example /harvester/1234/5/7/1000/a.prd;
                // the leading slash is removed next.
                String path = file.getPath().substring(uploadRoot.getPath().length());

                if(path.startsWith("/"))
                    path = path.replaceFirst("/", "");

                String[] segments = path.split("/");
                String filename = file.getName();

                // Six segments match the stored layout
                // harvester/worksite/part/resource/start/file, and anything else is skipped. A
                // name shorter than five characters, such as "a.pr", is skipped as well.
                if(segments.length == 6 && filename != null && filename.length() >= 5) {
                    // The relative path also serves as the backend file id when requesting the
                    // upload URL.
                    PrdDownloadRequest request = new PrdDownloadRequest(context, path);

                    Log.d(TAG, "Uploading harvester file.");

                    RequestResult result = request.execute(context);
                    if (result == RequestResult.Success) {

                        HarvesterFileUploadRequest uploadRequest = new HarvesterFileUploadRequest(context, file, request.getResponse().uploadUrl, path);
                        RequestResult uploadResult = uploadRequest.execute(context);

                        // The separate "_upload" key keeps upload notifications apart from the
                        // "_parse" notifications for the same file name.
                        String hashName = filename + "_upload";
                        int hashCode = hashName.hashCode();

                        if (uploadResult == RequestResult.Success) {

                            // Only a successful upload removes the file; otherwise it is tried
                            // again on the next run.
                            file.delete();
                            Log.d(TAG, "Harvester file uploaded");

                            NotificationHelper.showNotification(context, "Korjuutiedosto lähetetty: " + filename, hashCode);

                            String extension = StorageFolders.getFileExtension(file.getName());
                            // Only prd and hpr uploads send the measurement-sent broadcast; pri
                            // and ktr uploads do not.
                            if(extension.toLowerCase().equals("prd") || extension.toLowerCase().equals("hpr")) {
                                Intent intent = new Intent("broadcast_measurement_file_sent");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        } else {
                            Log.d(TAG, "Harvester file upload failed.");
                            NotificationHelper.showNotification(context, "Korjuutiedoston lähetys epäonnistui: " + filename, hashCode);
                        }
                    } else {
                        Log.d(TAG, "Harvester file upload failed: " + result.getMessage(context));
                    }
                }
            }
            // Removes the worksite, resource and start-time folders left empty by the deletions
            // above.
            FileUtils.deleteEmptyDirectories(uploadRoot);
        }

        File dumpRoot = FileUtils.getUploadFailedDir(context);
        if(dumpRoot.exists() && dumpRoot.isDirectory()) {
            List<File> uploadFiles = FileUtils.listFilesRecursive(dumpRoot);
            for (File file : uploadFiles) {
                // Here the leading slash is kept, so /1234/5/7/dummydate/a.prd counts five
                // slashes.
                String path = file.getPath().substring(dumpRoot.getPath().length());

                int slashCount = path.length() - path.replace("/", "").length();

                // For the example above, the id sent to the backend becomes
                // /1234/5/7/dummydate/a.prd/true.
                String targetPath = path + "/true";
                String filename = file.getName();

                if(slashCount == 5 && filename != null && filename.length() >= 5) {
                    PrdDownloadRequest downloadRequest = new PrdDownloadRequest(context, targetPath);
                    RequestResult downloadResult = downloadRequest.execute(context);
                    if (downloadResult == RequestResult.Success) {

                        HarvesterFileUploadRequest uploadRequest = new HarvesterFileUploadRequest(context, file, downloadRequest.getResponse().uploadUrl, targetPath);
                        RequestResult uploadResult = uploadRequest.execute(context);

                        // Success deletes the file; a failure leaves it, without a notification,
                        // for the next pass.
                        if (uploadResult == RequestResult.Success) {
                            file.delete();
                        }
                    }
                }
            }

            FileUtils.deleteEmptyDirectories(dumpRoot);
        }
    }

}
