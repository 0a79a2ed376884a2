/*
 * Uploads the local sync data to the backend and records whether that succeeded. A normal sync
 * writes a fresh journal file. A fallback sync instead takes a leftover restore file, renames it
 * and sends it. The upload goes through SyncFileUploader, and the outcome is returned as a
 * SyncResult. The uploaded flag is kept for callers that check it after performSync.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class SyncDataManager implements SyncTypes {
    private static final String TAG = SyncDataManager.class.getSimpleName();

    /**
     * Set true after a successful upload and false when there was nothing to send; a failed upload
     * leaves the previous value unchanged.
     */
    private boolean uploaded;

    public boolean isUploaded() {
        return uploaded;
    }

    public SyncResult performSync(Context context, boolean isFallback) {
        try {
            File outputFile;

            // Fallback mode only sends a restore file that already exists, while normal mode
            // builds the journal, where a null return means no data.
            if (isFallback)
                outputFile = StorageFolders.getRestoreFile(context).exists() ? StorageFolders.getRestoreFile(context) : null;
            else
                outputFile = JournalWriter.writeJournal(context, StorageFolders.getSyncUploadFile(context));

            if (outputFile != null) {
                if (isFallback) {
                    // The restore file is moved to the restored path before the upload, so the
                    // same data is not picked up again as a restore file.
                    outputFile.renameTo(StorageFolders.getRestoredFile(context));
                    outputFile = StorageFolders.getRestoredFile(context);
                }

                SyncResult syncResult = uploadFile(context, outputFile);
                if (syncResult.isSuccess())
                    uploaded = true;

                return syncResult;
            } else {
                uploaded = false;
                Log.d(TAG, "No data to " + (isFallback ? "restore." : "upload."));
            }
        } catch (jsqlite.Exception | JSONException | IOException e) {
            e.printStackTrace();
            return SyncResult.FAILURE;
        }

        return SyncResult.SUCCESS;
    }

    private SyncResult uploadFile(Context context, File file) {
        SyncFileUploader syncTask = new SyncFileUploader(context, file);
        RequestResult syncResult = syncTask.execute(context);
        if (syncResult != RequestResult.Success) {
            Log.d(TAG, "Sync file upload failed: " + syncResult.name());
            // Any non-success result, including a token refresh after a 401, removes the prepared
            // file, so a later sync has to produce it again.
            file.delete();
        }

        return new SyncResult(syncResult, syncTask.lastError);
    }
}
