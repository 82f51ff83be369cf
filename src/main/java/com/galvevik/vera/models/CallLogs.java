/*
 * Requests one page of the call history, fills in names and photos from the device contacts for
 * entries without a directory contact, and posts the page sticky on the default EventBus. It also
 * deletes all or some history entries and reports each outcome as a non-sticky DeleteStatus event.
 * Each fetch posts exactly one CallLogs: either the page or a failedFetch instance when the
 * request or the parsing fails.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SearchLocalContact;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Page of the call history, posted sticky; an instance with failedFetch set stands for a failed
 * request.
 */
public class CallLogs {

    private static final String URL = ConstsRest.V2_BASE_HISTORY.concat("CallLog");

    public int count;
    public int offset;
    /**
     * Never null in a posted page, because a JSON null from the platform is replaced by an empty
     * array.
     */
    public CallLog[] items = new CallLog[0];
    public boolean failedFetch = false;

    public static void fetch(Context context, final int length, final int offset) {
        Map<String, String> params = new HashMap<>();
        // Example: fetch(context, 50, 100) sends offset=100 and length=50.
        params.put("offset", Integer.toString(offset));
        params.put("length", Integer.toString(length));

        RestClient.getInstance().executeGet(context, URL, params, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                CallLogs logs = null;
                try {
                    logs = new Gson().fromJson(response, CallLogs.class);
                } catch (Exception e) {
                    Logger.e("Invalid json on Get CallLogs. " + e.getMessage());
                }
                if (logs == null) {
                    postFailed();
                    return;
                }
                if (logs.items == null) {
                    logs.items = new CallLog[0];
                }
                // Runs before posting, so subscribers get entries that are already labelled; it
                // searches the device contacts once for each entry without restUriContact.
                addLocalInformation(logs);
                // Overwrites whatever offset the answer carries with the requested one, so the
                // posted page always carries the offset that was asked for.
                logs.offset = offset;
                EventBus.getDefault().postSticky(logs);
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error get CallLogs");
                postFailed();
            }
        });
    }

    /**
     * Deletes the whole call history; the outcome is posted as DeleteStatus.
     */
    public static void clear(Context context) {
        RestClient.getInstance().executeDelete(context, URL, null, deleteCallback());
    }

    /**
     * Deletes the given entries; the outcome is posted as DeleteStatus.
     */
    public static void delete(Context context, String[] callHistoryIds) {
        Map<String, String> params = new HashMap<>();
        // Example: the ids {"a1","b2"} give callHistoryIds=a1,b2, and an empty array gives an
        // empty value.
        params.put("callHistoryIds", TextUtils.join(",", callHistoryIds));
        RestClient.getInstance().executeDelete(context, URL, params, deleteCallback());
    }

    private static RestCallback deleteCallback() {
        return new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                // The response body is not read; any success counts.
                EventBus.getDefault().post(new DeleteStatus(true));
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Call logs not deleted. " + e.getMessage());
                EventBus.getDefault().post(new DeleteStatus(false));
            }
        };
    }

    private static void postFailed() {
        CallLogs fail = new CallLogs();
        fail.failedFetch = true;
        EventBus.getDefault().postSticky(fail);
    }

    /**
     * Entries without a directory contact take the name and photo of the device contact owning
     * the number, as voicemails do.
     */
    private static void addLocalInformation(CallLogs logs) {
        for (CallLog log : logs.items) {
            // Entries that have a directory contact, and null entries, keep the platform's label
            // and photo.
            if (log != null && log.restUriContact == null) {
                Contact localContact = SearchLocalContact.getAsContact(App.getAppContext(),
                        log.callbackNumber != null ? log.callbackNumber : log.remoteNumber);
                if (localContact != null) {
                    // Both fields are overwritten only when a local contact is found; otherwise
                    // the platform's values stay.
                    log.remoteUrlPhoto = localContact.publicInfo.urlPhoto;
                    log.remoteLabel = localContact.displayName;
                }
            }
        }
    }

    public static class DeleteStatus {
        public final boolean success;

        public DeleteStatus(boolean success) {
            this.success = success;
        }
    }
}
