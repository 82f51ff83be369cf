package com.galvevik.vera.utils;

import android.content.Context;
import android.os.Bundle;

import com.galvevik.vera.models.Settings;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Usage analytics through Firebase Analytics: each event goes to it with its parameters; collection
 * follows the user's choice (Settings.isAnalyticsAllowed). Events may come before init() (e.g. from
 * a login answer).
 */
public class FirebaseHandler {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(Settings.isAnalyticsAllowed(appContext));
    }

    public static void logAnalytics(Context context, String event) {
        logAnalytics(context, event, null);
    }

    public static void logAnalytics(Context context, String event, Bundle params) {
        Context ctx = context != null ? context : appContext;
        if (ctx == null) {
            return;
        }
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ctx);
        analytics.setAnalyticsCollectionEnabled(Settings.isAnalyticsAllowed(ctx));
        analytics.logEvent(event, params);
    }
}
