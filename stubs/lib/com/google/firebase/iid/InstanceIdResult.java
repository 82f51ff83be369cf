/*
 * Stand-in for Firebase's InstanceIdResult, whose real token comes from Google's servers, which
 * are out of reach here: it carries the token made and kept locally by FirebaseInstanceId.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
