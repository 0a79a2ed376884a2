/*
 * JobIntentService that runs PendingHarvesterUploader when enqueued, for example by
 * storeParsedFile after a file is stored. The work is skipped when there is no network or the
 * first sync is unfinished; the files then stay in their folders until a later enqueue.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.NetworkJobService;

public class HarvesterFileUploaderIntentService extends JobIntentService
{
    private static final String TAG = HarvesterFileUploaderIntentService.class.getSimpleName();
    static final int JOB_ID = TAG.hashCode();

    public static void startUpload(Context context){
        Intent intent = new Intent(context, HarvesterFileUploaderIntentService.class);
        enqueueWork(context, HarvesterFileUploaderIntentService.class, JOB_ID, intent);
    }

    public HarvesterFileUploaderIntentService() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if(NetworkJobService.isNetworkConnected(this) && CorePreferences.isInitialSyncDone(this)) {
            PendingHarvesterUploader.uploadPendingFiles(this);
        }
    }

}
