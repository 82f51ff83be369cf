/*
 * Fetches one page of chat threads from the history endpoint and publishes it as a sticky EventBus
 * TextMessages event. The same class is the page model that Gson fills with count, items and
 * offset. Each path posts exactly one event: either a parsed page, or an instance with failedFetch
 * set after a request error or an unparsable body.
 */
package com.galvevik.vera.models;

import android.content.Context;

import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.GenericException;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TextMessages {

    public int count;
    public TextMessage[] items;
    public int offset;

    public boolean failedFetch = false;
    public String errorType = null;       // on a failed fetch, "GENERIC" or "DEPRECATED" unless the error was a 404 or not a GenericException
    public String smsCLI = null;
    public String threadID = null;
    public boolean chatable = false;


    /**
     * length and offset are sent as string query parameters. offset is also written back onto the
     * parsed page.
     */
    public static void fetchHistory(Context context, final int length, final int offset) {

        Logger.in("Get for list threads");

        String url = ConstsRest.V2_BASE_HISTORY.concat("ChatThread");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("offset", Integer.toString(offset));
        parameters.put("length", Integer.toString(length));

        RestClient.getInstance().executeGet(context, url, parameters, new RestCallback(true) {
            @Override
            public void onError(Exception e) {

                Logger.d("Error");

                TextMessages history = new TextMessages();
                history.failedFetch = true;

                if(e instanceof GenericException) {
                    GenericException ex = (GenericException)e;
                    // A 404 leaves errorType null, so subscribers see failedFetch with no error
                    // type.
                    if(ex.getReasonCode() == 404) {

                    } else if("ERR_20_MATRIX_ENABLED".equals(ex.getIstraReasonCode())) {
                        // Chosen only when the server reason code equals ERR_20_MATRIX_ENABLED;
                        // any other GenericException falls to GENERIC.
                        history.errorType = "DEPRECATED";
                    } else {
                        history.errorType = "GENERIC";
                    }
                }


                EventBus.getDefault().postSticky(history);
            }

            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Success");

                String body = null;
                try {
                    body = Strings.getStringFromReader(reader);

                    // If the JSON is invalid or the body is empty, the catch below logs and posts
                    // a failed fetch for this request.
                    TextMessages history = new Gson().fromJson(body, TextMessages.class);
                    // The request's offset overwrites whatever the JSON carried, so subscribers
                    // can match the page to the call that asked for it.
                    history.offset = offset;

                    EventBus.getDefault().postSticky(history);

                } catch (Exception e) {
                    Logger.e("Invalid json on Get ChatThread. body " + body + " error : " + e.getMessage());

                    TextMessages failed = new TextMessages();
                    failed.failedFetch = true;
                    EventBus.getDefault().postSticky(failed);
                }

            }
        });
    }

    /**
     * Wraps a TextMessages in a separate type; its constructor is package-private.
     */
    public static class TextMessagesThread {
        public TextMessages messages;

        TextMessagesThread(TextMessages pMessages) {
            messages = pMessages;
        }
    }
}
