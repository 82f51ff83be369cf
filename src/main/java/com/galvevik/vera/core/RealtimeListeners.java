/*
 * Tracks which named realtime listeners are installed on the platform for this session, and
 * installs or removes them by REST. addListener sends one post per name. Callers arriving while
 * that post runs join its callback list, and all of them learn the outcome together in done.
 * Callers arriving after a success are answered at once. ready and pending are shared between
 * callers and REST callbacks, so they are only touched under the object's lock. Callbacks run
 * outside the lock, except in the already-ready case. destroy empties both collections and bumps
 * generation.
 */
package com.galvevik.vera.core;

import android.content.Context;

import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server-side listeners, by name (ConstsRest.LISTENER_*): once one is installed, the platform
 * pushes a message (type "L", name = listener name) when the data it follows changes, and data
 * requests carry listenerName=<name> to tell the platform what the listener follows.
 */
public class RealtimeListeners {

    public interface RTCallback {
        void realtimeSuccess(String listenerName);

        void realtimeFailed(String listenerName, String reason);
    }

    private final Context context;
    private final List<String> ready = new ArrayList<>();
    /**
     * Callbacks waiting for a registration in progress, by listener name.
     */
    private final Map<String, List<RTCallback>> pending = new HashMap<>();
    /**
     * Bumped by destroy(), so that a registration answered after it is not marked ready.
     */
    private int generation = 0;

    public RealtimeListeners(Context context) {
        // The application context is kept when there is one, so this long-lived object does not
        // hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized boolean isListenerReady(String listenerName) {
        return ready.contains(listenerName);
    }

    public void addListener(final String listenerName, RTCallback cb) {
        final int gen;
        final List<RTCallback> mine;
        synchronized (this) {
            // A name already installed is reported as a success at once, without a request.
            if (ready.contains(listenerName)) {
                if (cb != null) cb.realtimeSuccess(listenerName);
                return;
            }
            List<RTCallback> waiting = pending.get(listenerName);
            if (waiting != null) {
                if (cb != null) waiting.add(cb);
                return;
            }
            waiting = new ArrayList<>();
            if (cb != null) waiting.add(cb);
            pending.put(listenerName, waiting);
            mine = waiting;
            // The generation is captured with this post's own list, so done can tell whether
            // destroy ran while the post was out.
            gen = generation;
        }
        String device;
        try {
            // The device properties form the body of the install post; if building them throws, an
            // empty JSON object is sent instead.
            device = new DeviceProperties().getAsJson(context);
        } catch (Exception e) {
            device = "{}";
        }
        Logger.d("Install realtime listener " + listenerName);
        RestClient.getInstance().executePost(context, ConstsRest.V2_BASE_REALTIME + listenerName, null, device, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                done(listenerName, gen, mine, null);
            }

            @Override
            public void onError(Exception ex) {
                // When the exception has no message, its toString is used, so realtimeFailed
                // receives a non-null reason.
                done(listenerName, gen, mine, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        });
    }

    private void done(String listenerName, int gen, List<RTCallback> waiting, String failure) {
        synchronized (this) {
            // Only the list this post created is removed. After destroy and a new addListener for
            // the same name, pending holds a newer list that must keep waiting for its own post.
            if (pending.get(listenerName) == waiting) pending.remove(listenerName);
            // A failure leaves the name unready, so a later addListener tries again. A success
            // answered after destroy still notifies its waiting callers but does not mark the name
            // ready.
            if (failure == null && gen == generation && !ready.contains(listenerName)) {
                ready.add(listenerName);
            }
        }
        if (waiting == null) return;
        for (RTCallback cb : waiting) {
            if (failure == null) {
                cb.realtimeSuccess(listenerName);
            } else {
                cb.realtimeFailed(listenerName, failure);
            }
        }
    }

    public void removeListener(final String listenerName, final RTCallback cb) {
        synchronized (this) {
            // The name stops counting as ready before the delete is sent, so an addListener during
            // the delete starts a new install instead of reporting success.
            ready.remove(listenerName);
        }
        RestClient.getInstance().executeDelete(context, ConstsRest.V2_BASE_REALTIME + listenerName, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader response) {
                if (cb != null) cb.realtimeSuccess(listenerName);
            }

            @Override
            public void onError(Exception ex) {
                if (cb != null) cb.realtimeFailed(listenerName, ex.getMessage());
            }
        });
    }

    /**
     * Drops every listener, here and, while the session lasts, on the platform (a session that
     * ended took its listeners with it).
     */
    public void destroy() {
        List<String> names;
        synchronized (this) {
            // Names whose install is still running are removed as well as the ready ones, since
            // their answers will no longer mark them ready here.
            names = new ArrayList<>(ready);
            names.addAll(pending.keySet());
            ready.clear();
            pending.clear();
            generation++;
        }
        if (!new Credentials().getSessionCredentials(context).isLogged()) return;
        for (String name : names) {
            removeListener(name, null);
        }
    }
}
