/*
 * Creates the app's two notification channels, and shows and cancels notifications on the
 * high-priority one. On Android 8.0 (API 26) and later, createChannels must run before
 * showNotification, because a notification posted to a channel that does not exist is not
 * displayed. A caller-chosen id identifies each notification: showing again with the same id
 * replaces it, and cancelNotification removes it. Tapping a notification opens a dialog activity
 * that repeats its text with an OK button.
 */
package com.melletor.karttaselaincore.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;

public class NotificationHelper {

    /**
     * Does nothing below API 26. Creating a channel whose id already exists does not make a
     * duplicate; the system keeps the user's existing settings for it, such as importance.
     */
    public static void createChannels(Context context) {
        // Create channels (API 26+):
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.karttaselain_notification_channel_name);
            String channelDescription = context.getString(R.string.karttaselain_notification_channel_description);

            // The user-visible name of the channel.
            NotificationChannel channel = new NotificationChannel("karttaselain_notification_channel", channelName, NotificationManager.IMPORTANCE_LOW);
            // The user-visible description of the channel.
            channel.setDescription(channelDescription);
            // The low-importance channel turns lights and vibration off.
            channel.enableLights(false);
            channel.enableVibration(false);
            // Configure the notification channel.
            notificationManager.createNotificationChannel(channel);
            // TODO: How do I set channel icon?

            channel = new NotificationChannel("karttaselain_high_priority_notification_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            // The user-visible description of the channel.
            channel.setDescription(channelDescription);
            // Both channels share one name and description, so users see the same label for both.
            // This channel has high importance but is silent: no sound, no lights and no
            // vibration.
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            // Configure the notification channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts to the high-priority channel. A second call with the same notificationId replaces the
     * notification already shown.
     */
    public static void showNotification(Context context, String text, int notificationId) {
        // BigTextStyle lets long text expand past one line, and auto-cancel dismisses the
        // notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "karttaselain_high_priority_notification_channel")
                .setSmallIcon(R.drawable.notification_icon_core)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(text)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // The tap opens the dialog activity with the same text and an OK label.
        Intent resultIntent = KarttaselainCoreDialogActivity.createIntent(context, "karttaselain_core_notification_dialog", text,
                context.getString(R.string.ok));
        // If the dialog activity is already in the task, the activities above it are cleared so
        // that it is not stacked twice.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification ID, and FLAG_CANCEL_CURRENT cancels the earlier
        // PendingIntent of the same ID only. Each shown notification keeps its own tap action.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        notificationId,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Removes the notification shown under this id. An id with nothing shown is simply ignored.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
