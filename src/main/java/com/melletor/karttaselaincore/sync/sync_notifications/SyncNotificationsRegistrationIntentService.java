/*
 * Queued job that sends the device's messaging token to the push registration URL stored in
 * preferences. It uses SyncNotificationsRegistrar for the request and saves whether the server
 * accepted it. That flag lets the app know if the token still has to be sent.
 */
package com.melletor.karttaselaincore.sync.sync_notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;

public class SyncNotificationsRegistrationIntentService extends JobIntentService {
    static final int JOB_ID = SyncNotificationsRegistrationIntentService.class.getSimpleName().hashCode();
    private static final String TAG = SyncNotificationsRegistrationIntentService.class.getSimpleName();

    public static void enqueue(Context context) {
        // Unlike the global topic service, this enqueues unconditionally. A missing token or URL
        // is only checked when the job runs.
        enqueueWork(context, SyncNotificationsRegistrationIntentService.class, JOB_ID, new Intent(context, SyncNotificationsRegistrationIntentService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String registrationUrl = CorePreferences.getPushNotificationRegistrationUrl(this);
        // Without a registration URL the job quits and leaves the sent flag unchanged.
        if (registrationUrl == null) {
            Log.w(TAG, "No registration URL available while registering for push notifications.");
            return;
        }

        try {
            // register the messaging token at the registration URL
            if (CorePreferences.hasAuthToken(this)) {
                RequestResult syncResult = new SyncNotificationsRegistrar(GlobalPreferences.getGcmRegistrationToken(this), registrationUrl).execute(this);

                if (syncResult == RequestResult.Success) {
                    Log.d(TAG, "Registered for sync notifications.");
                    CorePreferences.setNotificationTokenSent(this, true);
                } else {
                    Log.w(TAG, "Failed to registered for sync notifications: " + syncResult.name());
                    // Any non-success result, including InvalidTicket and NetworkError, clears the
                    // flag so the token counts as not yet sent.
                    CorePreferences.setNotificationTokenSent(this, false);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
