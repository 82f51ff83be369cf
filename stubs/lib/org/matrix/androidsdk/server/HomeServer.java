// Stand-in for the chat homeserver that the Matrix Android SDK stand-in (org.matrix.androidsdk) talks to: this machine has
// none, so one in-memory server per process keeps accounts, devices, rooms, events, receipts, tags, media, pushers, to-device
// messages and key backups; every session of the process reads and changes the same state. Written from the app's calls.
package org.matrix.androidsdk.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.matrix.androidsdk.rest.model.Event;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

public final class HomeServer {
    private static final HomeServer INSTANCE = new HomeServer();
    public static final long MAX_UPLOAD_SIZE = 50L << 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static HomeServer get() { return INSTANCE; }

    /** An error answer: HTTP status and Matrix errcode. */
    public static class Error extends Exception {
        public final int status;
        public final String errcode;
        public Error(int status, String errcode, String message) { super(message); this.status = status; this.errcode = errcode; }
    }

    public static final class Device {
        public final String userId, deviceId;
        public String displayName, token;
        public long lastSeenTs;
        final List<JsonObject> inbox = new ArrayList<>();
        Device(String userId, String deviceId) { this.userId = userId; this.deviceId = deviceId; }
    }

    static final class Account {
        final String userId;
        String password, displayName;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<JsonObject> pushers = new ArrayList<>();
        final Map<String, JsonObject> backups = new LinkedHashMap<>();
        Account(String userId, String password) { this.userId = userId; this.password = password; displayName = localpart(userId); }
    }

    static final class Ev {
        final long pos;
        final Event e;
        Ev(long pos, Event e) { this.pos = pos; this.e = e; }
    }

    static final class SRoom {
        final String id;
        final List<Ev> events = new ArrayList<>();
        final Map<String, Ev> state = new LinkedHashMap<>();
        final Map<String, Map<String, Double>> tags = new HashMap<>();
        final Map<String, String> receipts = new HashMap<>();
        final Map<String, Long> userPos = new HashMap<>();   // last change of a user's tags or receipt
        boolean published;
        SRoom(String id) { this.id = id; }
    }

    public static final class Media {
        public final byte[] bytes;
        public final String mimeType, name;
        Media(byte[] bytes, String mimeType, String name) { this.bytes = bytes; this.mimeType = mimeType; this.name = name; }
    }

    /** What one sync gives a device. */
    public static final class Sync {
        public String nextBatch;
        public final List<RoomSync> rooms = new ArrayList<>();
        public final List<JsonObject> toDevice = new ArrayList<>();
    }

    public static final class RoomSync {
        public String roomId, membership, inviter;
        public final List<Event> state = new ArrayList<>();
        public final List<Event> timeline = new ArrayList<>();
        public int notificationCount, highlightCount;
        public final Map<String, Double> tags = new LinkedHashMap<>();
    }

    /** A page of events going back in time, newest first. */
    public static final class Page {
        public final List<Event> events = new ArrayList<>();
        public long next;
        public boolean end;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, SRoom> rooms = new LinkedHashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, Set<Runnable>> watchers = new HashMap<>();
    private long pos = 0;

    /**
     * Entry for the platform stand-in, which may run in another class loader: a java.util.function.Function<String, String>
     * (JSON request -> JSON answer) kept in the system properties under this key. The platform owns the community and
     * announcement rooms and acts in them as its own chat user "@IstraAS:<server>". Requests ("op"):
     * publicRooms {filter} -> {results:[{room_id,name,topic,canonical_alias,num_joined_members}]};
     * createRoom {name, topic, alias (localpart, e.g. "compublic_x"), encrypted, announcement, invite (user id, made admin)} -> {room_id};
     * invite {room_id, user} -> {}; unpublish {room_id} -> {} (out of the directory); register {user (id), password} -> {}
     * (creates the chat account or sets its password); reset {} -> {} (forgets everything, e.g. between tests; live
     * sessions then end with M_UNKNOWN_TOKEN; the accounts are made again). Errors: {errcode, error}.
     */
    public static final String ADMIN_KEY = "org.matrix.androidsdk.server.admin";
    /** The chat accounts, which the platform owns and keeps in this system property: {"@user:host": "password", ...}. */
    public static final String ACCOUNTS_KEY = "org.matrix.androidsdk.server.accounts";

    private HomeServer() {
        System.getProperties().put(ADMIN_KEY, (Function<String, String>) this::admin);
        provision();
    }

    /** Makes the platform's chat accounts. */
    private void provision() {
        String all = System.getProperty(ACCOUNTS_KEY);
        if (all == null) return;
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(all).getAsJsonObject().entrySet()) {
            accounts.put(e.getKey(), new Account(e.getKey(), e.getValue().getAsString()));
        }
    }

    public synchronized String admin(String request) {
        JsonObject q = JsonParser.parseString(request).getAsJsonObject(), out = new JsonObject();
        try {
            String op = q.get("op").getAsString();
            if ("publicRooms".equals(op)) {
                JsonArray a = new JsonArray();
                for (JsonObject o : publicRooms(q.has("filter") ? q.get("filter").getAsString() : null)) a.add(o);
                out.add("results", a);
            } else if ("createRoom".equals(op)) {
                String user = q.get("invite").getAsString(), bot = "@IstraAS:" + domain(user);
                boolean announcement = q.has("announcement") && q.get("announcement").getAsBoolean();
                String id = createRoomAs(bot, q.get("name").getAsString(), q.has("topic") ? q.get("topic").getAsString() : null, "public",
                        q.get("alias").getAsString(), null, "public_chat", false,
                        q.has("encrypted") && q.get("encrypted").getAsBoolean() ? "m.megolm.v1.aes-sha2" : null, "shared", null);
                SRoom r = rooms.get(id);
                JsonObject pl = content(r, "m.room.power_levels", "").deepCopy();
                pl.getAsJsonObject("users").addProperty(user, 100);
                if (announcement) pl.addProperty("events_default", 100);
                add(r, bot, "m.room.power_levels", "", pl);
                inviteAs(bot, id, user);
                out.addProperty("room_id", id);
            } else if ("invite".equals(op)) {
                inviteAs("@IstraAS:" + domain(q.get("room_id").getAsString()), q.get("room_id").getAsString(), q.get("user").getAsString());
            } else if ("register".equals(op)) {
                String user = q.get("user").getAsString(), pw = q.get("password").getAsString();
                Account a = accounts.get(user);
                if (a == null) accounts.put(user, new Account(user, pw)); else a.password = pw;
            } else if ("reset".equals(op)) {
                for (Map<String, ?> m : Arrays.<Map<String, ?>>asList(accounts, tokens, rooms, aliases, media)) m.clear();
                for (Set<Runnable> w : watchers.values()) for (Runnable r : w) r.run();
                watchers.clear();
                provision();
            } else if ("unpublish".equals(op)) {
                room(q.get("room_id").getAsString()).published = false;
            } else throw new Error(400, "M_UNRECOGNIZED", "Unknown op " + op);
        } catch (Error | RuntimeException e) {
            out.addProperty("errcode", e instanceof Error ? ((Error) e).errcode : "M_BAD_JSON");
            out.addProperty("error", e.getMessage());
        }
        return out.toString();
    }

    static String localpart(String userId) {
        int c = userId.indexOf(':');
        return userId.substring(userId.startsWith("@") ? 1 : 0, c < 0 ? userId.length() : c);
    }

    static String domain(String id) { int c = id.indexOf(':'); return c < 0 ? "localhost" : id.substring(c + 1); }

    static String rnd(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Error forbidden(String m) { return new Error(403, "M_FORBIDDEN", m); }

    // ===== accounts, devices, pushers

    /** The user id of a login name on the server at host: "@name:host", or the name when it is already an id. */
    private static String userIdOf(String user, String host) { return user.startsWith("@") ? user : "@" + user + ":" + host; }

    /** Password login of an existing account (the platform makes them); an unknown user or a wrong password is refused. Returns the new device. */
    public synchronized Device login(String host, String type, String user, String password) throws Error, IOException {
        if (host == null || host.isEmpty()) throw new IOException("Unable to resolve host of the chat server");
        // Only the password type is accepted here, and a null type counts as it. The Matrix spec
        // also defines other login types, such as m.login.token, which a real homeserver may
        // offer.
        if (type != null && !"m.login.password".equals(type)) throw new Error(400, "M_UNKNOWN", "Unknown login type " + type);
        if (user == null || user.isEmpty() || password == null) throw new Error(400, "M_MISSING_PARAM", "User and password are needed");
        String userId = userIdOf(user, host);
        Account a = accounts.get(userId);
        if (a == null || !a.password.equals(password)) throw forbidden("Invalid username or password");
        Device d = new Device(userId, rnd(5).toUpperCase(Locale.ROOT));
        d.token = "syt_" + rnd(16);
        d.displayName = "Android";
        d.lastSeenTs = System.currentTimeMillis();
        a.devices.put(d.deviceId, d);
        tokens.put(d.token, d);
        return d;
    }

    public synchronized Device auth(String token) throws Error {
        Device d = token == null ? null : tokens.get(token);
        if (d == null) throw new Error(401, "M_UNKNOWN_TOKEN", "Unrecognised access token");
        d.lastSeenTs = System.currentTimeMillis();
        return d;
    }

    /** Ends the login of this token: its device goes away. */
    public synchronized void logout(String token) throws Error {
        Device d = auth(token);
        removeDevice(d);
    }

    private void removeDevice(Device d) {
        tokens.remove(d.token);
        accounts.get(d.userId).devices.remove(d.deviceId);
    }

    public synchronized List<Device> devices(String token) throws Error {
        return new ArrayList<>(accounts.get(auth(token).userId).devices.values());
    }

    /** The devices of any user, as the key servers list them (ids only matter here). */
    public synchronized List<String> deviceIds(String userId) {
        Account a = accounts.get(userId);
        return a == null ? new ArrayList<String>() : new ArrayList<>(a.devices.keySet());
    }

    /** Deleting a device needs the account password again (interactive auth of type m.login.password). */
    public synchronized void deleteDevice(String token, String deviceId, String authUser, String authPassword) throws Error {
        Account a = accounts.get(auth(token).userId);
        // Without a password this answers 401 with errcode M_FORBIDDEN and nothing else. The
        // spec's user-interactive auth instead answers 401 with the flows, params and session the
        // client must follow before retrying.
        if (authPassword == null) throw new Error(401, "M_FORBIDDEN", "Authentication needed");
        if ((authUser != null && !a.userId.equals(authUser) && !a.userId.equals(userIdOf(authUser, domain(a.userId))))
                || !a.password.equals(authPassword)) throw forbidden("Invalid password");
        Device d = a.devices.get(deviceId);
        if (d == null) throw new Error(404, "M_NOT_FOUND", "Unknown device");
        removeDevice(d);
    }

    /** Adds an HTTP pusher; without append, the same pushkey and app id of other users are dropped. */
    public synchronized void addPusher(String token, JsonObject pusher, boolean append) throws Error {
        Account me = accounts.get(auth(token).userId);
        for (Account a : accounts.values()) {
            for (int i = a.pushers.size() - 1; i >= 0; i--) {
                JsonObject p = a.pushers.get(i);
                boolean same = p.get("pushkey").equals(pusher.get("pushkey")) && p.get("app_id").equals(pusher.get("app_id"));
                if (same && (a == me || !append)) a.pushers.remove(i);
            }
        }
        me.pushers.add(pusher);
    }

    public synchronized String displayName(String userId) {
        Account a = accounts.get(userId);
        return a != null ? a.displayName : localpart(userId);
    }

    // ===== watchers: a live session is woken when something for its user changes

    public synchronized void watch(String userId, Runnable wake) {
        Set<Runnable> s = watchers.get(userId);
        if (s == null) watchers.put(userId, s = new CopyOnWriteArraySet<>());
        s.add(wake);
    }

    public synchronized void unwatch(String userId, Runnable wake) {
        Set<Runnable> s = watchers.get(userId);
        if (s != null) s.remove(wake);
    }

    private void wake(String userId) {
        Set<Runnable> s = watchers.get(userId);
        if (s != null) for (Runnable r : s) r.run();
    }

    private void wakeMembers(SRoom r) {
        for (String key : r.state.keySet()) if (key.startsWith("m.room.member|")) wake(key.substring(14));
    }

    // ===== rooms

    private SRoom room(String roomId) throws Error {
        SRoom r = roomId == null ? null : rooms.get(roomId);
        if (r == null) throw new Error(404, "M_NOT_FOUND", "Unknown room " + roomId);
        return r;
    }

    private static JsonObject content(SRoom r, String type, String stateKey) {
        Ev ev = r.state.get(type + "|" + stateKey);
        return ev != null && ev.e.content.isJsonObject() ? ev.e.content.getAsJsonObject() : null;
    }

    private static String membership(SRoom r, String userId) {
        JsonObject c = content(r, "m.room.member", userId);
        return c != null && c.has("membership") ? c.get("membership").getAsString() : null;
    }

    private static int level(SRoom r, String userId) {
        JsonObject pl = content(r, "m.room.power_levels", "");
        if (pl == null) return 0;
        JsonObject users = pl.getAsJsonObject("users");
        if (users != null && users.has(userId)) return users.get(userId).getAsInt();
        return pl.has("users_default") ? pl.get("users_default").getAsInt() : 0;
    }

    private static int needed(SRoom r, String what, boolean state) {
        JsonObject pl = content(r, "m.room.power_levels", "");
        if (pl == null) return 0;
        JsonObject events = pl.getAsJsonObject("events");
        if (events != null && events.has(what)) return events.get(what).getAsInt();
        if (pl.has(what)) return pl.get(what).getAsInt();
        String def = state ? "state_default" : "events_default";
        return pl.has(def) ? pl.get(def).getAsInt() : (state ? 50 : 0);
    }

    private void requireJoined(SRoom r, String userId) throws Error {
        if (!"join".equals(membership(r, userId))) throw forbidden(userId + " is not in room " + r.id);
    }

    private void requireLevel(SRoom r, String userId, String what, boolean state) throws Error {
        if (level(r, userId) < needed(r, what, state)) throw forbidden(userId + " has no power to " + what);
    }

    private Event add(SRoom r, String sender, String type, String stateKey, JsonObject content) {
        Event e = new Event();
        e.type = type;
        e.content = content;
        e.sender = sender;
        e.roomId = r.id;
        e.stateKey = stateKey;
        e.originServerTs = System.currentTimeMillis();
        e.eventId = "$" + (++pos) + rnd(6) + ":" + domain(r.id);
        Ev ev = new Ev(pos, e);
        r.events.add(ev);
        if (stateKey != null) {
            Ev prev = r.state.put(type + "|" + stateKey, ev);
            if (prev != null) e.prevContent = prev.e.content;
        }
        wakeMembers(r);
        return e;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private Event member(SRoom r, String sender, String userId, String membership, String reason) {
        JsonObject c = obj("membership", membership, "displayname", displayName(userId), "reason", reason);
        Event e = add(r, sender, "m.room.member", userId, c);
        wake(userId);
        return e;
    }

    /**
     * Creates a room: the creator joins with power 100, the invited users get an invite (power 100 each in a direct chat,
     * preset "trusted_private_chat"). visibility "public" lists the room in the directory and lets anybody join.
     */
    public synchronized String createRoom(String token, String name, String topic, String visibility, String aliasName,
                                          List<String> invites, String preset, boolean isDirect, String algorithm,
                                          String historyVisibility, String guestAccess) throws Error {
        return createRoomAs(auth(token).userId, name, topic, visibility, aliasName, invites, preset, isDirect, algorithm, historyVisibility, guestAccess);
    }

    private String createRoomAs(String me, String name, String topic, String visibility, String aliasName, List<String> invites,
                                String preset, boolean isDirect, String algorithm, String historyVisibility, String guestAccess) throws Error {
        String alias = aliasName == null ? null : "#" + aliasName + ":" + domain(me);
        if (alias != null && aliases.containsKey(alias)) throw new Error(400, "M_ROOM_IN_USE", "Room alias already taken");
        boolean isPublic = "public".equals(visibility) || "public_chat".equals(preset);
        SRoom r = new SRoom("!" + rnd(9) + ":" + domain(me));
        rooms.put(r.id, r);
        r.published = "public".equals(visibility);
        add(r, me, "m.room.create", "", obj("creator", me));
        member(r, me, me, "join", null);
        JsonObject users = obj(me, 100);
        if (invites != null && "trusted_private_chat".equals(preset)) for (String u : invites) users.addProperty(u, 100);
        add(r, me, "m.room.power_levels", "", obj("users", users, "users_default", 0, "events", new JsonObject(),
                "events_default", 0, "state_default", 50, "ban", 50, "kick", 50, "redact", 50, "invite", isPublic ? 0 : 50));
        add(r, me, "m.room.join_rules", "", obj("join_rule", isPublic ? "public" : "invite"));
        add(r, me, "m.room.history_visibility", "", obj("history_visibility", historyVisibility != null ? historyVisibility : "shared"));
        if (guestAccess != null) add(r, me, "m.room.guest_access", "", obj("guest_access", guestAccess));
        if (alias != null) {
            aliases.put(alias, r.id);
            JsonArray list = new JsonArray();
            list.add(alias);
            add(r, me, "m.room.aliases", domain(me), obj("aliases", list));
            add(r, me, "m.room.canonical_alias", "", obj("alias", alias));
        }
        if (name != null) add(r, me, "m.room.name", "", obj("name", name));
        if (topic != null) add(r, me, "m.room.topic", "", obj("topic", topic));
        if (algorithm != null) add(r, me, "m.room.encryption", "", obj("algorithm", algorithm));
        if (invites != null) for (String u : invites) if (!u.equals(me)) member(r, me, u, "invite", null).content.getAsJsonObject().addProperty("is_direct", isDirect);
        return r.id;
    }

    /** Joins a room by id or alias: allowed when invited or when the room is public. */
    public synchronized String join(String token, String roomIdOrAlias) throws Error {
        String me = auth(token).userId;
        String id = roomIdOrAlias != null && roomIdOrAlias.startsWith("#") ? aliases.get(roomIdOrAlias) : roomIdOrAlias;
        SRoom r = room(id);
        String m = membership(r, me);
        if ("join".equals(m)) return r.id;
        if ("ban".equals(m)) throw forbidden("You are banned from this room");
        JsonObject jr = content(r, "m.room.join_rules", "");
        boolean isPublic = jr != null && "public".equals(jr.get("join_rule").getAsString());
        if (!"invite".equals(m) && !isPublic) throw forbidden("You are not invited to this room");
        member(r, me, me, "join", null);
        return r.id;
    }

    public synchronized void leave(String token, String roomId) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        String m = membership(r, me);
        if (!"join".equals(m) && !"invite".equals(m)) throw forbidden("You are not in this room");
        member(r, me, me, "leave", null);
    }

    public synchronized void invite(String token, String roomId, String userId) throws Error { inviteAs(auth(token).userId, roomId, userId); }

    private void inviteAs(String me, String roomId, String userId) throws Error {
        SRoom r = room(roomId);
        requireJoined(r, me);
        requireLevel(r, me, "invite", false);
        String m = membership(r, userId);
        if ("join".equals(m) || "ban".equals(m)) throw forbidden(userId + " is already in the room or banned");
        member(r, me, userId, "invite", null);
    }

    /** Kick ("leave" set by another member), ban and unban need the room's kick / ban level and more power than the target. */
    public synchronized void setMembership(String token, String roomId, String userId, String action, String reason) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        requireJoined(r, me);
        String m = membership(r, userId);
        boolean unban = "unban".equals(action);
        requireLevel(r, me, unban ? "ban" : action, false);
        if (!unban && level(r, userId) >= level(r, me)) throw forbidden("The user has as much power as you");
        if (unban ? !"ban".equals(m) : m == null) throw forbidden(userId + " is not a member of this room");
        member(r, me, userId, unban ? "leave" : "kick".equals(action) ? "leave" : "ban", reason);
    }

    public synchronized String sendState(String token, String roomId, String type, String stateKey, JsonObject content) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        requireJoined(r, me);
        requireLevel(r, me, type, true);
        if ("m.room.power_levels".equals(type)) {
            JsonObject old = content(r, type, "");
            JsonObject users = content.getAsJsonObject("users");
            if (users != null) for (Map.Entry<String, JsonElement> u : users.entrySet()) {
                JsonObject ou = old == null ? null : old.getAsJsonObject("users");
                int before = ou != null && ou.has(u.getKey()) ? ou.get(u.getKey()).getAsInt() : 0;
                if (before != u.getValue().getAsInt() && (u.getValue().getAsInt() > level(r, me)
                        || (!u.getKey().equals(me) && before >= level(r, me)))) throw forbidden("Not enough power to change this level");
            }
        }
        return add(r, me, type, stateKey, content).eventId;
    }

    public synchronized JsonObject state(String token, String roomId, String type, String stateKey) throws Error {
        auth(token);
        JsonObject c = content(room(roomId), type, stateKey);
        return c == null ? null : c.deepCopy();
    }

    public synchronized Event send(String token, String roomId, String type, JsonObject content) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        requireJoined(r, me);
        requireLevel(r, me, type, false);
        return add(r, me, type, null, content).copy();
    }

    /** Removes the content of an event (its sender, or a member with the redact level, may do it). */
    public synchronized Event redact(String token, String roomId, String eventId, String reason) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        requireJoined(r, me);
        Ev target = null;
        for (Ev ev : r.events) if (ev.e.eventId.equals(eventId)) target = ev;
        if (target == null) throw new Error(404, "M_NOT_FOUND", "Unknown event");
        if (!target.e.sender.equals(me)) requireLevel(r, me, "redact", false);
        Event red = add(r, me, Event.EVENT_TYPE_REDACTION, null, obj("reason", reason));
        red.redacts = eventId;
        // Every key of the redacted content is dropped. The Matrix redaction algorithm keeps some
        // keys, for example membership in an m.room.member event, so member state loses its
        // membership here where a real homeserver would keep it.
        target.e.content = new JsonObject();
        // Only the redaction's event id is put under redacted_because. The spec puts the whole
        // redaction event there, which is why Event.getRedactedEventId in this stub reads it with
        // getAsString.
        target.e.unsigned = obj("redacted_because", red.eventId);
        return red.copy();
    }

    private void userChanged(SRoom r, String userId) {
        r.userPos.put(userId, ++pos);
        wake(userId);
    }

    public synchronized void setTag(String token, String roomId, String tag, Double order) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        Map<String, Double> t = r.tags.get(me);
        if (t == null) r.tags.put(me, t = new LinkedHashMap<>());
        t.put(tag, order);
        userChanged(r, me);
    }

    public synchronized void removeTag(String token, String roomId, String tag) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        Map<String, Double> t = r.tags.get(me);
        if (t != null) t.remove(tag);
        userChanged(r, me);
    }

    /** The user has read up to this event (or the latest one when eventId is null). */
    public synchronized void receipt(String token, String roomId, String eventId) throws Error {
        String me = auth(token).userId;
        SRoom r = room(roomId);
        if (r.events.isEmpty()) return;
        r.receipts.put(me, eventId != null ? eventId : r.events.get(r.events.size() - 1).e.eventId);
        userChanged(r, me);
    }

    /** Unread messages of others after the user's read receipt; highlights are those naming the user. */
    private int[] counts(SRoom r, String userId) {
        String read = r.receipts.get(userId);
        int from = 0;
        for (int i = 0; i < r.events.size(); i++) {
            Event e = r.events.get(i).e;
            if (e.eventId.equals(read) || (read == null && userId.equals(e.stateKey) && "m.room.member".equals(e.type))) from = i + 1;
        }
        int n = 0, h = 0;
        String lp = localpart(userId).toLowerCase(Locale.ROOT), dn = displayName(userId).toLowerCase(Locale.ROOT);
        for (int i = from; i < r.events.size(); i++) {
            Event e = r.events.get(i).e;
            if (userId.equals(e.sender) || !(Event.EVENT_TYPE_MESSAGE.equals(e.type) || Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(e.type))) continue;
            if (e.content.isJsonObject() && e.content.getAsJsonObject().size() == 0) continue;
            n++;
            JsonElement b = e.content.getAsJsonObject().get("body");
            String body = b == null ? "" : b.getAsString().toLowerCase(Locale.ROOT);
            if (body.contains(lp) || body.contains(dn)) h++;
        }
        return new int[]{n, h};
    }

    private static final String[] STRIPPED = {"m.room.create|", "m.room.name|", "m.room.topic|", "m.room.avatar|",
            "m.room.canonical_alias|", "m.room.join_rules|", "m.room.encryption|"};

    /** Everything new for this device since the token (all of it when since is null). */
    public synchronized Sync sync(String token, String since) throws Error {
        Device d = auth(token);
        String me = d.userId;
        long s = since == null ? 0 : Long.parseLong(since.substring(1));
        Sync out = new Sync();
        for (SRoom r : rooms.values()) {
            Ev m = r.state.get("m.room.member|" + me);
            if (m == null) continue;
            String mem = m.e.content.getAsJsonObject().get("membership").getAsString();
            RoomSync rs = new RoomSync();
            rs.roomId = r.id;
            rs.membership = mem;
            if ("invite".equals(mem)) {
                if (m.pos <= s) continue;
                rs.inviter = m.e.sender;
                for (Map.Entry<String, Ev> st : r.state.entrySet())
                    for (String p : STRIPPED) if (st.getKey().startsWith(p)) rs.state.add(st.getValue().e.copy());
                rs.state.add(r.state.get("m.room.member|" + m.e.sender).e.copy());
                rs.state.add(m.e.copy());
            } else if ("join".equals(mem)) {
                Long up = r.userPos.get(me);
                boolean fresh = s == 0 || m.pos > s && m.e.sender.equals(me);
                for (Ev ev : r.events) if (ev.pos > s) rs.timeline.add(ev.e.copy());
                if (fresh) {
                    for (Ev ev : r.state.values()) rs.state.add(ev.e.copy());
                    rs.timeline.clear();
                    for (int i = Math.max(0, r.events.size() - 30); i < r.events.size(); i++) rs.timeline.add(r.events.get(i).e.copy());
                }
                if (!fresh && rs.timeline.isEmpty() && (up == null || up <= s)) continue;
                int[] c = counts(r, me);
                rs.notificationCount = c[0];
                rs.highlightCount = c[1];
                if (r.tags.get(me) != null) rs.tags.putAll(r.tags.get(me));
            } else {
                if (m.pos <= s || s == 0) continue;
                for (Ev ev : r.events) if (ev.pos > s && ev.pos <= m.pos) rs.timeline.add(ev.e.copy());
            }
            out.rooms.add(rs);
        }
        out.toDevice.addAll(d.inbox);
        d.inbox.clear();
        out.nextBatch = "s" + pos;
        return out;
    }

    private SRoom readable(String me, String roomId) throws Error {
        SRoom r = room(roomId);
        if (membership(r, me) == null) throw forbidden("You have never been in this room");
        return r;
    }

    /** Events before the stream position "from" (null: the newest), newest first. */
    public synchronized Page messages(String token, String roomId, String from, int limit) throws Error {
        String me = auth(token).userId;
        SRoom r = readable(me, roomId);
        long f = from == null ? Long.MAX_VALUE : Long.parseLong(from.substring(1));
        Page p = new Page();
        p.next = f;
        for (int i = r.events.size() - 1; i >= 0 && p.events.size() < limit; i--) {
            Ev ev = r.events.get(i);
            if (ev.pos >= f) continue;
            p.events.add(ev.e.copy());
            p.next = ev.pos;
        }
        p.end = r.events.isEmpty() || p.next <= r.events.get(0).pos;
        return p;
    }

    /** The event, up to limit/2 events before it (newest first) and up to limit/2 after it (oldest first). */
    public synchronized List<List<Event>> context(String token, String roomId, String eventId, int limit) throws Error {
        String me = auth(token).userId;
        SRoom r = readable(me, roomId);
        int at = -1;
        for (int i = 0; i < r.events.size(); i++) if (r.events.get(i).e.eventId.equals(eventId)) at = i;
        if (at < 0) throw new Error(404, "M_NOT_FOUND", "Event not found");
        List<Event> before = new ArrayList<>(), event = new ArrayList<>(), after = new ArrayList<>();
        for (int i = at - 1; i >= 0 && before.size() < limit / 2; i--) before.add(r.events.get(i).e.copy());
        event.add(r.events.get(at).e.copy());
        for (int i = at + 1; i < r.events.size() && after.size() < limit / 2; i++) after.add(r.events.get(i).e.copy());
        List<List<Event>> out = new ArrayList<>();
        Collections.addAll(out, before, event, after);
        return out;
    }

    /** Text messages whose body holds the text, newest first, in the rooms given (all joined rooms when null). Encrypted events cannot be searched. */
    public synchronized List<Event> search(String token, String text, List<String> roomIds) throws Error {
        String me = auth(token).userId;
        List<Event> out = new ArrayList<>();
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (SRoom r : rooms.values()) {
            if ((roomIds != null && !roomIds.contains(r.id)) || !"join".equals(membership(r, me))) continue;
            for (Ev ev : r.events) {
                // Only the body of plain m.room.message events is matched, and results come newest
                // first. The spec's default search keys also cover content.name and content.topic,
                // and its default order is by rank.
                JsonElement b = Event.EVENT_TYPE_MESSAGE.equals(ev.e.type) ? ev.e.content.getAsJsonObject().get("body") : null;
                if (b != null && b.getAsString().toLowerCase(Locale.ROOT).contains(t)) out.add(0, ev.e.copy());
            }
        }
        return out;
    }

    /** Rooms listed in the directory whose name, topic or alias holds the filter. */
    private List<JsonObject> publicRooms(String filter) {
        List<JsonObject> out = new ArrayList<>();
        String f = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        for (SRoom r : rooms.values()) {
            if (!r.published) continue;
            JsonObject n = content(r, "m.room.name", ""), t = content(r, "m.room.topic", ""), a = content(r, "m.room.canonical_alias", "");
            int joined = 0;
            for (String k : r.state.keySet()) if (k.startsWith("m.room.member|") && "join".equals(membership(r, k.substring(14)))) joined++;
            JsonObject o = obj("room_id", r.id, "name", n == null ? null : n.get("name"), "topic", t == null ? null : t.get("topic"),
                    "canonical_alias", a == null ? null : a.get("alias"), "num_joined_members", joined);
            if (o.toString().toLowerCase(Locale.ROOT).contains(f)) out.add(o);
        }
        return out;
    }

    /** The users of the room with their membership (for key sharing). */
    public synchronized Map<String, String> memberships(String token, String roomId) throws Error {
        auth(token);
        SRoom r = room(roomId);
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : r.state.keySet()) if (k.startsWith("m.room.member|")) out.put(k.substring(14), membership(r, k.substring(14)));
        return out;
    }

    // ===== to-device messages (room keys and key requests)

    /** Sends a message to one device of a user, or to all of them when deviceId is "*". */
    public synchronized void toDevice(String token, String userId, String deviceId, JsonObject message) throws Error {
        Device from = auth(token);
        Account a = accounts.get(userId);
        if (a == null) return;
        message.addProperty("sender", from.userId);
        message.addProperty("sender_device", from.deviceId);
        for (Device d : a.devices.values()) if (("*".equals(deviceId) || d.deviceId.equals(deviceId)) && d != from) d.inbox.add(message.deepCopy());
        wake(userId);
    }

    // ===== media

    public synchronized String upload(String token, byte[] bytes, String mimeType, String name) throws Error {
        String me = auth(token).userId;
        if (bytes.length > MAX_UPLOAD_SIZE) throw new Error(413, "M_TOO_LARGE", "Upload is too large");
        String id = rnd(12);
        media.put(domain(me) + "/" + id, new Media(bytes, mimeType, name));
        return "mxc://" + domain(me) + "/" + id;
    }

    /** A media by its mxc URL or its download / thumbnail URL; null when unknown. */
    public synchronized Media download(String url) {
        if (url == null) return null;
        // The query string is cut off before lookup, so thumbnail width, height and method are
        // ignored.
        String u = url.replaceFirst("\\?.*$", "");
        for (String p : new String[]{"mxc://", "/download/", "/thumbnail/"}) {
            int i = u.indexOf(p);
            // A /thumbnail/ URL gives the stored bytes unchanged, at full size and in the uploaded
            // format. A real homeserver's thumbnail endpoint returns an image scaled to the
            // requested size.
            if (i >= 0) return media.get(u.substring(i + p.length()));
        }
        return null;
    }

    // ===== key backups (the keys are stored as the client encrypted them)

    public synchronized String createBackup(String token, JsonObject authData) throws Error {
        Account a = accounts.get(auth(token).userId);
        String version = String.valueOf(a.backups.size() + 1);
        a.backups.put(version, obj("version", version, "algorithm", "m.megolm_backup.v1", "auth_data", authData, "keys", new JsonObject()));
        return version;
    }

    /** The newest backup (or the one of this version), with its keys; null when there is none. */
    public synchronized JsonObject backup(String token, String version) throws Error {
        Account a = accounts.get(auth(token).userId);
        JsonObject b = null;
        for (JsonObject o : a.backups.values()) if (version == null || version.equals(o.get("version").getAsString())) b = o;
        return b == null ? null : b.deepCopy();
    }

    public synchronized void putBackupKeys(String token, String version, JsonObject keys) throws Error {
        JsonObject b = accounts.get(auth(token).userId).backups.get(version);
        if (b == null) throw new Error(404, "M_NOT_FOUND", "Unknown backup version");
        for (Map.Entry<String, JsonElement> k : keys.entrySet()) b.getAsJsonObject("keys").add(k.getKey(), k.getValue());
    }

    public synchronized void deleteBackup(String token, String version) throws Error {
        if (accounts.get(auth(token).userId).backups.remove(version) == null) throw new Error(404, "M_NOT_FOUND", "Unknown backup version");
    }
}
