/*
 * Stand-in for Crashlytics (crash reporting service), which cannot be had here: nothing is sent.
 * Log lines and exceptions go to the system log (logcat); the custom keys and the user identifier
 * that the app sets are kept in memory, logged when set and written with every reported exception.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new TreeMap<>();
    private static String userIdentifier;

    public Crashlytics() {
    }

    /** Records a log line with its priority and tag. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, msg == null ? "null" : msg);
    }

    /** Records a log line. */
    public static void log(String msg) {
        Log.println(Log.INFO, TAG, msg == null ? "null" : msg);
    }

    /** Records a non-fatal exception together with the keys set so far. */
    public static void logException(Throwable throwable) {
        String context;
        synchronized (keys) {
            context = "user=" + userIdentifier + " keys=" + keys;
        }
        Log.println(Log.ERROR, TAG, "non-fatal report (" + context + ")\n"
                + (throwable == null ? "null" : Log.getStackTraceString(throwable)));
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.println(Log.INFO, TAG, "key " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        synchronized (keys) {
            userIdentifier = identifier;
        }
        Log.println(Log.INFO, TAG, "user identifier=" + identifier);
    }
}
