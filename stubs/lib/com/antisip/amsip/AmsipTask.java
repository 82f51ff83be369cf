package com.antisip.amsip;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the amsip native SIP/media stack (com.antisip.amsip.AmsipTask), which cannot be had
 * here: it is a device-level library that no registry serves. This plain stand-in plays both the
 * stack and the network behind it (see {@link AmsipNetwork} for the network's side). It accepts every
 * call the softphone engine makes, keeps registrations and dialogs in memory, and feeds back the
 * stack's events the way the engine reads them: each event is a Message to the Handler given to
 * {@link #start(Handler)}, what = event type (eXosip2 numbering: 0/1 REGISTER success/failure,
 * 2 incoming INVITE, 4 no answer, 5 proceeding, 6 ringing, 7 answered, 8-11 failures, 12 ACK,
 * 13 cancelled, 14 in-dialog request, 16 answer to an in-dialog request, 21/22 closed/released),
 * obj = a Long handle read through the ameventget* accessors and freed by ameventrelease; and a
 * tick (what = -1) every second. Headers come back as the engine expects them (with "Name: " for
 * CallLineID, X-ConnectWithID, Min-Expires and Service-Info; bare values otherwise). No audio or
 * packet is sent; media counters grow with the time a dialog is answered.
 */
public class AmsipTask {
    public static final int eBandwidthfield_incoming_received = 0;
    public static final int eBandwidthfield_incoming_expected = 1;
    public static final int eBandwidthfield_incoming_packetloss = 2;
    public static final int eBandwidthfield_incoming_outoftime = 3;
    public static final int eBandwidthfield_incoming_notplayed = 4;
    public static final int eBandwidthfield_incoming_discarded = 5;
    public static final int eBandwidthfield_outgoing_sent = 6;

    static final String TAG = "amsip-standin";
    static final long TICK_MS = 1000;
    static final String HOST = "127.0.0.1";

    private static AmsipTask sTask;

    /** True while events are delivered (between start and stop). */
    public boolean thread_started = false;

    private Handler fHandler;
    private final Runnable fTick = new Runnable() {
        @Override
        public void run() {
            Handler h = fHandler;
            if (thread_started && h != null) {
                h.sendMessage(Message.obtain(h, -1));
                h.postDelayed(this, TICK_MS);
            }
        }
    };

    private long fNextHandle = 1;
    private int fNextId = 1;
    private final Map<Long, Event> fEvents = new HashMap<>();
    private final Map<Long, long[]> fStats = new HashMap<>();
    final Map<Integer, Registration> fRegistrations = new HashMap<>();
    final List<Dialog> fDialogs = new ArrayList<>();
    /** Passwords by SIP user name, as set by amoptionsetpasswordforusername. */
    final Map<String, String> fPasswords = new HashMap<>();
    private final Map<Integer, Integer> fIntOptions = new HashMap<>();
    private final Map<Integer, String> fStringOptions = new HashMap<>();
    private String fUserAgent = "";
    private String fTransport = null;

    /** One event as the stack reports it. */
    static class Event {
        int what, rid, cid, did, tid, status;
        String reason, method, requestUser;
        final Map<String, List<String>> requestHeaders = new HashMap<>();
        final Map<String, List<String>> responseHeaders = new HashMap<>();

        Event request(String name, String value) {
            add(requestHeaders, name, value);
            return this;
        }

        Event response(String name, String value) {
            add(responseHeaders, name, value);
            return this;
        }

        private static void add(Map<String, List<String>> map, String name, String value) {
            if (value == null) return;
            String key = name.toLowerCase();
            List<String> l = map.get(key);
            if (l == null) {
                l = new ArrayList<>();
                map.put(key, l);
            }
            l.add(value);
        }
    }

    /** A REGISTER kept refreshed by the stack. */
    static class Registration {
        int rid;
        String user;
        int expires;
        Runnable refresh;
    }

    /** A call dialog and what the far end does. */
    static class Dialog {
        int cid, did, tid;
        boolean outgoing;
        String remoteUri;
        String remoteNumber;
        String localUser;
        boolean confirmed;
        boolean terminated;
        boolean held;
        long answeredAt;
        final List<Runnable> pending = new ArrayList<>();
    }

    public static synchronized AmsipTask getAmsipTask() {
        if (sTask == null) sTask = new AmsipTask();
        return sTask;
    }

    /** The running stack, or null when none was made. */
    static synchronized AmsipTask current() {
        return sTask;
    }

    // ---------------------------------------------------------------- lifecycle

    public int aminit(int debugLevel) {
        Log.d(TAG, "aminit " + debugLevel);
        return 0;
    }

    public void registeraudio() {
        AudioInput.beready = false;
        AudioOutput.beready = false;
    }

    public synchronized void start(Handler h) {
        if (thread_started && h == fHandler) return;
        if (fHandler != null) fHandler.removeCallbacks(fTick);
        fHandler = h;
        thread_started = true;
        h.postDelayed(fTick, TICK_MS);
    }

    public synchronized void stop() {
        thread_started = false;
        if (fHandler != null) {
            fHandler.removeCallbacks(fTick);
            for (Registration r : fRegistrations.values()) {
                if (r.refresh != null) fHandler.removeCallbacks(r.refresh);
            }
            for (Dialog d : fDialogs) cancelPending(d);
        }
    }

    /** Drops every registration and dialog, as after a transport loss. */
    public synchronized void amreset(int level) {
        stop();
        fRegistrations.clear();
        fDialogs.clear();
        fTransport = null;
    }

    public synchronized void amquit() {
        amreset(0);
        fEvents.clear();
        fStats.clear();
        fPasswords.clear();
    }

    public synchronized int amnetworkstart(String transport, int port) {
        fTransport = transport;
        return 0;
    }

    // ---------------------------------------------------------------- options

    public void amoptionsetuseragent(String ua) { fUserAgent = ua; }

    public String amoptiongetversion() { return "standin-1.0"; }

    public void amcodecinfomodify(int index, int enable, String name, int payload, int a, int b) { }

    public void amcodecattrmodify(int a, int b) { }

    public void amvideocodecattrmodify(int a, int b) { }

    public void amoptionsetaudiooptioninteger(int key, int value) { fIntOptions.put(key, value); }

    public void amoptionenablewebrtcapm(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k) { }

    public void amoptionsetoptioninteger(int key, int value) { fIntOptions.put(key, value); }

    public void amoptionsetoptionstring(int key, String value) { fStringOptions.put(key, value); }

    public void amoptionsetdnscapabilities(int value) { }

    public void amoptionsetsupportedextensions(String value) { }

    public void amoptionenablesessiontimers(int value) { }

    public void amoptionsetinitialaudioport(int value) { }

    public void amoptionselectinsoundcard(int value) { }

    public void amoptionselectoutsoundcard(int value) { }

    public void amoptionsetallowedmethods(String value) { }

    public void amoptionsetaudiodscp(int value) { }

    public synchronized void amoptionsetpasswordforusername(String username, String realm, String authUser, String password) {
        fPasswords.put(username.toLowerCase(), password);
    }

    // ---------------------------------------------------------------- registration
    // Not visible in the app's code (the terminal's REGISTER call is its own): start, refresh and
    // stop a registration. The rid returned is the one the REGISTER events carry.

    /** Sends REGISTER for identity (sip:user@server) with the given expiry; returns its rid. */
    public synchronized int amregisterstart(String identity, String registrar, int expires) {
        Registration r = new Registration();
        r.rid = fNextId++;
        r.user = userOf(identity);
        r.expires = expires;
        fRegistrations.put(r.rid, r);
        answerRegister(r);
        return r.rid;
    }

    /** Stops refreshing and unregisters. */
    public synchronized int amregisterstop(int rid) {
        Registration r = fRegistrations.remove(rid);
        if (r == null) return -1;
        if (r.refresh != null && fHandler != null) fHandler.removeCallbacks(r.refresh);
        return 0;
    }

    private void answerRegister(final Registration r) {
        int code = AmsipNetwork.sRegisterAnswer;
        String pwd = fPasswords.get(r.user.toLowerCase());
        if (code == 200) code = AmsipNetwork.checkAccount(r.user, pwd);
        Event e = new Event();
        e.rid = r.rid;
        if (code == 200) {
            e.what = 0;
            e.status = 200;
            e.reason = "OK";
            e.request("Expires", String.valueOf(r.expires));
            e.response("Contact", "<sip:" + r.user + "@" + HOST + ">;expires=" + r.expires);
            if (r.refresh == null) {
                r.refresh = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AmsipTask.this) {
                            if (fRegistrations.get(r.rid) == r && thread_started) answerRegister(r);
                        }
                    }
                };
            }
            if (fHandler != null && r.expires > 0) {
                fHandler.removeCallbacks(r.refresh);
                fHandler.postDelayed(r.refresh, r.expires * 900L);
            }
        } else {
            e.what = 1;
            e.status = code;
            e.reason = reasonOf(code);
            if (code == 423) e.response("Min-Expires", "Min-Expires: " + Math.max(r.expires * 2, 60));
            fRegistrations.remove(r.rid);
        }
        post(e, 100);
    }

    /** The user name of the newest live registration, or null. */
    synchronized String registeredUser() {
        Registration last = null;
        for (Registration r : fRegistrations.values()) {
            if (last == null || r.rid > last.rid) last = r;
        }
        return last != null ? last.user : null;
    }

    // ---------------------------------------------------------------- events

    public synchronized int ameventgetrid(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.rid : 0;
    }

    public synchronized int ameventgetcid(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.cid : 0;
    }

    public synchronized int ameventgetdid(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.did : 0;
    }

    public synchronized int ameventgettid(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.tid : 0;
    }

    public synchronized int ameventgetstatuscode(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.status : 0;
    }

    public synchronized String ameventgetreason(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.reason : null;
    }

    public synchronized String ameventgetrequestheader(long ev, String name, int index) {
        Event e = fEvents.get(ev);
        return e != null ? header(e.requestHeaders, name, index) : null;
    }

    public synchronized String ameventgetresponseheader(long ev, String name, int index) {
        Event e = fEvents.get(ev);
        return e != null ? header(e.responseHeaders, name, index) : null;
    }

    public synchronized String ameventgetrequestusername(long ev) {
        Event e = fEvents.get(ev);
        return e != null ? e.requestUser : null;
    }

    public synchronized String ameventgetmethod(long ev) {
        Event e = fEvents.get(ev);
        return (e != null && e.method != null) ? e.method : "";
    }

    public synchronized void ameventrelease(long ev) {
        fEvents.remove(ev);
    }

    public String ammessageaddheadertouri(String uri, String header, String value) {
        if (uri == null) return null;
        String enc;
        try {
            enc = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            enc = value;
        }
        return uri + (uri.indexOf('?') >= 0 ? "&" : "?") + header + "=" + enc;
    }

    private static String header(Map<String, List<String>> map, String name, int index) {
        List<String> l = map.get(name.toLowerCase());
        return (l != null && index >= 0 && index < l.size()) ? l.get(index) : null;
    }

    /** Queues an event for the engine after delayMs. */
    synchronized void post(Event e, long delayMs) {
        if (fHandler == null) return;
        long handle = fNextHandle++;
        fEvents.put(handle, e);
        fHandler.sendMessageDelayed(Message.obtain(fHandler, e.what, Long.valueOf(handle)), delayMs);
    }

    /** Runs a step of the far end after delayMs, unless the dialog ends first. */
    synchronized void later(final Dialog d, final Runnable step, long delayMs) {
        if (fHandler == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (AmsipTask.this) {
                    d.pending.remove(this);
                    if (!d.terminated) step.run();
                }
            }
        };
        d.pending.add(r);
        fHandler.postDelayed(r, delayMs);
    }

    private void cancelPending(Dialog d) {
        if (fHandler != null) {
            for (Runnable r : d.pending) fHandler.removeCallbacks(r);
        }
        d.pending.clear();
    }

    Event callEvent(int what, Dialog d, int status) {
        Event e = new Event();
        e.what = what;
        e.cid = d.cid;
        e.did = d.did;
        e.status = status;
        e.reason = status != 0 ? reasonOf(status) : null;
        return e;
    }

    /** Ends the dialog on the network side; nothing more happens for it. */
    void terminate(Dialog d) {
        d.terminated = true;
        cancelPending(d);
        fDialogs.remove(d);
    }

    // ---------------------------------------------------------------- sessions

    synchronized int nextId() {
        return fNextId++;
    }

    synchronized Dialog byCid(int cid) {
        for (Dialog d : fDialogs) if (d.cid == cid) return d;
        return null;
    }

    synchronized Dialog byDid(int did) {
        if (did <= 0) return null;
        for (Dialog d : fDialogs) if (d.did == did) return d;
        return null;
    }

    /** INVITE to toUri; the far end then proceeds, rings and answers (or fails) as the network says. */
    public synchronized int amsessionstart(String fromIdentity, String toUri, String proxy, String route) {
        if (fTransport == null || toUri == null || toUri.length() == 0) return -1;
        final Dialog d = new Dialog();
        d.cid = fNextId++;
        d.outgoing = true;
        d.remoteUri = stripBrackets(toUri);
        d.remoteNumber = userOf(d.remoteUri);
        d.localUser = userOf(fromIdentity);
        fDialogs.add(d);
        final int code = AmsipNetwork.answerCodeFor(d.remoteNumber);
        later(d, new Runnable() {
            @Override
            public void run() {
                d.did = fNextId++;
                post(callEvent(5, d, 100).request("To", "<" + d.remoteUri + ">"), 0);
            }
        }, 100);
        if (code == 200 || code == 0) {
            later(d, new Runnable() {
                @Override
                public void run() {
                    post(callEvent(6, d, 180).request("To", "<" + d.remoteUri + ">"), 0);
                }
            }, 300);
        }
        if (code == 200) {
            later(d, new Runnable() {
                @Override
                public void run() {
                    d.confirmed = true;
                    d.answeredAt = SystemClock.elapsedRealtime();
                    post(callEvent(7, d, 200), 0);
                }
            }, 300 + AmsipNetwork.sAnswerDelayMs);
        } else {
            final int what = code == 0 ? 4 : code < 400 ? 8 : code < 500 ? 9 : code < 600 ? 10 : 11;
            later(d, new Runnable() {
                @Override
                public void run() {
                    post(callEvent(what, d, code), 0);
                    terminate(d);
                    post(callEvent(22, d, 0), 50);
                }
            }, code == 0 ? 300 + AmsipNetwork.sNoAnswerTimeoutMs : 400);
        }
        return d.cid;
    }

    /** Answers an incoming INVITE: 1xx keeps it ringing, 2xx connects it (the ACK follows), others end it. */
    public synchronized int amsessionanswer(int tid, int did, int code, int withSdp) {
        Dialog d = byDid(did);
        if (d == null || d.outgoing || d.confirmed) return -1;
        if (code < 200) return 0;
        if (code < 300) {
            d.confirmed = true;
            d.answeredAt = SystemClock.elapsedRealtime();
            post(callEvent(12, d, 0), 50);
        } else {
            terminate(d);
            post(callEvent(22, d, 0), 50);
        }
        return 0;
    }

    /**
     * Not visible in the app's code (the terminal's deflect is its own): answers a ringing INVITE
     * with 302 Moved Temporarily towards contactUri; the far end goes there and this dialog ends.
     */
    public synchronized int amsessionredirect(int tid, int did, String contactUri) {
        Dialog d = byDid(did);
        if (d == null || d.outgoing || d.confirmed || contactUri == null) return -1;
        Log.d(TAG, "302 " + d.cid + " -> " + contactUri);
        AmsipNetwork.arrive(userOf(contactUri), d.remoteNumber);
        terminate(d);
        post(callEvent(22, d, 0), 50);
        return 0;
    }

    public synchronized int amsessionanswerrequest(int tid, int did, int code) {
        return byDid(did) != null ? 0 : -1;
    }

    /** BYE when answered, CANCEL (or decline) otherwise; the stack then reports the end. */
    public synchronized int amsessionstop(int cid, int did, int code) {
        Dialog d = byCid(cid);
        if (d == null) return -1;
        boolean wasConfirmed = d.confirmed;
        terminate(d);
        if (wasConfirmed) {
            Event e = callEvent(16, d, 200);
            e.method = "BYE";
            post(e, 100);
        } else {
            post(callEvent(22, d, 0), 50);
        }
        return 0;
    }

    private int reinvite(int did, boolean hold) {
        final Dialog d = byDid(did);
        if (d == null || !d.confirmed) return -1;
        d.held = hold;
        later(d, new Runnable() {
            @Override
            public void run() {
                post(callEvent(7, d, 200), 0);
            }
        }, 100);
        return 0;
    }

    public synchronized int amsessionhold(int did, String holdMusicFile) { return reinvite(did, true); }

    public synchronized int amsessionoffhold(int did) { return reinvite(did, false); }

    public synchronized int amsessioninactive(int did) { return reinvite(did, true); }

    public synchronized int amsessionrefresh(int did) {
        Dialog d = byDid(did);
        return d == null ? -1 : reinvite(did, d.held);
    }

    /**
     * REFER: accepted with 202; the far end then goes to referTo and leaves this dialog. With a
     * Replaces part (attended transfer) the replaced dialog ends too.
     */
    public synchronized int amsessionrefer(int did, final String referTo, String referredBy) {
        final Dialog d = byDid(did);
        if (d == null || !d.confirmed || referTo == null) return -1;
        Event e = callEvent(16, d, 202);
        e.method = "REFER";
        post(e, 100);
        later(d, new Runnable() {
            @Override
            public void run() {
                int p = referTo.indexOf("Replaces=dlg-");
                if (p >= 0) {
                    String n = referTo.substring(p + "Replaces=dlg-".length()).replaceAll("[^0-9].*$", "");
                    Dialog other = n.length() > 0 ? byDid(Integer.parseInt(n)) : null;
                    if (other != null) {
                        terminate(other);
                        post(callEvent(21, other, 0), 0);
                    }
                }
                AmsipNetwork.arrive(userOf(referTo), d.remoteNumber);
                terminate(d);
                post(callEvent(21, d, 0), 0);
            }
        }, 300);
        return 0;
    }

    /** The URI that replaces this dialog, for an attended transfer to it. */
    public synchronized String amsessiongetreferto(int did) {
        Dialog d = byDid(did);
        return d != null ? d.remoteUri + "?Replaces=dlg-" + d.did : null;
    }

    public synchronized int amsessionmute(int did) { return byDid(did) != null ? 0 : -1; }

    public synchronized int amsessionunmute(int did) { return byDid(did) != null ? 0 : -1; }

    public synchronized int amsessionsenddtmfwithduration(int did, String digit, int ms) {
        Dialog d = byDid(did);
        return d == null || !d.confirmed ? -1 : 0;
    }

    public synchronized int amsessionsendrtpdtmf(int did, String digit) {
        return amsessionsenddtmfwithduration(did, digit, 0);
    }

    public synchronized int amsessionaddvideo(int did) { return byDid(did) != null ? 0 : -1; }

    public synchronized int amsessionstopvideo(int did) { return byDid(did) != null ? 0 : -1; }

    public synchronized int amsessionrejectvideo(int did, int reject) { return byDid(did) != null ? 0 : -1; }

    // ---------------------------------------------------------------- media statistics

    /** A new statistics handle for an answered dialog (0 before the answer or when gone). */
    public synchronized long amsessiongetaudiobandwidth(int did) {
        Dialog d = byDid(did);
        if (d == null || !d.confirmed) return 0;
        long packets = (SystemClock.elapsedRealtime() - d.answeredAt) / 20; // 20 ms frames
        long[] s = new long[8];
        s[eBandwidthfield_incoming_received] = packets;
        s[eBandwidthfield_incoming_expected] = packets;
        s[eBandwidthfield_outgoing_sent] = d.held ? 0 : packets;
        s[7] = d.held ? 0 : 1;
        long h = fNextHandle++;
        fStats.put(h, s);
        return h;
    }

    /** Download rate in kbit/s: 64 while media flows, 0 on hold. */
    public synchronized float amsessiongetbandwidthdownloadrate(long h) {
        long[] s = fStats.get(h);
        return (s != null && s[7] != 0) ? 64f : 0f;
    }

    public synchronized int amsessionbandwidthgetvalue(long h, int field) {
        long[] s = fStats.get(h);
        return (s != null && field >= 0 && field < 7) ? (int) s[field] : 0;
    }

    public synchronized int amsessionbandwidthcalcdiff(long hNew, long hOld, int field) {
        return amsessionbandwidthgetvalue(hNew, field) - amsessionbandwidthgetvalue(hOld, field);
    }

    public synchronized void ambandwidthrelease(long h) {
        fStats.remove(h);
    }

    // ---------------------------------------------------------------- helpers

    static String stripBrackets(String uri) {
        String u = uri.trim();
        int lt = u.indexOf('<');
        if (lt >= 0) {
            int gt = u.indexOf('>', lt);
            u = u.substring(lt + 1, gt > lt ? gt : u.length());
        }
        return u;
    }

    /** "sip:200@pbx;x" or "<sip:200@pbx>" gives "200". */
    static String userOf(String uri) {
        if (uri == null) return "";
        String u = stripBrackets(uri);
        int colon = u.indexOf(':');
        if (colon >= 0) u = u.substring(colon + 1);
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(0, at);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        return u;
    }

    static String reasonOf(int code) {
        switch (code) {
            case 0: return null;
            case 100: return "Trying";
            case 180: return "Ringing";
            case 200: return "OK";
            case 202: return "Accepted";
            case 302: return "Moved Temporarily";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 423: return "Interval Too Brief";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "Error " + code;
        }
    }
}
