package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's push messaging service. A new token sets the flag "new_app_fcm_token" (preferences
 * "device_data_"), so MainActivity reports the token to the cloud at its next start when a cloud
 * device exists. A message's data (event_time, notification_id, source, intro, body) goes to the
 * running MainActivity as the local broadcast NEW_NOTIFICATION_BROADCAST with the same extras;
 * when no MainActivity listens, it is posted as the notification that opens MainActivity with them.
 */
public class NotificationService extends FirebaseMessagingService {

    static final String NEW_NOTIFICATION_BROADCAST = "com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST";

    @Override
    public void onNewToken(String token) {
        // commit writes synchronously, so the flag is on disk before the method returns.
        getSharedPreferences("device_data_", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("new_app_fcm_token", true)
                .commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Intent intent = new Intent(NEW_NOTIFICATION_BROADCAST);
        // Every data key is copied, not only the five the app reads.
        for (Map.Entry<String, String> entry : data.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());

        // sendBroadcast is false when no receiver is registered, i.e. MainActivity is closed.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            // The same message posted again replaces its notification.
            int id = data.hashCode();
            // Map.hashCode depends only on the entries, so equal data gives equal ids. The id is
            // also the request code, so the tap intent's extras are updated too. Empty data still
            // posts, with all five values null.
            CountDownActivity.showNotification(this, id, id,
                    data.get("source"), data.get("notification_id"), data.get("body"),
                    data.get("intro"), data.get("event_time"));
        }
    }
}
