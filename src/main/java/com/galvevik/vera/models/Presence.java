package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The user's presence state now and the next planned change, posted (not sticky) on each fetch.
 */
public class Presence {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("Presence");

    private Current current = new Current();
    private Next next;

    public static void fetch(final Context context) {
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                try {
                    Presence presence = new Gson().fromJson(response, Presence.class);
                    if (presence != null) {
                        if (presence.current == null) {
                            presence.current = new Current();
                        }
                        EventBus.getDefault().post(presence);
                    }
                } catch (Exception e) {
                    Logger.w("Invalid presence. " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get presence. " + e.getMessage());
            }
        });
    }

    public Current getCurrent() {
        return current;
    }

    /**
     * Null when no change is planned.
     */
    public Next getNext() {
        return next;
    }

    /**
     * Sets the state until the user changes it again.
     */
    public void updatePresenceStatePermanent(final Context context, final String state) {
        JsonObject body = new JsonObject();
        body.addProperty("presenceState", state);
        update(context, body);
    }

    /**
     * Sets the state until endMillis (epoch milliseconds); the platform then restores the former
     * state.
     */
    public void updatePresenceStateTimestamp(final Context context, final String state, final long endMillis) {
        JsonObject body = new JsonObject();
        body.addProperty("presenceState", state);
        body.addProperty("endTimestamp", new DateTime(endMillis).toString());
        update(context, body);
    }

    /**
     * The home screen shows the state from the profile, so the profile is fetched again too.
     */
    private void update(final Context context, String body) {
        RestClient.getInstance().executePut(context, URL, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                fetch(context);
                UserProfile.fetch(context, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Presence state not updated. " + e.getMessage());
                fetch(context);
            }
        });
    }

    private void update(final Context context, JsonObject body) {
        update(context, body.toString());
    }

    public static class Current {
        public String presenceState;
        public boolean isWeekSlot;
        public boolean isBankHoliday;
    }

    public static class Next {
        public String presenceState;
        /**
         * ISO-8601 time at which the next state starts.
         */
        public String startTimestamp;
    }
}
