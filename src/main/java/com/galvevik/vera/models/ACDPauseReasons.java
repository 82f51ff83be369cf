/*
 * Fetches the ACD pause reasons from the configuration API and posts the result sticky on the
 * default EventBus, so a subscriber that registers after the answer still receives it. Each
 * completed request posts exactly one instance: either the parsed list or an empty one flagged
 * failedFetch when the request or the parsing fails.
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
 * The reasons an ACD agent may give for a pause, posted sticky.
 */
public class ACDPauseReasons {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("ACDPauseReasons");

    /**
     * Never null in a posted instance, because fetch replaces a JSON null with an empty array.
     */
    public PauseReason[] reasons = new PauseReason[0];
    public boolean failedFetch = false;

    public static void fetch(Context context) {
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                // Gson may return null or throw here, and both cases end in the failedFetch
                // instance below.
                ACDPauseReasons result = null;
                try {
                    result = new Gson().fromJson(response, ACDPauseReasons.class);
                } catch (Exception e) {
                    Logger.w("Invalid pause reasons. " + e.getMessage());
                }
                if (result == null) {
                    result = new ACDPauseReasons();
                    result.failedFetch = true;
                } else if (result.reasons == null) {
                    result.reasons = new PauseReason[0];
                }
                EventBus.getDefault().postSticky(result);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get pause reasons. " + e.getMessage());
                // A failed request posts the same shape as a failed parse, so subscribers only
                // need to check failedFetch.
                ACDPauseReasons result = new ACDPauseReasons();
                result.failedFetch = true;
                EventBus.getDefault().postSticky(result);
            }
        });
    }

    public static class PauseReason {
        public String acdPauseReasonID;
        public String text;
    }
}
