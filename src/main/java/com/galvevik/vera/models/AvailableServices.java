/*
 * Fetches the list of service names from the configuration API into a static cache and posts no
 * event; readers call getCurrentServicesAsList, which reflects the last valid answer. A failed
 * request, a parse error or an answer whose services array is null leaves the earlier cache in
 * place.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The services a forwarding rule may target ("~AwayAttendant", "~RingBackTone", ...), kept in a
 * cache that the forwarding rule editor reads.
 */
public class AvailableServices {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("AvailableServices");

    private static AvailableServices instance = null;

    public String[] services = new String[0];

    /**
     * Fetches when refresh or nothing is cached.
     */
    public static void fetch(final Context context, final boolean refresh) {
        if (!refresh && instance != null) {
            // A non-refresh call with a cache makes no request at all.
            return;
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                try {
                    AvailableServices result = new Gson().fromJson(response, AvailableServices.class);
                    if (result != null && result.services != null) {
                        instance = result;
                    }
                } catch (Exception e) {
                    Logger.w("Invalid available services. " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get available services. " + e.getMessage());
            }
        });
    }

    /**
     * Empty until the first answer.
     */
    public static List<String> getCurrentServicesAsList() {
        // Reads the field once, so a concurrent fetch that replaces it cannot change the object
        // between the null check and the copy.
        AvailableServices current = instance;
        // Returns a fresh ArrayList each time, so callers can modify it without touching the
        // cache.
        return current == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(current.services));
    }
}
