package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.e_2;
import com.firebase.jobdispatcher.g;
import com.firebase.jobdispatcher.p;
import com.firebase.jobdispatcher.q;

public class NetworkJobService extends q {
    @Override
    public boolean a(p job) {
        Intent connectionRestoredBroadcast = new Intent("broadcast_network_connection_restored");
        LocalBroadcastManager.getInstance(this).sendBroadcast(connectionRestoredBroadcast);
        return false;
    }

    @Override
    public boolean b(p job) {
        return false;
    }

    /**
     * Every call builds the job with the same tag, "wait_for_network_job".
     */
    public static void scheduleNetworkJob(Context context) {
        e_2 dispatcher = new e_2(new g(context));
        // job that runs this service once a network connection is available
        dispatcher.b(dispatcher.a()
                .a(NetworkJobService.class)
                .a("wait_for_network_job")
                .a(1)
                .a(new int[] {2})
                .j());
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
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork.isConnected();
    }
}
