// Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId): the token only.
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
