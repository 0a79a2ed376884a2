/*
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver: runs jobs through the platform
 * instead of Google Play services. A job waits for its trigger's window start on the main
 * thread's queue; then, if it needs a network and none is connected, it waits for a
 * connectivity broadcast; then its JobService is started with an intent whose action is the
 * job's tag and whose extras are the job's extras. Jobs are kept only while the process lives.
 * Scheduling a tag again replaces the pending job of that tag.
 */
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** Jobs waiting for a network, by tag. */
    private static final Map<String, BroadcastReceiver> waitingForNetwork = new HashMap<String, BroadcastReceiver>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(final Job job) {
        cancel(job.tag);
        final Intent intent = new Intent(context, job.service).setAction(job.tag);
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        // The interned tag is the token that cancel removes the pending start by.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (!job.needsNetwork() || isNetworkConnected()) {
                    context.startService(intent);
                } else {
                    waitForNetwork(job.tag, intent);
                }
            }
        }, job.tag.intern(), SystemClock.uptimeMillis() + job.trigger.windowStart * 1000L);
    }

    void cancel(String tag) {
        handler.removeCallbacksAndMessages(tag.intern());
        BroadcastReceiver receiver;
        synchronized (waitingForNetwork) {
            receiver = waitingForNetwork.remove(tag);
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private void waitForNetwork(final String tag, final Intent intent) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent broadcast) {
                if (!isNetworkConnected()) {
                    return;
                }
                synchronized (waitingForNetwork) {
                    if (waitingForNetwork.get(tag) != this) {
                        return;
                    }
                    waitingForNetwork.remove(tag);
                }
                context.unregisterReceiver(this);
                context.startService(intent);
            }
        };
        synchronized (waitingForNetwork) {
            waitingForNetwork.put(tag, receiver);
        }
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
