package com.galvevik.vera.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * One page of the messages of a chat thread, posted sticky; an instance with failedFetch set
 * stands for a failed request.
 */
public class ChatMessages {

    private static final String URL_THREAD = ConstsRest.V2_BASE_HISTORY.concat("ChatThread/");
    private static final String URL_SEND = ConstsRest.V2_BASE_MESSAGING.concat("InstantMessage");

    public int count;
    public int offset;
    public String threadID;
    public TextMessage.Remote[] remotes = new TextMessage.Remote[0];
    /**
     * The newest message first.
     */
    public ChatMessage[] items = new ChatMessage[0];
    public boolean failedFetch = false;

    /**
     * The id is a thread id, or the contact id of the person to chat with (the platform then
     * answers with the thread held with that contact, or an empty one). The ChatThreadDetailL
     * listener is installed first so that new messages are pushed.
     */
    public static void fetchThread(final Context context, final String id, final int length, final int offset) {
        if (id == null) {
            postFailed();
            return;
        }
        final RealtimeListeners realtime = ((App) context.getApplicationContext()).getRealtimeListeners();
        if (!realtime.isListenerReady(ConstsRest.LISTENER_TEXTMESSAGES_THREAD)) {
            realtime.addListener(ConstsRest.LISTENER_TEXTMESSAGES_THREAD, new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    getData(context, id, length, offset, true);
                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("Cannot install the realtime " + reason);
                    getData(context, id, length, offset, false);
                }
            });
        } else {
            getData(context, id, length, offset, true);
        }
    }

    private static void getData(Context context, String id, int length, final int offset, boolean registerListener) {
        Map<String, String> query = new HashMap<>();
        query.put("offset", Integer.toString(offset));
        query.put("length", Integer.toString(length));
        if (registerListener) {
            query.put("listenerName", ConstsRest.LISTENER_TEXTMESSAGES_THREAD);
        }
        RestClient.getInstance().executeGet(context, URL_THREAD + id, query, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                ChatMessages page = null;
                try {
                    page = new Gson().fromJson(response, ChatMessages.class);
                } catch (Exception e) {
                    Logger.w("Invalid chat thread. " + e.getMessage());
                }
                if (page == null) {
                    postFailed();
                    return;
                }
                if (page.remotes == null) page.remotes = new TextMessage.Remote[0];
                if (page.items == null) page.items = new ChatMessage[0];
                // An empty thread with a contact has no id yet: it is addressed by that contact's id.
                if (page.threadID == null) page.threadID = id;
                // The requested offset tells subscribers which page arrived.
                page.offset = offset;
                post(page);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Error get chat thread. " + e.getMessage());
                postFailed();
            }
        });
    }

    private static void postFailed() {
        ChatMessages failed = new ChatMessages();
        failed.failedFetch = true;
        post(failed);
    }

    /**
     * Posted from the main thread, after the screen that asked has started: the screen and its chat
     * fragment both get the page (the fragment then removes it).
     */
    private static void post(final ChatMessages page) {
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().postSticky(page));
    }

    /**
     * Sends an instant message to a thread (or a contact); the thread's first page is fetched
     * again once it is sent.
     */
    public static void sendIM(final Context context, final String content, final String recipientId) {
        JsonObject body = new JsonObject();
        body.addProperty("recipientID", recipientId);
        body.addProperty("messageContent", content);
        RestClient.getInstance().executePost(context, URL_SEND, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                String threadId = recipientId;
                try {
                    JsonObject answer = new Gson().fromJson(response, JsonObject.class);
                    if (answer != null && answer.has("threadID") && !answer.get("threadID").isJsonNull()) {
                        threadId = answer.get("threadID").getAsString();
                    }
                } catch (Exception e) {
                    Logger.d("No thread id in the answer. " + e.getMessage());
                }
                fetchThread(context, threadId, 40, 0);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Instant message not sent. " + e.getMessage());
            }
        });
    }

    public static void stopThreadRealtime(Context context) {
        RealtimeListeners realtime = ((App) context.getApplicationContext()).getRealtimeListeners();
        if (realtime.isListenerReady(ConstsRest.LISTENER_TEXTMESSAGES_THREAD)) {
            realtime.removeListener(ConstsRest.LISTENER_TEXTMESSAGES_THREAD, null);
        }
    }
}
