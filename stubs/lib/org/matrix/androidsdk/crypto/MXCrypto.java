// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.listeners.ProgressListener;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackup;
import org.matrix.androidsdk.crypto.rest.CryptoRestClient;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption of a device. Each encrypted room has an outbound group key of this device (AES-256-GCM here), shared
 * through to-device messages with the devices of the room's members; received keys decrypt the events. The keys can be exported
 * to a passphrase-protected file and imported again (the key export format of the Matrix specification) and kept in a
 * passphrase-protected backup on the server (KeysBackup). A device's keys stay while the process lives (its crypto store).
 */
public class MXCrypto {
    public static final String ALGORITHM = "m.megolm.v1.aes-sha2";
    public static final String UNKNOWN_DEVICES_CODE = "UNKNOWN_DEVICES_CODE";
    static final SecureRandom RANDOM = new SecureRandom();
    private static final int EXPORT_ROUNDS = 100000;

    /** What the device keeps: received keys (session id -> room id and key), its outbound keys, known devices, backup. */
    static final class Store {
        final Map<String, String[]> inbound = new LinkedHashMap<>();
        final Map<String, String[]> outbound = new HashMap<>();
        final Map<String, Set<String>> sharedWith = new HashMap<>();
        final Set<String> known = new HashSet<>();
        KeysBackup backup;
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    final Store store;
    private final MXSession session;
    private final KeysBackup keysBackup;
    private final MXDeviceList deviceList;

    public MXCrypto(MXSession session) {
        this.session = session;
        synchronized (STORES) {
            String id = me() + "|" + myDevice();
            Store s = STORES.get(id);
            if (s == null) STORES.put(id, s = new Store());
            store = s;
        }
        if (store.backup == null) store.backup = new KeysBackup(this);
        keysBackup = store.backup;
        deviceList = new MXDeviceList(this);
    }

    public String token() { return session.getDataHandler().getCredentials().accessToken; }
    String me() { return session.getDataHandler().getCredentials().userId; }
    String myDevice() { return session.getDataHandler().getCredentials().deviceId; }

    public KeysBackup getKeysBackup() { return keysBackup; }
    public MXDeviceList getDeviceList() { return deviceList; }
    public CryptoRestClient getCryptoRestClient() { return new CryptoRestClient(token()); }

    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    static byte[] unb64(String s) { return Base64.decode(s, Base64.DEFAULT); }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static byte[] aesCtr(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** AES-GCM: iv followed by the ciphertext. */
    static byte[] seal(byte[] data, byte[] key, boolean encrypt) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = encrypt ? random(12) : Arrays.copyOf(data, 12);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        if (!encrypt) return c.doFinal(data, 12, data.length - 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(c.doFinal(data));
        return out.toByteArray();
    }

    public static byte[] close(byte[] data, byte[] key) throws Exception { return seal(data, key, true); }
    public static byte[] open(byte[] data, byte[] key) throws Exception { return seal(data, key, false); }

    public static byte[] pbkdf2(String password, byte[] salt, int rounds, int bits) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, bits)).getEncoded();
    }

    public static byte[] hmac(byte[] key, byte[] data, int len) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        m.update(data, 0, len);
        return m.doFinal();
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    /** Adds a received key; true when it was new. It goes to the server backup when one is enabled. */
    synchronized boolean addKey(String roomId, String sessionId, String key) {
        // A session id that is already present is simply skipped. The SDK's Olm device instead
        // compares the known message index and may keep the newly imported copy.
        if (store.inbound.containsKey(sessionId)) return false;
        store.inbound.put(sessionId, new String[]{roomId, key});
        try {
            keysBackup.upload(Collections.singletonMap(sessionId, store.inbound.get(sessionId)));
        } catch (Exception e) {
            Log.w("MXCrypto", "key backup failed " + e);
        }
        return true;
    }

    /** Every key of the device: session id -> room id, key. */
    public synchronized Map<String, String[]> allKeys() { return new LinkedHashMap<>(store.inbound); }

    /** The devices of the room's members (but this one) as "user|device". */
    private Set<String> memberDevices(String roomId) throws HomeServer.Error {
        Set<String> out = new HashSet<>();
        HomeServer hs = HomeServer.get();
        for (Map.Entry<String, String> m : hs.memberships(token(), roomId).entrySet())
            if ("join".equals(m.getValue()) || "invite".equals(m.getValue()))
                for (String d : hs.deviceIds(m.getKey())) if (!(m.getKey().equals(me()) && d.equals(myDevice()))) out.add(m.getKey() + "|" + d);
        return out;
    }

    /**
     * Encrypts a room event for the room's member devices, sharing the room key with those that lack it. Fails with
     * UNKNOWN_DEVICES_CODE while a member device is not known yet (see setDevicesKnown).
     */
    public synchronized JsonObject encrypt(String roomId, String type, JsonObject content) throws Exception {
        Set<String> devices = memberDevices(roomId);
        // Any unknown device stops every send here. The SDK raises this error only while its
        // warn-on-unknown-devices setting is on, and its MXCryptoError then carries the unknown
        // devices, which this MatrixError does not.
        for (String d : devices) if (!store.known.contains(d))
            throw new Net.MatrixException(new MatrixError(UNKNOWN_DEVICES_CODE, "This room contains unknown devices which have not been verified"));
        String[] out = store.outbound.get(roomId);
        // One key per room lasts as long as the store and is never replaced. The SDK's Megolm
        // encryption starts a new outbound session after a set number of messages or a set time,
        // and when a member device leaves.
        if (out == null) {
            store.outbound.put(roomId, out = new String[]{b64(random(16)), b64(random(32))});
            store.sharedWith.put(roomId, new HashSet<String>());
            addKey(roomId, out[0], out[1]);
        }
        Set<String> shared = store.sharedWith.get(roomId);
        for (String d : devices) if (shared.add(d)) {
            String[] ud = d.split("\\|");
            HomeServer.get().toDevice(token(), ud[0], ud[1], obj("type", "m.room_key", "room_id", roomId, "session_id", out[0], "session_key", out[1]));
        }
        JsonObject clear = new JsonObject();
        clear.addProperty("type", type);
        clear.add("content", content);
        clear.addProperty("room_id", roomId);
        // sender_key holds the device id here, where the SDK puts the sending device's Curve25519
        // identity key.
        return obj("algorithm", ALGORITHM, "sender_key", myDevice(), "device_id", myDevice(), "session_id", out[0],
                "ciphertext", b64(seal(clear.toString().getBytes(StandardCharsets.UTF_8), unb64(out[1]), true)));
    }

    /** Decrypts an encrypted event in place when the key is known; else it stays m.room.encrypted. */
    public synchronized void decrypt(Event e) {
        if (!Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(e.type) || !e.content.isJsonObject() || !e.content.getAsJsonObject().has("session_id")) return;
        String[] key = store.inbound.get(e.content.getAsJsonObject().get("session_id").getAsString());
        if (key == null) return;
        try {
            JsonObject clear = JsonParser.parseString(new String(seal(unb64(e.content.getAsJsonObject().get("ciphertext").getAsString()),
                    unb64(key[1]), false), StandardCharsets.UTF_8)).getAsJsonObject();
            e.setClearData(clear.get("type").getAsString(), clear.get("content"));
        } catch (Exception x) {
            Log.w("MXCrypto", "cannot decrypt " + e.eventId + " " + x);
        }
    }

    /** Room keys and key requests from other devices (through the sync). */
    public void onToDevice(JsonObject m) {
        String type = m.get("type").getAsString(), roomId = m.get("room_id").getAsString(), sessionId = m.get("session_id").getAsString();
        if (!"m.room_key_request".equals(type)) {
            addKey(roomId, sessionId, m.get("session_key").getAsString());
            return;
        }
        String[] key;
        synchronized (this) { key = store.inbound.get(sessionId); }
        String requester = m.get("sender").getAsString();
        Net.call(null, () -> {
            String mem = HomeServer.get().memberships(token(), roomId).get(requester);
            if (key != null && ("join".equals(mem) || "invite".equals(mem)))
                HomeServer.get().toDevice(token(), requester, m.get("sender_device").getAsString(),
                        obj("type", "m.forwarded_room_key", "room_id", roomId, "session_id", sessionId, "session_key", key[1]));
            return null;
        });
    }

    /** Asks the user's other devices and the sender's devices again for the key of an event that could not be decrypted. */
    public void reRequestRoomKeyForEvent(Event event) {
        JsonElement sid = event.content != null && event.content.isJsonObject() ? event.content.getAsJsonObject().get("session_id") : null;
        if (sid == null) return;
        Net.call(null, () -> {
            JsonObject req = obj("type", "m.room_key_request", "room_id", event.roomId, "session_id", sid.getAsString());
            HomeServer.get().toDevice(token(), me(), "*", req);
            if (!me().equals(event.sender)) HomeServer.get().toDevice(token(), event.sender, "*", req);
            return null;
        });
    }

    public void setDevicesKnown(List<MXDeviceInfo> devices, ApiCallback<Void> callback) {
        synchronized (this) { for (MXDeviceInfo d : devices) store.known.add(d.userId + "|" + d.deviceId); }
        Net.call(callback, () -> null);
    }

    /** Exports every key, encrypted with the password (format: Matrix specification, "Key export format"). */
    public void exportRoomKeys(String password, ApiCallback<byte[]> callback) {
        Net.call(callback, () -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String[]> k : allKeys().entrySet())
                list.add(obj("algorithm", ALGORITHM, "room_id", k.getValue()[0], "session_id", k.getKey(), "session_key", k.getValue()[1]));
            byte[] salt = random(16), iv = random(16);
            iv[8] &= 0x7f;
            byte[] keys = pbkdf2(password, salt, EXPORT_ROUNDS, 512);
            byte[] cipher = aesCtr(list.toString().getBytes(StandardCharsets.UTF_8), Arrays.copyOf(keys, 32), iv);
            ByteBuffer b = ByteBuffer.allocate(1 + 16 + 16 + 4 + cipher.length + 32);
            b.put((byte) 1).put(salt).put(iv).putInt(EXPORT_ROUNDS).put(cipher);
            b.put(hmac(Arrays.copyOfRange(keys, 32, 64), b.array(), b.position()));
            String body = Base64.encodeToString(b.array(), Base64.NO_WRAP).replaceAll("(.{96})", "$1\n");
            return ("-----BEGIN MEGOLM SESSION DATA-----\n" + body + "\n-----END MEGOLM SESSION DATA-----\n").getBytes(StandardCharsets.UTF_8);
        });
    }

    /** Imports an export file; a wrong password or a damaged file ends in onUnexpectedError. */
    public void importRoomKeys(byte[] data, String password, ProgressListener progress, ApiCallback<ImportRoomKeysResult> callback) {
        Net.call(callback, () -> {
            String text = new String(data, StandardCharsets.UTF_8).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] b = Base64.decode(text, Base64.DEFAULT);
            if (b.length < 69 || b[0] != 1) throw new IllegalArgumentException("Not a key export file");
            ByteBuffer in = ByteBuffer.wrap(b);
            in.get();
            byte[] salt = new byte[16], iv = new byte[16];
            in.get(salt).get(iv);
            int rounds = in.getInt();
            byte[] keys = pbkdf2(password, salt, rounds, 512);
            if (!MessageDigest.isEqual(hmac(Arrays.copyOfRange(keys, 32, 64), b, b.length - 32), Arrays.copyOfRange(b, b.length - 32, b.length)))
                throw new IllegalArgumentException("Wrong password or damaged file");
            JsonArray list = JsonParser.parseString(new String(aesCtr(Arrays.copyOfRange(b, 37, b.length - 32), Arrays.copyOf(keys, 32), iv),
                    StandardCharsets.UTF_8)).getAsJsonArray();
            return importKeys(list, progress);
        });
    }

    public ImportRoomKeysResult importKeys(JsonArray list, ProgressListener progress) {
        int done = 0, imported = 0;
        for (JsonElement k : list) {
            JsonObject o = k.getAsJsonObject();
            if (addKey(o.get("room_id").getAsString(), o.get("session_id").getAsString(), o.get("session_key").getAsString())) imported++;
            if (progress != null) progress.onProgress(++done, list.size());
        }
        return new ImportRoomKeysResult(list.size(), imported);
    }
}
