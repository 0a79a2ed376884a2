/*
 * Waits for connectivity through Firebase JobDispatcher and announces it with a local broadcast;
 * static helpers also query the current network state. scheduleNetworkJob queues a job under a
 * fixed tag that may only start on a network. When the dispatcher starts it, onStartJob sends
 * "broadcast_network_connection_restored" to receivers inside this process and reports the job
 * finished. The two connectivity helpers read ConnectivityManager directly and do not depend on
 * the job.
 */
package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class NetworkJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters job) {
        Intent connectionRestoredBroadcast = new Intent("broadcast_network_connection_restored");
        LocalBroadcastManager.getInstance(this).sendBroadcast(connectionRestoredBroadcast);
        // False tells the dispatcher that no work continues on another thread, so the job ends as
        // soon as the broadcast is sent.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // False asks the dispatcher not to retry the job if it is stopped early.
        return false;
    }

    public static void scheduleNetworkJob(Context context) {
        // mustSchedule throws instead of returning an error code if the dispatcher cannot schedule
        // the job.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // job that runs this service once a network connection is available
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(NetworkJobService.class)
                .setTag("wait_for_network_job")
                .setLifetime(1)
                .setConstraints(new int[] {Constraint.ON_ANY_NETWORK})
                .build());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is queried, so a device connected only over mobile data returns
        // false.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork != null && wifiNetwork.isConnected();
    }
}
