package com.galvevik.vera.utils;

import android.content.Context;
import android.os.Bundle;

import com.galvevik.vera.models.Settings;

/**
 * Usage analytics. No analytics service can be reached here, so each event is written to the log
 * (Logger) with its parameters, unless the user turned analytics off (Settings.isAnalyticsAllowed).
 * Events may come before init() (e.g. from a login answer).
 */
public class FirebaseHandler {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        Logger.i("Analytics " + (Settings.isAnalyticsAllowed(appContext) ? "on" : "off"));
    }

    public static void logAnalytics(Context context, String event) {
        logAnalytics(context, event, null);
    }

    public static void logAnalytics(Context context, String event, Bundle params) {
        Context ctx = context != null ? context : appContext;
        if (ctx != null && !Settings.isAnalyticsAllowed(ctx)) {
            return;
        }
        StringBuilder sb = new StringBuilder("Analytics event: ").append(event);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Logger.i(sb.toString());
    }
}
