// Stand-in for Firebase's instance id (the push service can't be had here): only what MainActivity calls.
// The token is made on this phone once and kept for the process; the task has already succeeded.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	/**
	 * New each process; Firebase persists its token.
	 */
	private final String token = "local-" + UUID.randomUUID();

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
