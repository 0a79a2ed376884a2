/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: topic subscription. There is no
 * push server behind the stand-in, so a subscription is only logged.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.d(TAG, "Subscribed to topic " + topic);
    }
}
