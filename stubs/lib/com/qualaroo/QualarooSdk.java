/*
 * Stand-in for the Qualaroo SDK (survey service), which cannot be had here. It keeps the user
 * properties and the preferred language the app sets and logs them; showSurvey() reaches no
 * survey server, so no survey is shown and no survey event is broadcast.
 */
package com.qualaroo;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class QualarooSdk {

    private static final String TAG = "QualarooSdk";

    private final Context context;
    private final String apiKey;
    private final boolean debugMode;
    private final Map<String, String> userProperties = new HashMap<>();
    private String preferredLanguage;

    private QualarooSdk(Context context, String apiKey, boolean debugMode) {
        this.context = context;
        this.apiKey = apiKey;
        this.debugMode = debugMode;
    }

    public synchronized void setUserProperty(String key, String value) {
        userProperties.put(key, value);
        if (debugMode) {
            Log.d(TAG, "user property " + key + "=" + value);
        }
    }

    public synchronized void setPreferredLanguage(String language) {
        preferredLanguage = language;
    }

    public synchronized void showSurvey(String alias, SurveyOptions options) {
        Log.i(TAG, "survey '" + alias + "' requested (language " + preferredLanguage
                + ", ignore targeting " + (options != null && options.isIgnoreSurveyTargeting())
                + ", properties " + userProperties + "): no survey service here, nothing shown");
    }

    public static class Builder {
        private final Context context;
        private String apiKey;
        private boolean debugMode;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public void init() {
            Qualaroo.setInstance(new QualarooSdk(context, apiKey, debugMode));
        }
    }
}
