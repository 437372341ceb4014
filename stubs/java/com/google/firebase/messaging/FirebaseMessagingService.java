// Stand-in for Firebase Cloud Messaging's service base class (the push service can't be had here, and no registry
// serves one built on the support library): a plain Service with the two members the app's service overrides.
// Whoever delivers a push (the host) calls them on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	/** A new push token was made for this app. */
	public void onNewToken(String token) {
	}

	/** A push message arrived. */
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
