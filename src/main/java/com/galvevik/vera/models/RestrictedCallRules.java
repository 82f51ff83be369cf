/*
 * Fetches the call and SMS restriction rules and keeps the last good answer in a static array. A
 * call without refresh reposts that cache with no request, and any other call asks the platform
 * again.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The rules restricting the user's calls and SMS. The result is posted as a Rule[] (not sticky),
 * an empty one when none or on failure.
 */
public class RestrictedCallRules {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("RestrictedCallRules");

    /**
     * Null means no good answer yet; an empty array from the platform still counts as cached.
     */
    private static Rule[] rules = null;

    private RestrictedCallRules() { }

    public static void fetch(final Context context, final boolean refresh) {
        if (!refresh && rules != null) {
            EventBus.getDefault().post(rules);
            return;
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                Rule[] result = null;
                try {
                    result = new Gson().fromJson(response, Rule[].class);
                } catch (Exception e) {
                    Logger.w("Invalid restricted call rules. " + e.getMessage());
                }
                // An invalid answer leaves the earlier cache in place while subscribers get an
                // empty array.
                if (result != null) {
                    rules = result;
                }
                EventBus.getDefault().post(result != null ? result : new Rule[0]);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get restricted call rules. " + e.getMessage());
                // A failed request posts an empty array but keeps the earlier cache.
                EventBus.getDefault().post(new Rule[0]);
            }
        });
    }

    public static class Rule {
        public String label;
        public boolean activated;
        public boolean applyToSMS;
        public boolean applyToVoiceCall;
    }
}
