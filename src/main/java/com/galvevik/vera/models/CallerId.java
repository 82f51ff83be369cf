/*
 * Reads and changes the user's call and SMS caller ids through the configuration API, keeps the
 * last answer in a static cache and posts it sticky on the default EventBus. update sends a PUT
 * and then always refetches with refresh set, so the event that follows an update carries what the
 * platform holds, not what was sent.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The caller ids (CLI) the user presents for calls and for SMS. Posted sticky; also the type of
 * UserProfile.customCallerIDs.
 */
public class CallerId {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("CallerId/");

    /**
     * Shared by fetch and update, and replaced only by a successful, non-null parse.
     */
    private static CallerId instance = null;

    public Call call;
    public Sms sms;

    /**
     * Fetches when refresh or nothing is cached; otherwise posts the cache again.
     */
    public static void fetch(final Context context, final String userId, final boolean refresh) {
        if (!refresh && instance != null) {
            EventBus.getDefault().postSticky(instance);
            return;
        }
        // Without a user id nothing is posted, unlike update, which re-posts the cache.
        if (userId == null) {
            Logger.w("No user id. Caller id not fetched.");
            return;
        }
        RestClient.getInstance().executeGet(context, URL + userId, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                try {
                    CallerId callerId = new Gson().fromJson(response, CallerId.class);
                    if (callerId != null) {
                        instance = callerId;
                        EventBus.getDefault().postSticky(callerId);
                    }
                } catch (Exception e) {
                    // A parse failure posts nothing and keeps the previous cache.
                    Logger.w("Invalid caller id. " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get caller id. " + e.getMessage());
                // Re-posting the last state releases the screens waiting for an answer.
                if (instance != null) {
                    EventBus.getDefault().postSticky(instance);
                }
            }
        });
    }

    /**
     * Chooses the call CLI (restUri of one of CallerIdsAllowed.items) and whether it is hidden,
     * then posts the caller id as the platform now holds it.
     */
    public static void update(final Context context, final String restUri, final String userId, final boolean hideCallerId) {
        if (userId == null) {
            Logger.w("No user id. Caller id not updated.");
            if (instance != null) {
                EventBus.getDefault().postSticky(instance);
            }
            return;
        }
        JsonObject callPart = new JsonObject();
        // A null or empty restUri is left out of the body, so only hideCallerID is sent. Example:
        // a null restUri with hideCallerId false gives {"call":{"hideCallerID":false}}.
        if (restUri != null && !restUri.isEmpty()) {
            callPart.addProperty("restUri", restUri);
        }
        callPart.addProperty("hideCallerID", hideCallerId);
        JsonObject body = new JsonObject();
        body.add("call", callPart);

        RestClient.getInstance().executePut(context, URL + userId, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                fetch(context, userId, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Caller id not updated. " + e.getMessage());
                // Because failures are refetched too, a subscriber still receives a CallerId event
                // after a failed PUT, unless that fetch also fails while no cache exists.
                fetch(context, userId, true);
            }
        });
    }

    public static class Call {
        public String label;
        public String callerID;
        public String pstnNumber;
        public boolean hideCallerID;
        public String restUri;
    }

    public static class Sms {
        public String label;
        public String pstnNumber;
        public String smsCallerID;
        public boolean isSmsCLICustomized;
    }
}
