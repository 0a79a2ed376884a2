/*
 * Stand-in for firebase-jobdispatcher's JobService: a plain Android service. Each start
 * (made by GooglePlayDriver) runs onStartJob on the main thread with the job's parameters; when
 * it answers false the job is done and this start is stopped. The stand-in never interrupts a
 * job, so onStopJob is not called.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !onStartJob(new JobParameters(intent.getExtras()))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
