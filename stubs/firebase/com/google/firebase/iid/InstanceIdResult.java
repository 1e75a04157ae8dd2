/*
 * Stand-in for Firebase's instance-id result (see FirebaseInstanceId in this folder): the token
 * that the app reads.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
