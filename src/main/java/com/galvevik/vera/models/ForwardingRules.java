/*
 * Holds the result of fetching all forwarding rules and delivers it as a sticky EventBus event.
 * fetch first refreshes the available services and then GETs the forwarding collection. On success
 * each rule gets its display label and the array is sorted by that label before being posted. On
 * any failure a placeholder with failedFetch set and results null is posted instead, so
 * subscribers should check failedFetch first.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class ForwardingRules {

    private static final String url = ConstsRest.V2_BASE_CONFIG.concat("Forwarding");

    public ForwardingRule[] results;
    int count;
    public boolean failedFetch = false;

    public static void fetch(Context context)
    {
        AvailableServices.fetch(context, false) ;
        RestClient.getInstance().executeGet(context, url, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success");
                Gson gson = new Gson();
                ForwardingRules list = gson.fromJson(reader, ForwardingRules.class);
                // A body without a results array takes the same failure path as a network error.
                if (list == null || list.results == null) {
                    onError(new IllegalStateException("Missing results"));
                    return;
                }
                // Convert to display label
                for (ForwardingRule forwardingRule : list.results) {
                    ForwardingRuleConverter.computeDisplayLabel(forwardingRule) ;
                }
                // Labels are computed before sorting because compareTo orders rules by
                // displayLabel.
                Arrays.sort(list.results);
                EventBus.getDefault().postSticky(list);
            }

            @Override
            public void onError(Exception e) {
                Logger.d( "Error") ;
                ForwardingRules ruleFailed = new ForwardingRules() ;
                ruleFailed.failedFetch = true ;
                EventBus.getDefault().postSticky(ruleFailed);
            }
        });
    }

}
