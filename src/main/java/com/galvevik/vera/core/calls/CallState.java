package com.galvevik.vera.core.calls;

import com.galvevik.vera.models.calls.Call;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The calls of the user right now: this device's softphone calls first, then the lines the
 * platform reports. Posted sticky on EventBus after every change.
 */
public class CallState {

    private static CallState instance;

    private List<Call> calls = Collections.emptyList();

    private CallState() {
    }

    public static synchronized CallState initialize() {
        if (instance == null) {
            instance = new CallState();
        }
        return instance;
    }

    /** A snapshot, never null. */
    public synchronized List<Call> getCalls() {
        return calls;
    }

    /** The call with this id, or null when it is gone. */
    public synchronized Call getCall(String callId) {
        if (callId == null) return null;
        for (Call call : calls) {
            if (callId.equals(call.getCallId())) return call;
        }
        return null;
    }

    /** Replaces the calls and posts the new state. */
    void update(List<? extends Call> localCalls, List<? extends Call> platformCalls) {
        List<Call> list = new ArrayList<>(localCalls);
        list.addAll(platformCalls);
        synchronized (this) {
            calls = Collections.unmodifiableList(list);
        }
        EventBus.getDefault().postSticky(this);
    }
}
