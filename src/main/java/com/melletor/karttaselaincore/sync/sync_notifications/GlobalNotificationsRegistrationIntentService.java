/*
 * Subscribes the device to a Firebase Cloud Messaging topic built from the app flavor and the
 * organization. The work runs as a queued JobIntentService job.
 */
package com.melletor.karttaselaincore.sync.sync_notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;

/**
 * Subscribes the device to the global notification topic of the app flavor and the current organization.
 */
public class GlobalNotificationsRegistrationIntentService extends JobIntentService {
    /**
     * The job id is the hash of the simple class name, so every enqueue for this service uses one
     * fixed id.
     */
    static final int JOB_ID = GlobalNotificationsRegistrationIntentService.class.getSimpleName().hashCode();
    private static final String TAG = GlobalNotificationsRegistrationIntentService.class.getSimpleName();

    public static void enqueue(Context context) {
        // Without a stored messaging registration token nothing is queued, so the subscription
        // waits until a token is known.
        if (GlobalPreferences.getGcmRegistrationToken(context) != null)
            enqueueWork(context, GlobalNotificationsRegistrationIntentService.class, JOB_ID, new Intent(context, GlobalNotificationsRegistrationIntentService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The topic combines the flavor postfix resource with the organization certification
        // number, so a change of organization needs a new subscription to reach its topic.
        String topicNotificationChannel = "/topics/silvalogis_global_" + getString(R.string.flavor_global_notifications_postfix) + "_" + CorePreferences.getOrganizationCertificationNumber(this);

        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topicNotificationChannel);
    }
}
