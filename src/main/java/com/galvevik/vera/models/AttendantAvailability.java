/*
 * Fetches the attendant availability status, caches the last valid answer in a static field and
 * posts it with a plain, non-sticky EventBus post, so only subscribers registered at that moment
 * receive it. A failed request or parse posts nothing and leaves the cache as it was.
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
 * Status of the availability attendant (selective routing of calls), posted (not sticky).
 */
public class AttendantAvailability {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("AttendantAvailability");

    private static AttendantAvailability instance = null;

    public ServiceFwd serviceFwd = new ServiceFwd();

    /**
     * Fetches when refresh or nothing is cached; otherwise posts the cache again.
     */
    public static void fetch(final Context context, final boolean refresh) {
        if (!refresh && instance != null) {
            // A non-refresh call answers from the cache without a request; subscribers that
            // register later do not get this post.
            EventBus.getDefault().post(instance);
            return;
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                try {
                    AttendantAvailability result = new Gson().fromJson(response, AttendantAvailability.class);
                    if (result != null) {
                        // A JSON null for serviceFwd is replaced, so subscribers can read
                        // serviceFwd.activated without a null check; it then reads false.
                        if (result.serviceFwd == null) {
                            result.serviceFwd = new ServiceFwd();
                        }
                        instance = result;
                        EventBus.getDefault().post(result);
                    }
                } catch (Exception e) {
                    Logger.w("Invalid attendant availability. " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                // Nothing is posted here, so a subscriber waiting for the event gets no answer.
                Logger.w("Error get attendant availability. " + e.getMessage());
            }
        });
    }

    public static class ServiceFwd {
        public boolean activated;
    }
}
