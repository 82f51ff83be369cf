// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.keysbackup;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.listeners.ProgressListener;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.model.keys.KeysVersion;
import org.matrix.androidsdk.crypto.model.keys.KeysVersionResult;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.nio.charset.StandardCharsets;
import java.util.Map;


/**
 * Backup of the room keys on the server, protected by a passphrase: the key derived from it (PBKDF2) encrypts each room key
 * (AES-GCM) before upload; the backup's auth data holds the salt, the rounds and a check of the derived key.
 */
public class KeysBackup {
    private static final String ALGORITHM = "m.megolm_backup.v1";
    private static final int ROUNDS = 100000;
    private final MXCrypto crypto;
    private String version;
    private byte[] key;

    public KeysBackup(MXCrypto crypto) { this.crypto = crypto; }

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    private static byte[] derive(String passphrase, byte[] salt, int rounds) throws Exception { return MXCrypto.pbkdf2(passphrase, salt, rounds, 256); }

    private static String check(byte[] key) throws Exception {
        byte[] text = "key backup check".getBytes(StandardCharsets.UTF_8);
        return b64(MXCrypto.hmac(key, text, text.length));
    }

    /** The newest backup on the server, or null (onSuccess(null)) when there is none. */
    public void getCurrentVersion(ApiCallback<KeysVersionResult> callback) {
        Net.call(callback, () -> {
            JsonObject b = HomeServer.get().backup(crypto.token(), null);
            if (b == null) return null;
            KeysVersionResult r = new KeysVersionResult();
            r.version = b.get("version").getAsString();
            r.algorithm = b.get("algorithm").getAsString();
            r.authData = b.getAsJsonObject("auth_data");
            return r;
        });
    }

    public void prepareKeysBackupVersionWithPassword(String password, ProgressListener progress, ApiCallback<MegolmBackupCreationInfo> callback) {
        Net.call(callback, () -> {
            byte[] salt = MXCrypto.random(16);
            byte[] k = derive(password, salt, ROUNDS);
            MegolmBackupCreationInfo info = new MegolmBackupCreationInfo();
            info.algorithm = ALGORITHM;
            info.authData = new JsonObject();
            info.authData.addProperty("private_key_salt", b64(salt));
            info.authData.addProperty("private_key_iterations", ROUNDS);
            info.authData.addProperty("check", check(k));
            info.recoveryKey = b64(k);
            if (progress != null) progress.onProgress(1, 1);
            return info;
        });
    }

    /** Creates the backup on the server and uploads every key of the device to it; new keys follow. */
    public void createKeysBackupVersion(MegolmBackupCreationInfo info, ApiCallback<KeysVersion> callback) {
        Net.call(callback, () -> {
            KeysVersion v = new KeysVersion();
            v.version = HomeServer.get().createBackup(crypto.token(), info.authData);
            enable(v.version, Base64.decode(info.recoveryKey, Base64.DEFAULT));
            return v;
        });
    }

    /** Loads the keys of a backup with its passphrase (all of them, or those of one room / session); a wrong passphrase fails. */
    public void restoreKeyBackupWithPassword(KeysVersionResult keysVersion, String password, String roomId, String sessionId,
                                             ProgressListener progress, ApiCallback<ImportRoomKeysResult> callback) {
        Net.call(callback, () -> {
            JsonObject a = keysVersion.authData;
            byte[] k = derive(password, Base64.decode(a.get("private_key_salt").getAsString(), Base64.DEFAULT), a.get("private_key_iterations").getAsInt());
            if (!check(k).equals(a.get("check").getAsString())) throw new IllegalArgumentException("Wrong passphrase for this backup");
            JsonObject b = HomeServer.get().backup(crypto.token(), keysVersion.version);
            if (b == null) throw new HomeServer.Error(404, "M_NOT_FOUND", "No backup of this version");
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("keys").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                if ((sessionId != null && !sessionId.equals(e.getKey())) || (roomId != null && !roomId.equals(o.get("room_id").getAsString()))) continue;
                JsonObject clear = JsonParser.parseString(new String(MXCrypto.open(Base64.decode(o.get("session_data").getAsString(), Base64.DEFAULT), k),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                clear.addProperty("session_id", e.getKey());
                clear.addProperty("room_id", o.get("room_id").getAsString());
                list.add(clear);
            }
            ImportRoomKeysResult r = crypto.importKeys(list, progress);
            enable(keysVersion.version, k);
            return r;
        });
    }

    public void deleteBackup(String backupVersion, ApiCallback<Void> callback) {
        Net.call(callback, () -> {
            HomeServer.get().deleteBackup(crypto.token(), backupVersion);
            if (backupVersion.equals(version)) enable(null, null);
            return null;
        });
    }

    private void enable(String version, byte[] key) throws Exception {
        this.version = version;
        this.key = key;
        if (version != null) upload(crypto.allKeys());
    }

    /** Uploads room keys (session id -> room id, key) encrypted with the backup key. */
    public void upload(Map<String, String[]> keys) throws Exception {
        if (version == null) return;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, String[]> e : keys.entrySet()) {
            JsonObject clear = new JsonObject(), o = new JsonObject();
            clear.addProperty("session_key", e.getValue()[1]);
            o.addProperty("room_id", e.getValue()[0]);
            o.addProperty("session_data", b64(MXCrypto.close(clear.toString().getBytes(StandardCharsets.UTF_8), key)));
            out.add(e.getKey(), o);
        }
        HomeServer.get().putBackupKeys(crypto.token(), version, out);
    }
}
