/*
 * Fetches the caller ids a user may pick from and posts them sticky on the default EventBus, with
 * no cache, so each call makes a new request. A missing user id, a failed request or an invalid
 * answer posts nothing, so the earlier sticky instance, if any, stays the current one.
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
 * The caller ids the user may choose from, posted sticky. hasTooMuch means the list is too long
 * to be offered.
 */
public class CallerIdsAllowed {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("CallerIdsAllowed/");

    public boolean hasTooMuch = false;
    /**
     * Never null in a posted instance, because fetch replaces a JSON null with an empty array.
     */
    public CallerID[] items = new CallerID[0];

    public static void fetch(final Context context, final String userId) {
        if (userId == null) {
            Logger.w("No user id. Allowed caller ids not fetched.");
            return;
        }
        RestClient.getInstance().executeGet(context, URL + userId, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                try {
                    CallerIdsAllowed allowed = new Gson().fromJson(response, CallerIdsAllowed.class);
                    if (allowed != null) {
                        if (allowed.items == null) {
                            allowed.items = new CallerID[0];
                        }
                        EventBus.getDefault().postSticky(allowed);
                    }
                } catch (Exception e) {
                    Logger.w("Invalid allowed caller ids. " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get allowed caller ids. " + e.getMessage());
            }
        });
    }

    public static class CallerID {
        public String displayNumber;
        public String label;
        /**
         * The value passed as restUri to CallerId.update to choose this caller id.
         */
        public String restUri;
    }
}
