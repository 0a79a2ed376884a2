/*
 * Uploads map feedback rows whose status is "pending" to a remote endpoint, one HTTP GET per row,
 * and marks each accepted row "sent" in MapStore. onHandleIntent runs on the IntentService worker
 * thread and returns at once without a network connection. Otherwise it loads the pending rows and
 * calls sendFeedback for each, then posts a local broadcast and a notification with the sent
 * count, plus a separate failure broadcast if any row failed. sendFeedback builds an OkHttp client
 * whose interceptor retries the call with jittered delays taken from the static retryDelays table.
 * The static uploading flag is true while the row loop runs, and onDestroy clears it again.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapFeedback;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MapFeedbackUploadService extends IntentService {

    /**
     * Keys 1 to 4 match the retry numbers the interceptor sleeps before; any other key returns
     * null and jitterDelay would throw on unboxing.
     */
    private static Map<Integer, Integer> retryDelays = new HashMap<>();

    // base retry delays in seconds, keyed by retry count
    static {
        retryDelays.put(1, 5);
        retryDelays.put(2, 10);
        retryDelays.put(3, 15);
        retryDelays.put(4, 30);
    }

    /**
     * Public and static, so other code in the process can check whether a pass is in the middle of
     * uploading.
     */
    public static boolean uploading = false;
    public static boolean running = false;

    private NotificationCompat.Builder notificationBuilder;
    private int notifyId = 1;
    private int progressId;

    // random delay between half and the full base delay of the given retry
    private int jitterDelay(int retry) {
        Random r = new Random();
        // With base b the result is nextInt(b - b/2) + b/2, from b/2 up to b-1 seconds; retry 3
        // has b = 15, so 15/2 = 7 and the delay is 7 + nextInt(8), between 7 and 14.
        return r.nextInt(retryDelays.get(retry) - (retryDelays.get(retry) / 2)) + (retryDelays.get(retry) / 2);
    }

    public static void start(Context context) {
        // Each start queues an intent, and IntentService handles queued intents one at a time, so
        // a start during an upload runs another full pass afterwards.
        context.startService(new Intent(context, MapFeedbackUploadService.class));
    }

    public MapFeedbackUploadService() {
        super(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without a connection the rows are left untouched and nothing is broadcast, so they stay
        // pending for a later start.
        if (!NetworkJobService.isNetworkConnected(this)) {
            return;
        }

        int cnt = 0;
        boolean failed_once = false;

        // Only rows in the "pending" state are fetched, so rows already marked "sent" are never
        // uploaded again.
        ArrayList<MapFeedback> feedbacks = MapStore.getInstance(this).getMapFeedbacks(new String[]{"pending"}, null);

        if (feedbacks.size() > 0) {
            uploading = true;
            for (MapFeedback feedback : feedbacks) {
                // Each row is saved as "sent" right after its own upload succeeds, so a pass that
                // fails part way leaves the earlier rows marked and the failed ones still pending.
                if (sendFeedback(feedback)) {
                    // mark feedback as sent
                    feedback.status = "sent";
                    MapStore.getInstance(this).updateMapFeedback(feedback);
                    cnt++;
                } else {
                    failed_once = true;
                }
            }
            uploading = false;
        }


        if (cnt > 0) {
            broadcastUpdated();
            // The string resource is a format that takes the number of rows sent in this pass.
            showNotification(String.format(getString(R.string.notification_map_feedbacks_sent_successfully), cnt));
        }

        // sending of some feedbacks failed
        if (failed_once) {
            // Sent even when other rows succeeded, so listeners can get both broadcasts from a
            // single pass.
            broadcastUploadFailed();
        }

    }

    private boolean sendFeedback(MapFeedback feedback) {
        String requestUrl = null;
        try {
            // A new client is built for each row, so the interceptor added below applies only to
            // this row's call.
            OkHttpClient client = new OkHttpClient();
            // retries the request with a randomized delay until it succeeds
            client.interceptors().add(new Interceptor() {
                               @Override
                               public Response intercept(Interceptor.Chain chain) {
                                   Request request = chain.request();
                                   Response response = null;

                                   boolean responseOK = false;
                                   int tryCount = 0;
                                   // At most five attempts: tryCount 0 runs without delay and
                                   // tryCount 1 to 4 sleep jitterDelay seconds first. The loop
                                   // also stops on the first successful response or once the
                                   // thread's interrupt flag is seen; Thread.interrupted clears
                                   // that flag.
                                   while (!Thread.interrupted() && !responseOK && tryCount <= 4) {
                                       try {
                                           if (tryCount > 0) {
                                               try {
                                                   Thread.sleep(jitterDelay(tryCount) * 1000L);
                                               } catch (InterruptedException ex) {
                                                   ex.printStackTrace();
                                               }
                                           }
                                           // An earlier unsuccessful body is closed only after a
                                           // newer response arrives, so the last response stays
                                           // open for the caller; if every attempt throws,
                                           // response stays null and null is returned.
                                           Response previous = response;
                                           response = chain.proceed(request);
                                           if (previous != null) {
                                               previous.body().close();
                                           }
                                           responseOK = response.isSuccessful();
                                           tryCount++;
                                       } catch (Exception ex) {
                                           // A thrown attempt still counts toward the five-try
                                           // limit, just like an unsuccessful response.
                                           Log.d("OfflineDownloadService", "Offline map tile request failed - retry count " + tryCount);
                                           tryCount++;
                                       }
                                   }


                                   return response;
                               }
                           }
            );

            // Formats to at most six decimals with a '.' separator whatever the device locale;
            // 60.1234567 becomes "60.123457".
            DecimalFormat latLongFormat = new DecimalFormat("#.######");
            DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
            latLongFormat.setDecimalFormatSymbols(decimalSymbols);

            // An empty or null account token falls back to the free-use token.
            String tokenStr = CorePreferences.getAuthToken(this);
            if (TextUtils.isEmpty(tokenStr)) {
                tokenStr = CorePreferences.getFreeUseToken(this);
            }

            // All fields travel in the query string, encoded with URLEncoder.encode; an unset
            // contact phone, email or name is sent as an empty value.
            requestUrl = "https://www.feedback-service.example/api/PublishMMLMapFeedBackV2?" +
                    "token=" + tokenStr +
                    "&target=" + URLEncoder.encode(feedback.target) +
                    "&reason=" + URLEncoder.encode(feedback.reason) +
                    "&description=" + URLEncoder.encode(feedback.description) +
                    "&latitude=" + URLEncoder.encode(latLongFormat.format(feedback.latitude)) +
                    "&longitude=" + URLEncoder.encode(latLongFormat.format(feedback.longitude)) +
                    "&phonenumber=" + (CorePreferences.getMapFeedbackContactPhone(this) != null ? URLEncoder.encode(CorePreferences.getMapFeedbackContactPhone(this)) : "") +
                    "&email=" + (CorePreferences.getMapFeedbackContactEmail(this) != null ? URLEncoder.encode(CorePreferences.getMapFeedbackContactEmail(this)) : "") +
                    "&name=" + (CorePreferences.getMapFeedbackContactName(this) != null ? URLEncoder.encode(CorePreferences.getMapFeedbackContactName(this)) : "");

            Response response = client.newCall(new Request.Builder().url(requestUrl).build()).execute();
            // Failure is a null result, an HTTP error such as 400 or 500, or the exact text
            // "Error"; any other result counts as sent, and the caller marks the row sent.
            if (response == null)
                return false;
            if (!response.isSuccessful()) {
                Log.d("OfflineDownloadService", "Sending map feedback failed due to HTTP " + response.code());
                response.body().close();
                return false;
            } else {
                if ("Error".equals(response.body().string())) {
                    Log.d("OfflineDownloadService", "Sending map feedback failed due to error response");
                    return false;
                } else {
                    return true;
                }
            }

        } catch (IOException | NullPointerException ioe) {
            // If work has been interrupted from outside, it won't be an error
            if (!Thread.interrupted()) {
                Log.e("OfflineDownloadService", "Error sending map feedback: " + ioe);
            }
            // Any IO or null-pointer failure counts as not sent, so the caller leaves the row
            // pending.
            return false;
        }

    }

    @Override
    public void onDestroy() {
        // Clearing both flags here keeps them false once the service stops, even if it stops
        // during an upload.
        uploading = false;
        running = false;
        cancelNotification();
        super.onDestroy();
    }

    private void showNotification(String title) {

        // The builder is created once per service instance and later calls only replace its text;
        // tapping the notification opens OfflineActivity with FLAG_ACTIVITY_CLEAR_TOP.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification_icon_core)
                            .setContentTitle(getString(R.string.app_name));
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);

            Intent notificationIntent = new Intent(this, OfflineActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent =
                    PendingIntent.getActivity(this, 0,
                            notificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.setContentIntent(intent);
            notificationBuilder.setContentText(title);
        } else {
            notificationBuilder.setContentText(title);
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every call posts under the same id, so a newer message replaces the one already shown.
        notificationManager.notify(progressId, notificationBuilder.build());
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    private void broadcastUpdated() {
        // Local broadcasts reach only receivers in this app's process that are registered for this
        // exact action string.
        Intent intent = new Intent("map_feedbacks_updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUploadFailed() {
        Intent intent = new Intent("map_feedbacks_upload_failed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
