/*
 * Runs serialized BackendRequest objects one after another on a JobIntentService background
 * thread. Each outcome goes out as a local broadcast that carries the tag, the executed request
 * with its parsed fields, and the RequestResult. The static currentTag holds the tag of the
 * request being handled, or last handled, until the service is destroyed.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class KarttaselainBackendRequestIntentService extends JobIntentService {

    /**
     * A fixed id taken from a constant string, so all enqueued requests share one job.
     */
    static final int jobId = "BackendRequestIntentService".hashCode();

    private static String currentTag;

    /**
     * tag must not be null. Returns false once the service has been destroyed, because currentTag
     * is then null.
     */
    public static boolean isCurrentTag(String tag) {
        return tag.equals(currentTag);
    }

    public static void enqueueRequest(Context context, String tag, BackendRequest request) {
        Intent intent = new Intent(context, KarttaselainBackendRequestIntentService.class);
        intent.putExtra("extra_tag", tag);
        intent.putExtra("extra_request", request);

        enqueueWork(context, KarttaselainBackendRequestIntentService.class, jobId, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // currentTag is set before execute so that isCurrentTag already reports the running
        // request.
        String tag = currentTag = intent.getStringExtra("extra_tag");
        BackendRequest request = (BackendRequest)intent.getSerializableExtra("extra_request");

        RequestResult result = request.execute(this);

        Intent broadcastIntent = new Intent("karttaselain_backend_request_complete");
        broadcastIntent.putExtra("extra_tag", tag);
        // Receivers read the parsed payload from the request in this extra, since execute stores
        // it on this instance.
        broadcastIntent.putExtra("extra_request", request);
        broadcastIntent.putExtra("extra_result", result);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        currentTag = null;
    }
}
