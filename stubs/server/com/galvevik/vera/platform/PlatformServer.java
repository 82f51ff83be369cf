/*
 * Serves HTTP on the loopback address. handle parses each exchange into a Req and calls route
 * under the instance lock, which incomingCall, callers and reset also hold, so requests and test
 * calls all see one state. route answers kept files, login and the password-reset page without a
 * session. Every other request needs a session named by the X-application header: special
 * resources such as calls, presence, chat threads and avatars go to their own handlers, and all
 * other paths go to store. The constructor calls reset but does not listen; start or main does
 * that. A handler's exception becomes a 500 JSON error.
 */
package com.galvevik.vera.platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the telephony platform (its REST router under /restletrouter/), which cannot be had
 * here: a server that commands phones. This plain HTTP server on 127.0.0.1 answers the requests the
 * app makes from accounts and data kept in memory, seeded from platform-seed.json beside this file;
 * what one request writes, the next one reads. Nothing here is taken from the real platform.
 *
 * Data: "paths" maps a request path to its JSON (shared by every account), "userPaths" the same per
 * account (read first). A JSON object with an "items" or "results" array is a collection: GET pages
 * it (offset, length, search), POST adds an element, and an element is reached by its restUri or by
 * an id after the collection path (PUT merges, DELETE removes). Other paths store what is written.
 */
public class PlatformServer {

    /** The app's setting (RestTarget.PLATFORM_URL_SETTING) that points it at a platform. */
    public static final String SETTING = "vera.platform.url";
    public static final String ROUTER = "/restletrouter/";
    private static final String AUTH = ROUTER + "v2/mobile/auth/";

    private final HttpServer http;
    private final String base;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final AtomicInteger ids = new AtomicInteger(5000);

    private JsonObject seed;
    private Map<String, JsonElement> shared;
    private Map<String, Map<String, JsonElement>> perUser;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> pendingTwoStep = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Requests seen, "METHOD path", newest last (for tests and the log). */
    public final List<String> requests = new ArrayList<>();

    static class Session {
        JsonObject account;
        String token;
        String cookie;
        String code;
        final Set<String> listeners = new HashSet<>();
    }

    public PlatformServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stand-in");
            t.setDaemon(true);
            return t;
        }));
        reset();
    }

    /** Starts on a free port. */
    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer(0);
        server.http.start();
        return server;
    }

    public String getUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to the seed data; every session ends. */
    public synchronized void reset() {
        seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        shared = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("paths").entrySet()) {
            shared.put(e.getKey(), e.getValue().deepCopy());
        }
        perUser = new HashMap<>();
        JsonObject users = seed.getAsJsonObject("userPaths");
        for (Map.Entry<String, JsonElement> u : users.entrySet()) {
            Map<String, JsonElement> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : u.getValue().getAsJsonObject().entrySet()) {
                m.put(e.getKey(), e.getValue().deepCopy());
            }
            perUser.put(u.getKey(), m);
        }
        sessions.clear();
        pendingTwoStep.clear();
        files.clear();
        requests.clear();
        // the accounts this platform owns on the SIP registrar and the chat server (stand-ins in the app's class loader)
        System.setProperty("com.antisip.amsip.network.accounts", sipAccounts().toString());
        System.setProperty("org.matrix.androidsdk.server.accounts", seed.getAsJsonObject("chatAccounts").toString());
        chat("reset"); // the app's chat server, when it runs
    }

    /** The SIP accounts that the logins hand out: user "registerId.community" (and the secure one) and device password. */
    private JsonObject sipAccounts() {
        JsonObject out = new JsonObject();
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            if (!a.getAsJsonObject().has("login")) continue;
            JsonObject login = seed.getAsJsonObject("login").deepCopy();
            merge(login, a.getAsJsonObject().getAsJsonObject("login"));
            for (String p : new String[]{"", "E2EE_"}) {
                if (str(login, p + "registerId") != null) out.addProperty(str(login, p + "registerId") + "." + str(login, "community"), str(login, p + "devicePassword"));
            }
        }
        return out;
    }

    private static String readSeed() {
        try (InputStream in = PlatformServer.class.getResourceAsStream("platform-seed.json")) {
            if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        File file = new File(System.getProperty("vera.platform.seed",
                "stubs/server/com/galvevik/vera/platform/platform-seed.json"));
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("platform-seed.json not found: " + file.getAbsolutePath(), e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** One answer: status, JSON or raw bytes, extra headers. */
    static class Answer {
        int status = 200;
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Answer header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    private Answer json(int status, JsonElement body) {
        Answer a = new Answer();
        a.status = status;
        a.bytes = gson.toJson(body).replace("{base}", base).replace("{host}", "127.0.0.1").getBytes(StandardCharsets.UTF_8);
        return a;
    }

    private Answer error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("firstMessage", message);
        o.addProperty("exceptionId", UUID.randomUUID().toString());
        return json(status, o);
    }

    /** What the handlers read of a request. */
    static class Req {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        HttpExchange ex;
        byte[] body;
        Session session;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonElement json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Req req = new Req();
            req.ex = ex;
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    req.query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            req.body = readAll(ex.getRequestBody());
            synchronized (this) {
                requests.add(req.method + " " + req.path);
                answer = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(500, "ERR_INTERNAL", String.valueOf(e));
        }
        for (Map.Entry<String, List<String>> h : answer.headers.entrySet()) {
            for (String v : h.getValue()) ex.getResponseHeaders().add(h.getKey(), v);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        byte[] bytes = answer.bytes == null ? new byte[0] : answer.bytes;
        ex.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Answer route(Req req) {
        String p = req.path;
        if (files.containsKey(p) && req.method.equals("GET")) {
            Answer a = new Answer();
            a.bytes = files.get(p);
            a.type = p.endsWith(".wav") ? "audio/wav" : "image/png";
            return a;
        }
        if (p.equals(AUTH + "MobileLogin") && req.method.equals("POST")) return login(req);
        if (p.equals(AUTH + "Sspr")) {
            JsonObject o = new JsonObject();
            o.addProperty("sspr", base + "/sspr");
            return json(200, o);
        }
        if (p.equals("/sspr")) {
            Answer a = new Answer();
            a.type = "text/html; charset=utf-8";
            a.bytes = "<html><body><h1>Password reset</h1><p>Stand-in of the platform's password reset page.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            return a;
        }
        if (!p.startsWith(ROUTER)) return error(404, "ERR_NOT_FOUND", p);

        String token = req.header("X-application");
        req.session = token == null ? null : sessions.get(token);
        if (req.session == null) return error(401, "ROUTER_ERR_SESSION_EXPIRED", "No session for this application token");

        if (p.equals(AUTH + "MobileLogout")) {
            sessions.remove(req.session.token);
            return json(200, new JsonObject());
        }
        if (p.equals(AUTH + "KeepAlive")) return json(200, new JsonObject());
        if (p.startsWith(ROUTER + "v2/mobile/realtime/")) {
            String name = p.substring((ROUTER + "v2/mobile/realtime/").length());
            if (req.method.equals("DELETE")) req.session.listeners.remove(name);
            else req.session.listeners.add(name);
            return json(200, new JsonObject());
        }
        if (p.startsWith(ROUTER + "FilesService/avatar")) return avatar(req);
        if (p.equals(ROUTER + "v2/mobile/history/Notifications") && req.method.equals("GET")) return counters(req);
        if (p.equals(ROUTER + "v2/mobile/service/openNumber") && req.method.equals("POST")) return openNumber(req);
        if (req.method.equals("POST") && (p.endsWith("/loginUser") || p.endsWith("/logoutUser"))) return groupMember(req);
        if (p.equals(ROUTER + "v2/mobile/config/Password") && req.method.equals("PUT")) return password(req);
        if (p.equals(ROUTER + "v2/mobile/config/Presence")) return presence(req);
        if (p.startsWith(ROUTER + "v2/mobile/mtrx/")) return communityRooms(req);
        if (p.equals(ROUTER + "v2/mobile/service/ACDAgent/pause")) return acdPause(req);
        if (p.startsWith(ROUTER + "v2/mobile/config/CallerId/") && req.method.equals("PUT")) return callerId(req);
        if (p.startsWith(ROUTER + "v2/mobile/config/CallerId/") && get(req, p) == null && myself(req).has("customCallerIDs")) {
            return json(200, myself(req).get("customCallerIDs"));
        }
        if (p.contains("/substitutes")) return substitutes(req);
        if (p.equals(CALLS) || p.startsWith(CALLS + "/")) return callControl(req);
        if (p.equals(ROUTER + "v2/mobile/messaging/InstantMessage") && req.method.equals("POST")) return sendIM(req);
        if (p.startsWith(CHAT + "/") && req.method.equals("GET") && get(req, p) == null) {
            String thread = threadOf(req, p.substring(CHAT.length() + 1));
            if (thread != null) req.path = p = CHAT + "/" + thread;
            else return json(200, newThread(req, p.substring(CHAT.length() + 1)));
        }
        JsonObject read = p.startsWith(CHAT + "/") && req.method.equals("GET") ? summaryOf(req, p.substring(CHAT.length() + 1)) : null;
        if (read != null) read.addProperty("unreadMessageCount", 0); // the thread is read now
        if (p.equals(MYSELF)) presenceNow(req);
        Answer answer = store(req);
        if (p.equals(ROUTER + "v2/mobile/history/CallLog") && req.method.equals("GET") && answer.status == 200) {
            own(req, p); // the calls seen in the history count as read from now on
            String seen = new String(answer.bytes, StandardCharsets.UTF_8);
            for (JsonElement e : elements(get(req, p))) {
                if (seen.contains("\"" + str(e.getAsJsonObject(), "callHistoryId") + "\"")) e.getAsJsonObject().addProperty("read", true);
            }
        }
        if (p.equals(MYSELF) && req.method.equals("PUT")) {
            JsonObject c = contact(req, str(req.session.account, "contactId"));
            if (c != null && c.has("publicInfo")) c.getAsJsonObject("publicInfo").add("customPresenceState", myself(req).getAsJsonObject("user").get("customPresenceState"));
        }
        if (p.equals(MYSELF) && req.method.equals("GET") && answer.status == 200) {
            JsonObject profile = JsonParser.parseString(new String(answer.bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            profile.add("forwardings", forwardings(req));
            return json(200, profile);
        }
        if (p.startsWith(ROUTER + "v2/mobile/directory/") && req.method.equals("GET") && answer.status == 200) {
            return json(200, busy(JsonParser.parseString(new String(answer.bytes, StandardCharsets.UTF_8))));
        }
        return answer;
    }

    /** Directory entries of users in one of the calls kept here show as busy. */
    private JsonElement busy(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) busy(x);
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        if (o.get("publicInfo") instanceof JsonObject && inCall(str(o, "contactId"), str(o.getAsJsonObject("publicInfo"), "addressNumber"))) {
            o.getAsJsonObject("publicInfo").addProperty("telephonicState", "busy");
        }
        for (Map.Entry<String, JsonElement> m : o.entrySet()) busy(m.getValue());
        return e;
    }

    /** Whether the user of this contact has a line of its own, or is the far end (or a party) of another's. */
    private boolean inCall(String contactId, String number) {
        for (Map.Entry<String, Map<String, JsonElement>> u : perUser.entrySet()) {
            String lines = String.valueOf(u.getValue().get(CALLS));
            if (lines.contains("callId") && contactId != null && contactId.equals(str(account(u.getKey()), "contactId"))) return true;
            if (number != null && lines.contains("\"displayedNumber\":\"" + number + "\"")) return true;
        }
        return false;
    }

    private static final String MYSELF = ROUTER + "v2/mobile/config/Myself";
    private static final String CONTACTS = ROUTER + "v2/mobile/directory/all/contacts";
    private static final String CHAT = ROUTER + "v2/mobile/history/ChatThread";
    private static final String CALLS = ROUTER + "v2/mobile/callcontrol/Calls";
    static final int CONNECTED = 1, RINGING = 2, ON_HOLD = 4, DIALING = 5;

    private JsonArray calls(String user) {
        Map<String, JsonElement> data = perUser.computeIfAbsent(user, k -> new LinkedHashMap<>());
        JsonElement e = data.get(CALLS);
        if (e == null) {
            JsonObject o = new JsonObject();
            o.add("calls", new JsonArray());
            data.put(CALLS, e = o);
        }
        return e.getAsJsonObject().getAsJsonArray("calls");
    }

    private JsonObject party(Req req, String number) {
        JsonObject o = new JsonObject();
        o.addProperty("displayedNumber", number);
        o.addProperty("displayedLabel", number);
        o.add("displayedPhoto", JsonNull.INSTANCE);
        JsonArray all = elements(shared.get(CONTACTS));
        for (JsonElement c : all == null ? new JsonArray() : all) {
            if (number != null && c.toString().contains("\"" + number + "\"")) {
                o.addProperty("displayedLabel", str(c.getAsJsonObject(), "displayName"));
                JsonObject pub = c.getAsJsonObject().getAsJsonObject("publicInfo");
                if (pub != null && pub.has("urlPhoto")) o.add("displayedPhoto", pub.get("urlPhoto"));
                break;
            }
        }
        o.addProperty("callState", CONNECTED);
        return o;
    }

    /** A call line with the actions its state allows. */
    private static void state(JsonObject call, int state) {
        call.addProperty("callState", state);
        int[] actions;
        switch (state) {
            case RINGING: actions = call.get("isIncoming").getAsBoolean() ? new int[]{402, 406} : new int[]{}; break;
            case CONNECTED: actions = new int[]{404, 408, 409, 414, call.get("isRecording").getAsBoolean() ? 411 : 410,
                    call.get("isGSMCall").getAsBoolean() ? 412 : 413}; break;
            case ON_HOLD: actions = new int[]{405, 408, 409}; break;
            default: actions = new int[]{};
        }
        JsonArray a = new JsonArray();
        for (int x : actions) a.add(x);
        call.add("supportedActions", a);
    }

    /** A new line of this account: incoming (ringing) or set up by the platform (dialing). */
    private JsonObject newCall(Req req, String user, String number, boolean incoming, boolean gsm) {
        JsonObject call = party(req, number);
        call.addProperty("callId", "CALL-" + ids.incrementAndGet());
        call.addProperty("isIncoming", incoming);
        call.addProperty("isRecording", false);
        call.addProperty("isConference", false);
        call.addProperty("isConferenceMaster", false);
        call.add("parties", new JsonArray());
        call.addProperty("isGSMCall", gsm);
        call.addProperty("isSecuredCall", false);
        state(call, incoming ? RINGING : DIALING);
        calls(user).add(call);
        return call;
    }

    /**
     * An incoming call for this account, as the network would bring it (for tests and the start);
     * the app learns of it by its realtime listener / GET Calls.
     */
    public synchronized String incomingCall(String user, String fromNumber) {
        return incomingCall(user, fromNumber, false);
    }

    /** The same, ringing on the user's mobile (GSM) when gsm. */
    public synchronized String incomingCall(String user, String fromNumber, boolean gsm) {
        return str(newCall(null, user, fromNumber, true, gsm), "callId");
    }

    /**
     * Call control: GET the lines; POST Calls {destination, origin} sets up a call (dialing, the
     * far end answers at the next look); POST Calls/<id>/<Action> acts on a line.
     */
    private Answer callControl(Req req) {
        String user = str(req.session.account, "user");
        JsonArray lines = calls(user);
        if (req.path.equals(CALLS)) {
            if (req.method.equals("POST")) {
                // the platform rings the user's mobile (when GSM is allowed) or desk phone, then the destination
                String destination = str(req.json().getAsJsonObject(), "destination");
                if (destination == null || destination.isEmpty()) return error(400, "ERR_NO_DESTINATION", "No destination");
                JsonElement gsm = myself(req).get("isGSMAllowed");
                return json(200, newCall(req, user, destination, false, gsm == null || gsm.getAsBoolean()));
            }
            JsonObject out = new JsonObject();
            out.add("calls", lines.deepCopy());
            for (JsonElement c : lines) {
                if (c.getAsJsonObject().get("callState").getAsInt() == DIALING) state(c.getAsJsonObject(), CONNECTED);
            }
            return json(200, out);
        }
        String[] parts = req.path.substring(CALLS.length() + 1).split("/");
        JsonObject call = null, other = null;
        JsonObject body = req.json().isJsonObject() ? req.json().getAsJsonObject() : new JsonObject();
        for (JsonElement c : lines) {
            if (parts[0].equals(str(c.getAsJsonObject(), "callId"))) call = c.getAsJsonObject();
            if (str(body, "withCallId") != null && str(body, "withCallId").equals(str(c.getAsJsonObject(), "callId"))) other = c.getAsJsonObject();
        }
        if (call == null) return error(404, "ERR_NO_CALL", "No call " + parts[0]);
        if (parts.length == 1) return json(200, call);
        int code = Arrays.asList("Answer", "", "Hold", "Unhold", "Redirect", "", "Transfer", "Merge", "StartRecording",
                "StopRecording", "Toggle", "Toggle", "AddParty").indexOf(parts[1]) + 402;
        boolean allowed = parts[1].equals("Drop");
        for (JsonElement a : call.getAsJsonArray("supportedActions")) {
            allowed |= a.getAsInt() == code || (parts[1].equals("Toggle") && (a.getAsInt() == 412 || a.getAsInt() == 413));
        }
        if (!allowed) return error(409, "ERR_ACTION_NOT_SUPPORTED", parts[1] + " is not possible on this call now");
        if (parts[1].equals("Answer") || parts[1].equals("Unhold")) {
            for (JsonElement c : lines) if (c != call && c.getAsJsonObject().get("callState").getAsInt() == CONNECTED) state(c.getAsJsonObject(), ON_HOLD);
        }
        switch (parts[1]) {
            case "Answer": case "Unhold": state(call, CONNECTED); break;
            case "Hold": state(call, ON_HOLD); break;
            case "Drop": lines.remove(call); break;
            case "Redirect":
                // the caller goes to the destination: it rings there (the account with that number, or the number itself)
                String to = str(body, "destination");
                if (to == null || to.isEmpty()) return error(400, "ERR_NO_DESTINATION", "No destination");
                lines.remove(call);
                String there = accountOf(to);
                newCall(req, there != null ? there : to, str(call, "displayedNumber"), true, false);
                break;
            case "StartRecording": case "StopRecording":
                call.addProperty("isRecording", parts[1].equals("StartRecording"));
                state(call, call.get("callState").getAsInt());
                break;
            case "Toggle":
                call.addProperty("isGSMCall", !call.get("isGSMCall").getAsBoolean());
                state(call, call.get("callState").getAsInt());
                break;
            case "AddParty":
                call.getAsJsonArray("parties").add(party(req, str(body, "destination")));
                call.addProperty("isConference", true);
                call.addProperty("isConferenceMaster", true);
                break;
            case "Merge":
                if (other == null) return error(404, "ERR_NO_CALL", "No call to merge with");
                JsonObject p = party(req, str(other, "displayedNumber"));
                call.getAsJsonArray("parties").add(p);
                if (call.getAsJsonArray("parties").size() == 1) call.getAsJsonArray("parties").add(party(req, str(call, "displayedNumber")));
                call.addProperty("isConference", true);
                call.addProperty("isConferenceMaster", true);
                lines.remove(other);
                state(call, CONNECTED);
                break;
            case "Transfer":
                if (other == null) return error(404, "ERR_NO_CALL", "No call to transfer to");
                lines.remove(call);
                lines.remove(other);
                break;
            default:
                return error(400, "ERR_ACTION", parts[1]);
        }
        return json(200, new JsonObject());
    }

    /** The user of the account whose directory entry has this number, or null. */
    private String accountOf(String number) {
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            for (JsonElement c : elements(shared.get(CONTACTS))) {
                JsonObject o = c.getAsJsonObject();
                if (str(a.getAsJsonObject(), "contactId").equals(str(o, "contactId")) && o.toString().contains("\"" + number + "\"")) return str(a.getAsJsonObject(), "user");
            }
        }
        return null;
    }

    /** The numbers calling this user (or, outside the accounts, this number) on the platform now. */
    public synchronized List<String> callers(String userOrNumber) {
        List<String> out = new ArrayList<>();
        for (JsonElement c : calls(userOrNumber)) {
            if (c.getAsJsonObject().get("isIncoming").getAsBoolean()) out.add(str(c.getAsJsonObject(), "displayedNumber"));
        }
        return out;
    }

    /** The app's chat server (MXSDK's stand-in, in the app's class loader), reached only through the JSON function it keeps in the system properties. */
    @SuppressWarnings("unchecked")
    private static JsonObject chat(String op, Object... kv) {
        Object f = System.getProperties().get("org.matrix.androidsdk.server.admin");
        if (f == null) return null;
        JsonObject q = new JsonObject();
        q.addProperty("op", op);
        for (int i = 0; i < kv.length; i += 2) q.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return JsonParser.parseString(((Function<String, String>) f).apply(q.toString())).getAsJsonObject();
    }

    /**
     * Community and announcement rooms: public chat rooms that the platform's chat user owns and
     * lists (alias #compublic_... or #comannouncement_...). GET lists them by name, POST creates one
     * with the caller invited as administrator, POST .../Invitation invites the caller, DELETE
     * takes one out of the list.
     */
    private Answer communityRooms(Req req) {
        String kind = req.path.substring((ROUTER + "v2/mobile/mtrx/").length());
        boolean announcement = kind.startsWith("AnnouncementRooms"), get = req.method.equals("GET");
        if (!announcement && !kind.startsWith("CommunityRooms")) return error(404, "ERR_NOT_FOUND", req.path);
        JsonElement es = myself(req).get("externalServices");
        JsonElement mx = es != null && es.isJsonObject() ? es.getAsJsonObject().get("Matrix") : null;
        if (mx == null || !mx.isJsonObject()) return error(400, "ERR_20_MATRIX_NOT_ENABLED", "No chat for this account");
        JsonObject me = mx.getAsJsonObject(), body = get ? new JsonObject() : req.json().getAsJsonObject(), answer;
        String room = req.query.get("matrixRoomID"), userId = str(me, "userID");
        if (get) {
            answer = chat("publicRooms", "filter", req.query.getOrDefault("name", ""));
            if (answer == null) answer = JsonParser.parseString("{\"results\":[]}").getAsJsonObject();
        } else if (req.method.equals("POST") && kind.endsWith("/Invitation")) {
            answer = chat("invite", "room_id", room, "user", userId);
        } else if (req.method.equals("POST")) {
            boolean encrypted = body.has("isEncrypted") && body.get("isEncrypted").getAsBoolean();
            String right = (announcement ? "isAnnoucement" : "isPublic") + (encrypted ? "EncryptedAllowed" : "UnEncryptedAllowed");
            if (!me.has("isChatRoomAdministrator") || !me.get("isChatRoomAdministrator").getAsBoolean() || !me.has(right) || !me.get(right).getAsBoolean()) {
                return error(400, "ERR_20_ROOM_CREATION_NOT_ALLOWED", "This account may not create such a room");
            }
            String alias = (announcement ? "comannouncement_" : "compublic_") + String.valueOf(str(body, "name")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "") + ids.incrementAndGet();
            answer = chat("createRoom", "name", str(body, "name"), "topic", str(body, "topic"), "alias", alias, "encrypted", encrypted, "announcement", announcement, "invite", userId);
        } else if (req.method.equals("DELETE") && room != null) {
            answer = chat("unpublish", "room_id", room);
        } else {
            return error(405, "ERR_METHOD", req.method);
        }
        if (answer == null) return error(409, "ERR_20_MATRIX_NOT_READY", "The chat server is not running");
        if (answer.has("errcode")) return error("M_NOT_FOUND".equals(str(answer, "errcode")) ? 404 : 400, str(answer, "errcode"), str(answer, "error"));
        if (answer.has("room_id")) {
            JsonObject o = new JsonObject();
            o.add("matrixRoomID", answer.get("room_id"));
            o.add("name", body.get("name"));
            o.add("topic", body.get("topic"));
            return json(200, o);
        }
        if (!get) return json(200, new JsonObject());
        JsonArray rooms = new JsonArray();
        for (JsonElement r : answer.getAsJsonArray("results")) {
            String a = str(r.getAsJsonObject(), "canonical_alias");
            if (a == null || !a.startsWith(announcement ? "#comannouncement_" : "#compublic_")) continue;
            JsonObject o = new JsonObject();
            o.add("matrixRoomID", r.getAsJsonObject().get("room_id"));
            o.add("name", r.getAsJsonObject().get("name"));
            o.add("topic", r.getAsJsonObject().get("topic"));
            rooms.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", rooms.size());
        out.add("results", rooms);
        return json(200, out);
    }

    /** ACD agent pause (POST {acdPauseReasonID}, DELETE ends it): counted as paused in the groups where the agent is a logged operator. */
    private Answer acdPause(Req req) {
        boolean was = userData(req).containsKey(req.path), on = req.method.equals("POST");
        if (on) {
            String reason = str(req.json().getAsJsonObject(), "acdPauseReasonID");
            if (reason == null || !get(req, ROUTER + "v2/mobile/config/ACDPauseReasons").toString().contains("\"" + reason + "\"")) {
                return error(400, "ERR_ACD_PAUSE_REASON", "Unknown pause reason " + reason);
            }
            userData(req).put(req.path, req.json());
        } else if (req.method.equals("DELETE")) {
            userData(req).remove(req.path);
        } else {
            return was ? json(200, userData(req).get(req.path)) : error(404, "ERR_NOT_FOUND", "Not in pause");
        }
        if (was != on) {
            for (JsonElement g : elements(get(req, ROUTER + "v2/mobile/config/Group"))) {
                JsonObject o = g.getAsJsonObject();
                if (o.get("activeMember").getAsBoolean()) o.addProperty("nbInPauseOperators", o.get("nbInPauseOperators").getAsInt() + (on ? 1 : -1));
            }
        }
        return json(200, new JsonObject());
    }

    private JsonObject myself(Req req) {
        JsonElement e = get(req, MYSELF);
        if (e == null) {
            e = new JsonObject();
            userData(req).put(MYSELF, e);
        }
        JsonObject o = e.getAsJsonObject();
        if (!o.has("user")) o.add("user", new JsonObject());
        return o;
    }

    private JsonObject contact(Req req, String contactId) {
        for (JsonElement c : elements(get(req, CONTACTS))) {
            if (contactId.equals(str(c.getAsJsonObject(), "contactId"))) return c.getAsJsonObject();
        }
        return null;
    }

    private void setPresence(Req req, String state) {
        myself(req).getAsJsonObject("user").addProperty("presenceState", state);
        JsonObject c = contact(req, str(req.session.account, "contactId"));
        if (c != null && c.has("publicInfo")) c.getAsJsonObject("publicInfo").addProperty("presenceState", state);
    }

    /** A timed presence state whose end has come gives way to the state that follows it. */
    private JsonObject presenceNow(Req req) {
        JsonElement e = get(req, ROUTER + "v2/mobile/config/Presence");
        JsonObject stored = e != null ? e.getAsJsonObject() : new JsonObject();
        JsonObject next = stored.has("next") && stored.get("next").isJsonObject() ? stored.getAsJsonObject("next") : null;
        if (next != null && !OffsetDateTime.parse(str(next, "startTimestamp")).toInstant().isAfter(Instant.now())) {
            setPresence(req, str(next, "presenceState"));
            stored.remove("next");
        }
        return stored;
    }

    /** Presence: the current state is the profile's; a timed state returns to the former one at its end. */
    private Answer presence(Req req) {
        JsonObject me = myself(req);
        JsonObject stored = presenceNow(req);
        if (req.method.equals("PUT")) {
            JsonObject body = req.json().getAsJsonObject();
            String former = str(me.getAsJsonObject("user"), "presenceState");
            setPresence(req, str(body, "presenceState"));
            stored = new JsonObject();
            stored.addProperty("isWeekSlot", false);
            if (str(body, "endTimestamp") != null) {
                JsonObject next = new JsonObject();
                next.addProperty("presenceState", former);
                next.addProperty("startTimestamp", str(body, "endTimestamp"));
                stored.add("next", next);
            }
            userData(req).put(req.path, stored);
        }
        JsonObject current = new JsonObject();
        current.addProperty("presenceState", str(me.getAsJsonObject("user"), "presenceState"));
        current.addProperty("isWeekSlot", !stored.has("isWeekSlot") || stored.get("isWeekSlot").getAsBoolean());
        current.addProperty("isBankHoliday", false);
        JsonObject out = new JsonObject();
        out.add("current", current);
        out.add("next", stored.has("next") ? stored.get("next") : JsonNull.INSTANCE);
        return json(200, out);
    }

    /** The chosen caller id (one of CallerIdsAllowed) and whether it is hidden; the profile follows. */
    private Answer callerId(Req req) {
        String userId = req.path.substring(req.path.lastIndexOf('/') + 1);
        JsonObject body = req.json().getAsJsonObject();
        JsonElement stored = get(req, req.path);
        JsonObject cli = stored != null ? stored.getAsJsonObject() : new JsonObject();
        if (!cli.has("call")) cli.add("call", new JsonObject());
        JsonObject call = cli.getAsJsonObject("call");
        JsonObject part = body.has("call") ? body.getAsJsonObject("call") : new JsonObject();
        JsonArray allowed = elements(get(req, ROUTER + "v2/mobile/config/CallerIdsAllowed/" + userId));
        if (str(part, "restUri") != null && allowed != null) {
            for (JsonElement a : allowed) {
                if (str(part, "restUri").equals(str(a.getAsJsonObject(), "restUri"))) {
                    call.addProperty("restUri", str(part, "restUri"));
                    call.addProperty("label", str(a.getAsJsonObject(), "label"));
                    call.addProperty("pstnNumber", str(a.getAsJsonObject(), "displayNumber"));
                    call.addProperty("callerID", str(a.getAsJsonObject(), "displayNumber")); // the number presented (the home card shows it)
                }
            }
        }
        if (part.has("hideCallerID")) call.add("hideCallerID", part.get("hideCallerID"));
        put(req, req.path, cli);
        JsonObject me = myself(req);
        me.add("customCallerIDs", cli.deepCopy());
        me.getAsJsonObject("user").addProperty("callerId", str(call, "pstnNumber"));
        return json(200, cli);
    }

    private static JsonObject summary(JsonObject contact) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"contactId", "displayName", "restUri", "alias"}) o.add(k, contact.get(k));
        JsonObject pub = new JsonObject();
        if (contact.has("publicInfo")) pub.add("presenceState", contact.getAsJsonObject("publicInfo").get("presenceState"));
        o.add("publicInfo", pub);
        return o;
    }

    private static JsonArray relation(JsonObject contact, String name) {
        if (!contact.has("publicInfo")) contact.add("publicInfo", new JsonObject());
        JsonObject pub = contact.getAsJsonObject("publicInfo");
        if (!pub.has("relations") || !pub.get("relations").isJsonObject()) pub.add("relations", new JsonObject());
        JsonObject rel = pub.getAsJsonObject("relations");
        if (!rel.has(name) || !rel.get(name).isJsonArray()) rel.add(name, new JsonArray());
        return rel.getAsJsonArray(name);
    }

    private static void unlink(JsonArray list, String contactId) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (contactId.equals(str(list.get(i).getAsJsonObject(), "contactId"))) list.remove(i);
        }
    }

    /** My substitutes: POST .../<me>/substitutes {contactId}, DELETE .../<me>/substitutes/<contactId>. */
    private Answer substitutes(Req req) {
        JsonObject me = contact(req, str(req.session.account, "contactId"));
        String other = req.method.equals("POST") ? str(req.json().getAsJsonObject(), "contactId")
                : req.path.substring(req.path.lastIndexOf('/') + 1);
        JsonObject sub = other == null ? null : contact(req, other);
        if (me == null || sub == null) return error(404, "ERR_NOT_FOUND", "No such contact");
        unlink(relation(me, "substitutes"), other);
        unlink(relation(sub, "substituteOf"), str(me, "contactId"));
        if (req.method.equals("POST")) {
            relation(me, "substitutes").add(summary(sub));
            relation(sub, "substituteOf").add(summary(me));
        }
        return json(200, new JsonObject());
    }

    /** The thread with this id, or the one whose remote is this contact. */
    private String threadOf(Req req, String id) {
        JsonArray threads = elements(get(req, CHAT));
        if (threads == null) return null;
        for (JsonElement t : threads) {
            JsonObject o = t.getAsJsonObject();
            if (id.equals(str(o, "threadID"))) return id;
            if (o.has("remotes")) {
                for (JsonElement r : o.getAsJsonArray("remotes")) {
                    if (id.equals(str(r.getAsJsonObject(), "remoteContactID"))) return str(o, "threadID");
                }
            }
        }
        return null;
    }

    /** The account's own entry of this thread in its thread list. */
    private JsonObject summaryOf(Req req, String threadId) {
        own(req, CHAT);
        for (JsonElement t : elements(get(req, CHAT))) {
            if (threadId.equals(str(t.getAsJsonObject(), "threadID"))) return t.getAsJsonObject();
        }
        return null;
    }

    private JsonObject newThread(Req req, String contactId) {
        JsonObject thread = new JsonObject();
        thread.addProperty("count", 0);
        thread.addProperty("offset", 0);
        thread.add("threadID", JsonNull.INSTANCE);
        JsonArray remotes = new JsonArray();
        JsonObject c = contact(req, contactId);
        if (c != null) {
            JsonObject r = new JsonObject();
            r.addProperty("remoteContactID", contactId);
            r.addProperty("label", str(c, "displayName"));
            r.addProperty("remoteLabel", str(c, "displayName"));
            r.addProperty("restUriContact", str(c, "restUri"));
            remotes.add(r);
        }
        thread.add("remotes", remotes);
        thread.add("items", new JsonArray());
        return thread;
    }

    /** An instant message to a thread or a contact: kept in the thread, the thread list follows. */
    private Answer sendIM(Req req) {
        JsonObject body = req.json().getAsJsonObject();
        String recipient = str(body, "recipientID");
        String threadId = recipient == null ? null : threadOf(req, recipient);
        own(req, CHAT);
        JsonObject list = get(req, CHAT).getAsJsonObject();
        JsonObject summary = null;
        if (threadId == null) {
            threadId = "TH-" + ids.incrementAndGet();
            JsonObject thread = newThread(req, recipient);
            thread.addProperty("threadID", threadId);
            put(req, CHAT + "/" + threadId, thread);
            summary = new JsonObject();
            summary.addProperty("threadID", threadId);
            summary.addProperty("histType", "IM");
            summary.addProperty("restUri", CHAT.substring(ROUTER.length()) + "/" + threadId);
            summary.addProperty("unreadMessageCount", 0);
            summary.add("remotes", thread.get("remotes").deepCopy());
            elements(list).add(summary);
            list.addProperty("count", elements(list).size());
        } else {
            summary = summaryOf(req, threadId);
        }
        own(req, CHAT + "/" + threadId);
        JsonObject thread = get(req, CHAT + "/" + threadId).getAsJsonObject();
        String now = Instant.now().toString();
        JsonObject msg = new JsonObject();
        msg.addProperty("messageID", "MSG-" + ids.incrementAndGet());
        msg.addProperty("creationTimeStamp", now);
        msg.addProperty("messageContent", str(body, "messageContent"));
        msg.addProperty("messageStatus", "sended");
        msg.addProperty("eventType", "message");
        msg.addProperty("remoteContactID", str(req.session.account, "contactId"));
        JsonObject me = contact(req, str(req.session.account, "contactId"));
        msg.addProperty("remoteLabel", me == null ? str(req.session.account, "user") : str(me, "displayName"));
        elements(thread).add(msg);
        // newest first
        for (int i = elements(thread).size() - 1; i > 0; i--) elements(thread).set(i, elements(thread).get(i - 1));
        elements(thread).set(0, msg);
        thread.addProperty("count", elements(thread).size());
        summary.addProperty("messageContent", str(body, "messageContent"));
        summary.addProperty("creationTimeStamp", now);
        summary.addProperty("messageStatus", "sended");
        summary.addProperty("messageCount", elements(thread).size());
        JsonObject out = new JsonObject();
        out.addProperty("threadID", threadId);
        out.addProperty("messageID", str(msg, "messageID"));
        return json(200, out);
    }

    /** The user's forwarding rules as the profile carries them. */
    private JsonArray forwardings(Req req) {
        JsonArray out = new JsonArray();
        JsonArray rules = elements(get(req, ROUTER + "v2/mobile/config/Forwarding"));
        if (rules == null) return out;
        for (JsonElement r : rules) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"label", "activated", "forwardType", "destination"}) {
                if (r.getAsJsonObject().has(k)) o.add(k, r.getAsJsonObject().get(k));
            }
            out.add(o);
        }
        return out;
    }

    /** A new password for the account, kept to the PasswordPolicy resource. */
    private Answer password(Req req) {
        String password = str(req.json().getAsJsonObject(), "password");
        JsonObject policy = get(req, ROUTER + "v2/mobile/config/PasswordPolicy").getAsJsonObject();
        String[][] needs = {{"needUpperCase", ".*\\p{Lu}.*"}, {"needLowerCase", ".*\\p{Ll}.*"}, {"needDigit", ".*\\d.*"}, {"needSpecialChar", ".*[^\\p{L}\\d].*"}};
        boolean ok = password != null && password.length() >= policy.get("minLength").getAsInt();
        for (String[] n : needs) ok &= !policy.get(n[0]).getAsBoolean() || (password != null && password.matches(n[1]));
        if (!ok) return error(400, "ERR_PASSWORD_POLICY", "The password does not follow the password policy");
        if (password.equals(str(req.session.account, "password"))) {
            return error(400, "ERR_PASSWORD_SAME", "The new password must differ from the current one");
        }
        req.session.account.addProperty("password", password);
        return json(200, new JsonObject());
    }

    // ------------------------------------------------------------------ login

    private JsonObject account(String user) {
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("user").getAsString().equalsIgnoreCase(user)) return a.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String cookie(Req req, String name) {
        String header = req.header("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    /**
     * Login by user (Basic "ENDUSER:user:password", X-application mobileApi), its second step
     * (cookie TWOSTEP, the code in the password slot), or the white login (stored token alone).
     */
    private Answer login(Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            Session old = sessions.remove(req.header("X-application"));
            if (old == null) return error(401, "ROUTER_ERR_SESSION_EXPIRED", "Unknown application token");
            return opened(old.account, old.listeners);
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        if (!decoded.startsWith("ENDUSER:")) return error(401, "ROUTER_ERR_1_LOGIN_AUTHENTICATION_FAILED", "Bad credentials");
        decoded = decoded.substring("ENDUSER:".length());
        int colon = decoded.indexOf(':');
        String user = colon < 0 ? decoded : decoded.substring(0, colon);
        String password = colon < 0 ? "" : decoded.substring(colon + 1);
        JsonObject account = account(user);

        Session pending = pendingTwoStep.get(cookie(req, "TWOSTEP"));
        if (pending != null && account == pending.account) {
            if (!pending.code.equals(password)) {
                return error(401, "ROUTER_ERR_1_LOGIN_VALIDATION_ERROR", "Wrong code");
            }
            pendingTwoStep.remove(pending.cookie);
            return opened(account, null);
        }
        if (account == null || !password.equals(str(account, "password"))) {
            return error(401, "ROUTER_ERR_1_LOGIN_AUTHENTICATION_FAILED", "Wrong user name or password");
        }
        if (str(account, "loginError") != null) {
            return error(401, str(account, "loginError"), "Login refused for this account");
        }
        String mechanism = str(account, "twoStep");
        if (mechanism != null) {
            Session s = new Session();
            s.account = account;
            s.cookie = UUID.randomUUID().toString();
            s.code = str(account, "pin") != null ? str(account, "pin")
                    : String.valueOf(100000 + new Random().nextInt(900000));
            pendingTwoStep.put(s.cookie, s);
            JsonObject o = new JsonObject();
            o.addProperty("mechanism2stepAuth", mechanism);
            if (mechanism.equals("ussd")) {
                o.addProperty("ussdPattern", str(account, "ussdPattern"));
                o.addProperty("token", s.code);
            } else {
                System.out.println("[platform stand-in] code for " + user + " (sent by " + mechanism + "): " + s.code);
            }
            return json(412, o).header("Set-Cookie", "TWOSTEP=" + s.cookie + "; Path=/; HttpOnly");
        }
        return opened(account, null);
    }

    private Answer opened(JsonObject account, Set<String> listeners) {
        Session s = new Session();
        s.account = account;
        s.token = "app-" + UUID.randomUUID();
        s.cookie = UUID.randomUUID().toString();
        if (listeners != null) s.listeners.addAll(listeners);
        sessions.put(s.token, s);
        JsonObject body = seed.getAsJsonObject("login").deepCopy();
        if (account.has("login")) merge(body, account.getAsJsonObject("login"));
        return json(200, body)
                .header("Set-Cookie", "JSESSIONID=" + s.cookie + "; Path=/; HttpOnly")
                .header("X-application", s.token)
                .header("X-Refresh-Token", "refresh-" + UUID.randomUUID());
    }

    // ------------------------------------------------------------------ store

    private Map<String, JsonElement> userData(Req req) {
        return perUser.computeIfAbsent(str(req.session.account, "user"), k -> new LinkedHashMap<>());
    }

    private JsonElement get(Req req, String path) {
        JsonElement e = userData(req).get(path);
        return e != null ? e : shared.get(path);
    }

    private void put(Req req, String path, JsonElement value) {
        if (userData(req).containsKey(path) || !shared.containsKey(path)) userData(req).put(path, value);
        else shared.put(path, value);
    }

    private static JsonArray elements(JsonElement collection) {
        if (collection == null || !collection.isJsonObject()) return null;
        JsonObject o = collection.getAsJsonObject();
        if (o.has("items") && o.get("items").isJsonArray()) return o.getAsJsonArray("items");
        if (o.has("results") && o.get("results").isJsonArray()) return o.getAsJsonArray("results");
        return null;
    }

    private static String arrayKey(JsonObject collection) {
        return collection.has("items") ? "items" : "results";
    }

    /** The element at this path: by restUri anywhere, or by an id value after its collection path. */
    private JsonObject[] findElement(Req req, String path) {
        String rel = path.startsWith(ROUTER) ? path.substring(ROUTER.length()) : path;
        List<Map<String, JsonElement>> maps = new ArrayList<>();
        maps.add(userData(req));
        maps.add(shared);
        for (Map<String, JsonElement> map : maps) {
            for (Map.Entry<String, JsonElement> c : map.entrySet()) {
                JsonArray items = elements(c.getValue());
                if (items == null) continue;
                String id = path.startsWith(c.getKey() + "/") ? path.substring(c.getKey().length() + 1) : null;
                for (JsonElement item : items) {
                    if (!item.isJsonObject()) continue;
                    JsonObject o = item.getAsJsonObject();
                    if (rel.equals(str(o, "restUri"))) return new JsonObject[]{c.getValue().getAsJsonObject(), o};
                    if (id != null && !id.contains("/")) {
                        for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                            if (isId(f.getKey()) && f.getValue().isJsonPrimitive() && id.equals(f.getValue().getAsString())) {
                                return new JsonObject[]{c.getValue().getAsJsonObject(), o};
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isId(String key) {
        return key.equals("id") || key.endsWith("ID") || key.endsWith("Id");
    }

    /** A shared resource (not the directory) that an account changes becomes the account's own copy first. */
    private void own(Req req, String p) {
        for (Map.Entry<String, JsonElement> e : new ArrayList<>(shared.entrySet())) {
            if ((p.equals(e.getKey()) || p.startsWith(e.getKey() + "/")) && !e.getKey().contains("/directory/")) {
                userData(req).putIfAbsent(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private Answer store(Req req) {
        String p = req.path;
        if (!req.method.equals("GET")) own(req, p);
        JsonElement stored = get(req, p);
        JsonObject view = seed.getAsJsonObject("views").has(p) ? seed.getAsJsonObject("views").getAsJsonObject(p) : null;
        switch (req.method) {
            case "GET": {
                if (view != null) return json(200, page(req, p, filtered(get(req, str(view, "from")), str(view, "where"))));
                if (stored != null) return json(200, elements(stored) != null ? page(req, p, stored) : stored);
                JsonObject[] found = findElement(req, p);
                if (found != null) return json(200, found[1]);
                int slash = p.lastIndexOf('/');
                found = slash > 0 ? findElement(req, p.substring(0, slash)) : null;
                if (found != null && found[1].has("filename")) return audio(found[1]);
                return error(404, "ERR_NOT_FOUND", "Nothing at " + p);
            }
            case "PUT": {
                JsonElement body = req.json();
                JsonObject[] found = stored == null ? findElement(req, p) : null;
                if (found != null) {
                    merge(found[1], body.getAsJsonObject());
                    return json(200, named(found[1]));
                }
                if (stored != null && stored.isJsonObject() && body.isJsonObject()) {
                    merge(stored.getAsJsonObject(), body.getAsJsonObject());
                    return json(200, stored);
                }
                put(req, p, body);
                return json(200, body);
            }
            case "POST": {
                JsonElement body = req.json();
                JsonArray items = elements(stored);
                if (items != null && body.isJsonObject()) {
                    JsonObject element = named(newElement(p, body.getAsJsonObject()));
                    items.add(element);
                    stored.getAsJsonObject().addProperty("count", items.size());
                    return json(200, element);
                }
                JsonObject[] found = stored == null ? findElement(req, p) : null;
                if (found != null && body.isJsonObject()) {
                    merge(found[1], body.getAsJsonObject());
                    return json(200, found[1]);
                }
                if (stored != null && stored.isJsonObject() && body.isJsonObject()) {
                    merge(stored.getAsJsonObject(), body.getAsJsonObject());
                    return json(200, stored);
                }
                put(req, p, body);
                return json(200, body);
            }
            case "DELETE": {
                JsonObject[] found = findElement(req, p);
                if (found != null) {
                    JsonArray items = elements(found[0]);
                    items.remove(found[1]);
                    found[0].addProperty("count", items.size());
                    return json(200, new JsonObject());
                }
                if (stored != null) {
                    JsonArray all = elements(stored);
                    if (all != null) {
                        // DELETE on a collection removes the elements its query names, or all of them
                        for (int i = all.size() - 1; i >= 0; i--) {
                            if (fieldsMatch(req, all.get(i))) all.remove(i);
                        }
                        stored.getAsJsonObject().addProperty("count", all.size());
                    } else {
                        userData(req).remove(p);
                        shared.remove(p);
                    }
                    return json(200, new JsonObject());
                }
                return error(404, "ERR_NOT_FOUND", "Nothing at " + p);
            }
            default:
                return error(405, "ERR_METHOD", req.method);
        }
    }

    /** A new element: the collection's template (seed "templates"), the body, fresh ids and restUri. */
    private JsonObject newElement(String path, JsonObject body) {
        JsonObject templates = seed.getAsJsonObject("templates");
        JsonObject element = templates.has(path) ? templates.getAsJsonObject(path).deepCopy() : new JsonObject();
        int n = ids.incrementAndGet();
        String id = String.valueOf(n);
        for (Map.Entry<String, JsonElement> f : new ArrayList<>(element.entrySet())) {
            if (isId(f.getKey()) && f.getValue().isJsonPrimitive()) {
                id = f.getValue().getAsString() + n;
                element.addProperty(f.getKey(), id);
            }
        }
        merge(element, body);
        element.addProperty("restUri", path.substring(ROUTER.length()) + "/" + id);
        return element;
    }

    /** A private contact's displayName follows the names it is given. */
    private static JsonObject named(JsonObject c) {
        JsonObject pi = "UserContact".equals(str(c, "alias")) && c.get("privateInfo") instanceof JsonObject ? c.getAsJsonObject("privateInfo") : null;
        String n = pi == null ? "" : ((str(pi, "firstName") == null ? "" : str(pi, "firstName")) + " " + (str(pi, "lastName") == null ? "" : str(pi, "lastName"))).trim();
        if (!n.isEmpty()) c.addProperty("displayName", n);
        return c;
    }

    private JsonObject filtered(JsonElement collection, String where) {
        JsonObject copy = collection == null ? new JsonObject() : collection.getAsJsonObject().deepCopy();
        JsonArray items = elements(copy);
        if (items == null) {
            copy.add("items", items = new JsonArray());
        }
        JsonArray kept = new JsonArray();
        for (JsonElement e : items) if (test(e, where)) kept.add(e);
        copy.add(arrayKey(copy), kept);
        return copy;
    }

    /** "a.b" true, or "!a.b" false/missing; conditions joined by "&" must all hold. */
    private static boolean test(JsonElement e, String where) {
        if (where == null) return true;
        if (where.contains("&")) {
            for (String part : where.split("&")) if (!test(e, part)) return false;
            return true;
        }
        boolean not = where.startsWith("!");
        JsonElement v = e;
        for (String part : (not ? where.substring(1) : where).split("\\.")) {
            v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(part) : null;
        }
        boolean value = v != null && v.isJsonPrimitive() && (v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : !v.getAsString().isEmpty());
        return not != value;
    }

    /** A page of a collection: search, offset, length; count = all matches; next/prev links. */
    private JsonObject page(Req req, String path, JsonElement collection) {
        JsonObject copy = collection.getAsJsonObject().deepCopy();
        JsonArray items = elements(copy);
        String search = req.query.get("search");
        JsonArray hits = new JsonArray();
        for (JsonElement e : items) {
            if ((search == null || search.isEmpty() || matches(e, search.toLowerCase(Locale.ROOT))) && fieldsMatch(req, e)) hits.add(e);
        }
        int offset = parse(req.query.get("offset"), 0);
        int length = parse(req.query.get("length"), hits.size());
        JsonArray slice = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + length); i++) slice.add(matchings(hits.get(i), search));
        copy.add(arrayKey(copy), slice);
        copy.addProperty("count", hits.size());
        copy.addProperty("offset", offset);
        String rel = path.substring(ROUTER.length());
        copy.add("next", offset + length < hits.size() ? new JsonPrimitive(link(req, rel, offset + length, length)) : JsonNull.INSTANCE);
        copy.add("prev", offset > 0 ? new JsonPrimitive(link(req, rel, Math.max(0, offset - length), length)) : JsonNull.INSTANCE);
        return copy;
    }

    /** A directory search hit tells where it matched (Contact.Matchings: the matched text per part). */
    private static JsonElement matchings(JsonElement e, String search) {
        JsonObject pub = e.isJsonObject() && e.getAsJsonObject().get("publicInfo") instanceof JsonObject ? e.getAsJsonObject().getAsJsonObject("publicInfo") : null;
        if (search == null || search.isEmpty() || pub == null) return e;
        JsonObject m = new JsonObject();
        String s = search.toLowerCase(Locale.ROOT), name = str(e.getAsJsonObject(), "displayName");
        if (name != null && name.toLowerCase(Locale.ROOT).contains(s)) m.addProperty("label", name);
        for (String k : new String[]{"addressNumber", "title", "department", "nickName", "pstnNumbers", "plmnNumbers", "mobileNumbers", "emails"}) {
            JsonArray found = new JsonArray();
            for (JsonElement v : pub.get(k) instanceof JsonArray ? pub.getAsJsonArray(k) : pub.get(k) instanceof JsonPrimitive ? wrap(pub.get(k)) : new JsonArray()) {
                if (v.isJsonPrimitive() && v.getAsString().toLowerCase(Locale.ROOT).contains(s)) found.add(v);
            }
            if (found.size() > 0) m.add(k, k.endsWith("Numbers") && k.startsWith("p") ? found : found.get(0));
        }
        e.getAsJsonObject().add("matchings", m);
        return e;
    }

    private static JsonArray wrap(JsonElement v) {
        JsonArray a = new JsonArray();
        a.add(v);
        return a;
    }

    private static String link(Req req, String rel, int offset, int length) {
        StringBuilder b = new StringBuilder(rel).append("?offset=").append(offset).append("&length=").append(length);
        for (Map.Entry<String, String> q : req.query.entrySet()) {
            if (q.getKey().equals("offset") || q.getKey().equals("length")) continue;
            try {
                b.append('&').append(q.getKey()).append('=').append(URLEncoder.encode(q.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return b.toString();
    }

    private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList("offset", "length", "search", "listenerName", "current"));

    /** Other query parameters filter on the element's field of that name. */
    private static boolean fieldsMatch(Req req, JsonElement e) {
        for (Map.Entry<String, String> q : req.query.entrySet()) {
            if (NOT_FILTERS.contains(q.getKey()) || !e.isJsonObject()) continue;
            String single = q.getKey().endsWith("s") ? q.getKey().substring(0, q.getKey().length() - 1) : null;
            if (!e.getAsJsonObject().has(q.getKey()) && single != null && e.getAsJsonObject().has(single)) {
                // a list of ids: callHistoryIds=a,b matches callHistoryId a or b
                if (!Arrays.asList(q.getValue().split(",")).contains(str(e.getAsJsonObject(), single))) return false;
                continue;
            }
            String v = str(e.getAsJsonObject(), q.getKey());
            if (v == null || !v.toLowerCase(Locale.ROOT).contains(q.getValue().toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    private static final Set<String> SEARCH_SKIPS = new HashSet<>(Arrays.asList("restUri", "urlPhoto", "relations", "restUriContact"));

    private static boolean matches(JsonElement e, String search) {
        if (e.isJsonPrimitive()) return e.getAsString().toLowerCase(Locale.ROOT).contains(search);
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (matches(x, search)) return true;
        }
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (!SEARCH_SKIPS.contains(f.getKey()) && matches(f.getValue(), search)) return true;
            }
        }
        return false;
    }

    private static int parse(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Deep merge: objects merge, anything else replaces. */
    static void merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, JsonElement> f : source.entrySet()) {
            JsonElement old = target.get(f.getKey());
            if (old != null && old.isJsonObject() && f.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), f.getValue().getAsJsonObject());
            } else {
                target.add(f.getKey(), f.getValue().deepCopy());
            }
        }
    }

    // ------------------------------------------------------------------ special resources

    /** Unread counters, counted from the data (seed "counters": from, where, or sum). */
    private Answer counters(Req req) {
        JsonObject out = get(req, req.path) != null ? get(req, req.path).getAsJsonObject().deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("counters").entrySet()) {
            JsonObject rule = c.getValue().getAsJsonObject();
            JsonArray items = elements(get(req, str(rule, "from")));
            if (items == null) continue;
            int n = 0;
            for (JsonElement e : items) {
                if (!test(e, str(rule, "where"))) continue;
                n += rule.has("sum") && e.getAsJsonObject().has(str(rule, "sum")) ? e.getAsJsonObject().get(str(rule, "sum")).getAsInt() : 1;
            }
            out.addProperty(c.getKey(), n);
        }
        return json(200, out);
    }

    /** Own avatar (no id) or a contact's: the PNG is kept and every copy of the contact points at it. */
    private Answer avatar(Req req) {
        String rest = req.path.substring((ROUTER + "FilesService/avatar").length());
        String contactId = rest.isEmpty() || rest.equals("/") ? str(req.session.account, "contactId") : rest.substring(1);
        String url = null;
        if (req.method.equals("POST")) {
            String file = ROUTER + "FilesService/avatar/" + contactId + "/photo-" + ids.incrementAndGet() + ".png";
            files.put(file, req.body);
            url = base + file;
        } else if (!req.method.equals("DELETE")) {
            return error(405, "ERR_METHOD", req.method);
        }
        setPhoto(userData(req).values(), contactId, url);
        setPhoto(shared.values(), contactId, url);
        if (contactId.equals(str(req.session.account, "contactId"))) {
            for (JsonElement e : userData(req).values()) {
                if (e.isJsonObject() && e.getAsJsonObject().has("extension")) {
                    e.getAsJsonObject().getAsJsonObject("extension").add("urlPhoto", url == null ? JsonNull.INSTANCE : new JsonPrimitive(url));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("urlPhoto", url == null ? JsonNull.INSTANCE : new JsonPrimitive(url));
        return json(200, o);
    }

    private static void setPhoto(Iterable<JsonElement> roots, String contactId, String url) {
        for (JsonElement root : roots) setPhoto(root, contactId, url);
    }

    private static void setPhoto(JsonElement e, String contactId, String url) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) setPhoto(x, contactId, url);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (contactId.equals(str(o, "contactId")) && o.has("publicInfo") && o.get("publicInfo").isJsonObject()) {
                o.getAsJsonObject("publicInfo").add("urlPhoto", url == null ? JsonNull.INSTANCE : new JsonPrimitive(url));
            }
            for (Map.Entry<String, JsonElement> f : o.entrySet()) setPhoto(f.getValue(), contactId, url);
        }
    }

    /**
     * The number to dial for a service, built from the request: a conference's dial-in number, then its id;
     * otherwise the platform's access number, then the group to present and the destination (CallAsGroup),
     * the enterprise voicemail and the box of the contact with that number (Voicemail), or the destination.
     */
    private Answer openNumber(Req req) {
        JsonObject body = req.json().getAsJsonObject();
        String service = String.valueOf(str(body, "service")), destination = str(body, "destination"), number;
        String access = seed.getAsJsonObject("login").has("accessNumber") ? str(seed.getAsJsonObject("login"), "accessNumber") : "+3210000000";
        if (service.equals("ZoomDialInNumber")) {
            if (str(body, "dialInNumber") == null || str(body, "conferenceId") == null) return error(400, "ERR_MISSING_PARAM", "dialInNumber and conferenceId are needed");
            number = str(body, "dialInNumber") + ",," + str(body, "conferenceId") + "#";
        } else if (destination == null || destination.isEmpty()) {
            return error(400, "ERR_NO_DESTINATION", "No destination");
        } else if (service.equals("CallAsGroup")) {
            if (str(body, "callingGroupAddress") == null) return error(400, "ERR_MISSING_PARAM", "callingGroupAddress is needed");
            number = access + "," + str(body, "callingGroupAddress") + "," + destination + "#";
        } else if (service.equals("Voicemail")) {
            JsonObject ent = myself(req).get("ent") instanceof JsonObject ? myself(req).getAsJsonObject("ent") : new JsonObject();
            if (str(ent, "enterpriseVM") == null) return error(400, "ERR_NO_VOICEMAIL", "No enterprise voicemail");
            String box = destination;
            for (JsonElement c : elements(get(req, CONTACTS))) {
                JsonObject pub = c.getAsJsonObject().get("publicInfo") instanceof JsonObject ? c.getAsJsonObject().getAsJsonObject("publicInfo") : null;
                if (pub != null && str(pub, "addressNumber") != null && pub.toString().contains("\"" + destination + "\"")) box = str(pub, "addressNumber");
            }
            number = access + "," + str(ent, "enterpriseVM") + "," + box + "#";
        } else {
            number = access + "," + destination + "#";
        }
        JsonObject o = new JsonObject();
        o.addProperty("numberToCall", number);
        return json(200, o);
    }

    /** ACD group: the user logs in or out as an operator of the group. */
    private Answer groupMember(Req req) {
        boolean in = req.path.endsWith("/loginUser");
        String groupUri = req.path.substring(ROUTER.length(), req.path.lastIndexOf('/'));
        for (JsonElement g : elements(get(req, ROUTER + "v2/mobile/config/Group"))) {
            JsonObject o = g.getAsJsonObject();
            if (!groupUri.equals(str(o, "restUri_GroupInfo"))) continue;
            if (o.get("activeMember").getAsBoolean() != in) {
                o.addProperty("activeMember", in);
                o.addProperty("nbLoggedOperators", o.get("nbLoggedOperators").getAsInt() + (in ? 1 : -1));
            }
            return json(200, o);
        }
        return error(404, "ERR_NOT_FOUND", groupUri);
    }

    /** A voicemail's audio (8 kHz, 16 bit, mono WAV): as long as the message, a tone of its own pitch (from its id). */
    private Answer audio(JsonObject voicemail) {
        int rate = 8000, samples = rate * Math.max(1, voicemail.has("durationSecond") ? voicemail.get("durationSecond").getAsInt() : 1);
        double pitch = 300 + 10 * Math.floorMod(String.valueOf(str(voicemail, "id")).hashCode(), 50);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int dataLen = samples * 2;
        writeAscii(b, "RIFF");
        writeInt(b, 36 + dataLen, 4);
        writeAscii(b, "WAVEfmt ");
        writeInt(b, 16, 4);
        writeInt(b, 1, 2);
        writeInt(b, 1, 2);
        writeInt(b, rate, 4);
        writeInt(b, rate * 2, 4);
        writeInt(b, 2, 2);
        writeInt(b, 16, 2);
        writeAscii(b, "data");
        writeInt(b, dataLen, 4);
        for (int i = 0; i < samples; i++) writeInt(b, (int) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)), 2);
        Answer a = new Answer();
        a.bytes = b.toByteArray();
        a.type = "audio/wav";
        return a;
    }

    private static void writeAscii(ByteArrayOutputStream b, String s) {
        b.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) b.write((v >> (8 * i)) & 0xff);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the stand-in alone: prints its URL (pass it to the app as -Dvera.platform.url=...). */
    public static void main(String[] args) throws Exception {
        PlatformServer server = args.length > 0 ? new PlatformServer(Integer.parseInt(args[0])) : new PlatformServer(0);
        server.http.start();
        System.out.println("Platform stand-in on " + server.getUrl() + "  (-D" + SETTING + "=" + server.getUrl() + ")");
        Thread.currentThread().join();
    }
}
