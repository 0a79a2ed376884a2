/*
 * Schedules and runs a one-shot retry of a failed sync with FirebaseJobDispatcher. scheduleRetry
 * keeps at most one pending job for each sync kind, and onStartJob passes the kind back to
 * SyncIntentService.requestSync.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;

public class SyncRetryJobService extends JobService {
    private static final String logTag = "SyncRetryJobService";

    /**
     * Separate tags for settings-only and full retries let a new retry replace an earlier one of
     * the same kind only. The execution window fixes the start at the given seconds, but only once
     * any network is available.
     */
    public static void scheduleRetry(Context context, int seconds, boolean settingsOnly) {
        Log.d(logTag, "Retrying failed sync in: " + seconds + "s");

        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_sync_retry_job_settings_sync", settingsOnly);

        FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        firebaseJobDispatcher.cancel(settingsOnly ? "setting_sync_retry_job" : "full_sync_retry_job");

        firebaseJobDispatcher.mustSchedule(firebaseJobDispatcher.newJobBuilder()
                .setService(SyncRetryJobService.class)
                .setTag(settingsOnly ? "setting_sync_retry_job" : "full_sync_retry_job")
                .setExtras(bundle)
                .setLifetime(1)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(seconds, seconds))
                .setConstraints(new int[]{Constraint.ON_ANY_NETWORK})
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Bundle bundle = jobParameters.getExtras();
        // A settings-only flag of false gives a full sync.
        boolean settingsOnly = bundle.getBoolean("extra_sync_retry_job_settings_sync");
        Log.d(logTag, "Retrying sync.");
        SyncIntentService.requestSync(getApplicationContext(), settingsOnly);
        // Returns false because requestSync only starts the service, so the job has no work left
        // running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returns false, so a stopped job is not rescheduled.
        return false;
    }
}
