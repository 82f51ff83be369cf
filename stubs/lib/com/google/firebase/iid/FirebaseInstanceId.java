/*
 * Stand-in for Firebase's FirebaseInstanceId, whose token comes from Google's servers, which are
 * out of reach here. It hands out a token made locally (random) and kept in the application's
 * shared preferences, so the same token comes back after a restart; without an application yet
 * it is kept in memory. The asynchronous form answers through the served play-services Task.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String STORE = "firebase_instance_id_standin";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getToken()));
    }

    public synchronized String getToken() {
        if (token == null) {
            SharedPreferences prefs = preferences();
            if (prefs != null) {
                token = prefs.getString(KEY_TOKEN, null);
            }
            if (token == null) {
                String id = UUID.randomUUID().toString();
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder(id.replace("-", "")).append(':');
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b));
                }
                token = sb.toString();
                if (prefs != null) {
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
            }
        }
        return token;
    }

    /** The running application's preferences, or null when no application exists yet. */
    private static SharedPreferences preferences() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
