/*
 * Fetches the group call history with one GET and posts the outcome as a sticky GroupCalls event,
 * so a screen that subscribes later still gets the last result. A parsed answer has its arrays
 * made non-null; a failed request, an unparsable body or a null parse each post a fresh instance
 * with failedFetch set instead.
 */
package com.galvevik.vera.models.groupcalls;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * History of the calls to the groups the user belongs to: one summary per remote caller and group
 * ("results") and every call ("details"). Posted sticky; failedFetch marks a failed request.
 */
public class GroupCalls {

    private static final String URL = ConstsRest.V2_BASE_HISTORY.concat("GroupCalls");

    public int count;
    public Summary[] results = new Summary[0];
    public GroupCallsDetail[] details = new GroupCallsDetail[0];
    public boolean failedFetch = false;

    public static void fetch(Context context) {
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                GroupCalls calls = null;
                try {
                    calls = new Gson().fromJson(response, GroupCalls.class);
                } catch (Exception e) {
                    Logger.w("Invalid group calls. " + e.getMessage());
                }
                // Gson returns null for an empty body, and calls stays null when parsing threw, so
                // both end like a network error.
                if (calls == null) {
                    postFailed();
                    return;
                }
                // The field defaults hold only when the keys are absent; an explicit JSON null
                // overwrites them, so these lines restore empty arrays for subscribers that
                // iterate without null checks.
                if (calls.results == null) calls.results = new Summary[0];
                if (calls.details == null) calls.details = new GroupCallsDetail[0];
                EventBus.getDefault().postSticky(calls);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get group calls. " + e.getMessage());
                postFailed();
            }
        });
    }

    /**
     * The failure instance keeps count at 0 and empty arrays, and as a sticky event of the same
     * class it replaces any earlier successful result.
     */
    private static void postFailed() {
        GroupCalls fail = new GroupCalls();
        fail.failedFetch = true;
        EventBus.getDefault().postSticky(fail);
    }

    public static class Summary {
        public String remoteNumberE164;
        public String remoteNumber;
        public String remoteLabel;
        public String groupAddressNumber;
        public String groupLabel;
        /**
         * ISO-8601 time of the last call.
         */
        public String lastTimestamp;
        public int missedCallsCount;
        public int callsCount;
        public boolean ongoing;
    }
}
