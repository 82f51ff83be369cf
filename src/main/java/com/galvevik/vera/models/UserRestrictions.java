/*
 * Holds the user's restrictions from the config endpoint in a static instance that fetch fills and
 * the static query methods read. fetch skips the request when an instance already exists, unless
 * retry is true. A successful response replaces instance and is posted as a non-sticky EventBus
 * event, while errors only log and keep the old value.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserRestrictions {

    private static final String url = ConstsRest.V2_BASE_CONFIG.concat("UserRestrictions");

    private static UserRestrictions instance = null;
    AbstractIUser AbstractIUser = null;


    public static void fetch(Context context, boolean retry) {

        if(instance == null || retry) {
            RestClient.getInstance().executeGet(context, url, null, new RestCallback() {
                @Override
                public void onError(Exception e) {
                    Logger.w("Unexpected error retrieving the user Restrictions");
                }

                @Override
                public void onSuccess(Reader reader) {
                    Logger.d("Success");
                    // Gson parses straight from the reader. A null result is stored but not
                    // posted.
                    instance = new Gson().fromJson(reader, UserRestrictions.class);
                    if (instance != null) EventBus.getDefault().post(instance);
                }
            });
        }
    }

    public static UserRestrictions getCurrent() {
        return instance;
    }

    public static boolean isVoicemailNotificationsBySMSAllowed() {
        boolean result = false;
        // Returns true when any entry is true: {false, true} gives true, while the default {false}
        // gives false.
        if(instance != null && instance.AbstractIUser != null && instance.AbstractIUser.isVoicemailNotificationBySMS.length > 0) {
            for(boolean value : instance.AbstractIUser.isVoicemailNotificationBySMS) {
                if(value) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static List<String> getVoicoicemailNotificationEmailAllowed() {
        List<String> result = new ArrayList<>();

        if(instance != null && instance.AbstractIUser != null) {
            // Arrays.asList returns a fixed-size list backed by vmNotification, so callers cannot
            // add or remove entries, unlike the empty ArrayList returned when there is no data.
            result = Arrays.asList(instance.AbstractIUser.vmNotification);
        }

        return result;
    }


    static class AbstractIUser {
        public boolean[] isVoicemailNotificationBySMS = {false};
        public String[] vmNotification = new String[0];
    }


}
