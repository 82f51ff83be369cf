package com.antisip.amsip;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the amsip SIP stack (not a class of the real library): the SIP network
 * and far ends behind {@link AmsipTask}, as a server and the people on the other side would act.
 * By default every dialled number rings and answers; a number can be set to answer with a failure
 * code instead (486 busy, 404, 480, 503, 603...) or 0 to ring without answer until the INVITE times
 * out. Calls can be made to arrive, and the far end of a call can hang up, put the call on hold or
 * take it back (NOTIFY with Event: hold / talk / reinvite) or re-target it (REFER), as the platform
 * does. All of it is delivered through the engine's event loop like the stack's own events. The
 * registrar knows the SIP accounts that the platform hands out (user "registerId.community" and
 * device password, a JSON object the platform stand-in keeps in the system property ACCOUNTS) and
 * refuses others; a call sent elsewhere (302, REFER) goes on to the number it is sent to.
 */
public final class AmsipNetwork {
    static volatile int sRegisterAnswer = 200;
    static volatile long sAnswerDelayMs = 2000;
    static volatile long sNoAnswerTimeoutMs = 30000;
    private static final Map<String, Integer> sAnswerCodes = new HashMap<>();
    private static int sNextRemoteTid = 100000;
    /** The system property with the registrar's accounts: {"user": "password", ...}. */
    public static final String ACCOUNTS = "com.antisip.amsip.network.accounts";
    private static final Map<String, List<String>> sArrived = new HashMap<>();

    private AmsipNetwork() {
    }

    /** How the registrar answers REGISTER: 200 (default: the account's password; 404 an unknown user, 401 a wrong password), 403, 404, 408, 423, 0 = no answer. */
    public static void setRegisterAnswer(int code) {
        sRegisterAnswer = code;
    }

    /** Final answer of the far end for a dialled number: 200 (default) answers, 0 never answers, others fail. */
    public static synchronized void setAnswerCode(String number, int code) {
        sAnswerCodes.put(number, code);
    }

    /** Forgets the answer codes set and the calls sent on. */
    public static synchronized void clearAnswerCodes() {
        sAnswerCodes.clear();
        sArrived.clear();
    }

    /** Time the far end rings before it answers. */
    public static void setAnswerDelay(long ms) {
        sAnswerDelayMs = ms;
    }

    /** The registrar's answer to a REGISTER of user with password: 200, 404 (no such account) or 401 (wrong password). */
    static int checkAccount(String user, String password) {
        String accounts = System.getProperty(ACCOUNTS);
        JsonElement expected = accounts == null ? null
                : JsonParser.parseString(accounts).getAsJsonObject().get(user.toLowerCase());
        if (expected == null) return 404;
        return expected.getAsString().equals(password) ? 200 : 401;
    }

    /** A call sent on to number (by 302 or REFER) arrives there from fromNumber. */
    static synchronized void arrive(String number, String fromNumber) {
        List<String> l = sArrived.get(number);
        if (l == null) sArrived.put(number, l = new ArrayList<>());
        l.add(fromNumber);
    }

    /** The numbers whose calls were sent on to this number, oldest first. */
    public static synchronized List<String> arrivedAt(String number) {
        List<String> l = sArrived.get(number);
        return l == null ? new ArrayList<String>() : new ArrayList<>(l);
    }

    static synchronized int answerCodeFor(String number) {
        Integer c = sAnswerCodes.get(number);
        return c != null ? c : 200;
    }

    private static AmsipTask task() {
        AmsipTask t = AmsipTask.current();
        return (t != null && t.thread_started) ? t : null;
    }

    /**
     * A call from fromNumber (display name optional) arrives for the registered user; with
     * autoAnswer the INVITE asks to be answered at once (Answer-Mode: auto). Returns the call id
     * (cid), or 0 when no user is registered.
     */
    public static int incomingCall(String fromNumber, String displayName, boolean autoAnswer) {
        AmsipTask t = task();
        if (t == null) return 0;
        synchronized (t) {
            String user = t.registeredUser();
            if (user == null) return 0;
            AmsipTask.Dialog d = new AmsipTask.Dialog();
            d.cid = nextId(t);
            d.did = nextId(t);
            d.tid = nextId(t);
            d.remoteNumber = fromNumber;
            d.remoteUri = "sip:" + fromNumber + "@" + AmsipTask.HOST;
            d.localUser = user;
            t.fDialogs.add(d);
            AmsipTask.Event e = t.callEvent(2, d, 0);
            e.tid = d.tid;
            e.method = "INVITE";
            e.requestUser = user;
            String display = (displayName != null && displayName.length() != 0) ? "\"" + displayName + "\" " : "";
            e.request("From", display + "<" + d.remoteUri + ">");
            e.request("To", "<sip:" + user + "@" + AmsipTask.HOST + ">");
            if (autoAnswer) e.request("Answer-Mode", "auto");
            t.post(e, 0);
            return d.cid;
        }
    }

    /** The far end hangs up (BYE when answered, CANCEL while ringing). */
    public static boolean remoteHangUp(int cid) {
        AmsipTask t = task();
        if (t == null) return false;
        synchronized (t) {
            AmsipTask.Dialog d = t.byCid(cid);
            if (d == null) return false;
            boolean answered = d.confirmed;
            t.terminate(d);
            if (!answered) t.post(t.callEvent(13, d, 0), 0);
            t.post(t.callEvent(answered ? 21 : 22, d, 0), 20);
            return true;
        }
    }

    /** An in-dialog NOTIFY from the platform with Event: hold, talk or reinvite. */
    public static boolean remoteEvent(int cid, String event) {
        AmsipTask t = task();
        if (t == null) return false;
        synchronized (t) {
            AmsipTask.Dialog d = t.byCid(cid);
            if (d == null) return false;
            AmsipTask.Event e = t.callEvent(14, d, 0);
            e.tid = sNextRemoteTid++;
            e.method = "NOTIFY";
            e.requestUser = d.localUser;
            e.request("Event", event);
            t.post(e, 0);
            return true;
        }
    }

    /**
     * An in-dialog REFER asking to re-target the call to referTo (sip URI); connectWithId names the
     * terminal login the platform wants it on (X-ConnectWithID), may be null.
     */
    public static boolean remoteRefer(int cid, String referTo, String connectWithId) {
        AmsipTask t = task();
        if (t == null) return false;
        synchronized (t) {
            AmsipTask.Dialog d = t.byCid(cid);
            if (d == null) return false;
            AmsipTask.Event e = t.callEvent(14, d, 0);
            e.tid = sNextRemoteTid++;
            e.method = "REFER";
            e.reason = "Refer";
            e.requestUser = d.localUser;
            e.request("Refer-To", "<" + referTo + ">");
            e.request("Referred-By", "<" + d.remoteUri + ">");
            if (connectWithId != null) e.request("X-ConnectWithID", "X-ConnectWithID: " + connectWithId);
            t.terminate(d);
            t.post(e, 0);
            return true;
        }
    }

    /** Call ids (cid) of the live dialogs with this remote number, newest last. */
    public static List<Integer> findCalls(String number) {
        List<Integer> ids = new ArrayList<>();
        AmsipTask t = AmsipTask.current();
        if (t == null) return ids;
        synchronized (t) {
            for (AmsipTask.Dialog d : t.fDialogs) {
                if (number == null || number.equals(d.remoteNumber)) ids.add(d.cid);
            }
        }
        return ids;
    }

    /** Whether the dialog is answered (and not ended). */
    public static boolean isAnswered(int cid) {
        AmsipTask t = AmsipTask.current();
        if (t == null) return false;
        synchronized (t) {
            AmsipTask.Dialog d = t.byCid(cid);
            return d != null && d.confirmed;
        }
    }

    /** Whether the far end of the dialog is on hold. */
    public static boolean isHeld(int cid) {
        AmsipTask t = AmsipTask.current();
        if (t == null) return false;
        synchronized (t) {
            AmsipTask.Dialog d = t.byCid(cid);
            return d != null && d.held;
        }
    }

    /** The user name of the newest registration, or null when none is registered. */
    public static String registeredUser() {
        AmsipTask t = AmsipTask.current();
        return t != null ? t.registeredUser() : null;
    }

    private static int nextId(AmsipTask t) {
        return t.nextId();
    }
}
