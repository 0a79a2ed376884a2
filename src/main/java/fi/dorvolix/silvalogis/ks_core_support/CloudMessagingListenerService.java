/*
 * Forwards each incoming push message to the sync layer by passing this service as context, the
 * message sender as the notification type and the data payload map to
 * SyncManager.onPushNotificationReceived.
 */
package fi.dorvolix.silvalogis.ks_core_support;

import com.melletor.karttaselaincore.sync.SyncManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CloudMessagingListenerService extends FirebaseMessagingService {

    private static final String TAG = "CloudMessagingListenerService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String notificationType = message.getFrom();
        java.util.Map<String, String> contentString = message.getData();

        SyncManager.onPushNotificationReceived(this, notificationType, contentString);
    }
}
