/*
 * Stores the platform's capability list from the login answer in private SharedPreferences and
 * answers feature queries by checking a name against both the fixed local list and that stored
 * list. saveServerCapabilities must run after login before anything can be reported as supported:
 * until then serverNames finds no stored JSON and every query returns false. Each query reads and
 * parses the stored JSON again, so a new save takes effect on the next call.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Capabilities negotiated at login: the app announces its own list in the login body
 * (DeviceProperties "capabilities"), the platform answers with the list it supports under the same
 * key. A feature is used only when both sides have it.
 */
public class ApplicationCapabilities {

    private static final String KEY_STORAGE_FILE = "capabilities-storage";
    private static final String KEY_SERVER_CAPABILITIES = "serverCapabilities";

    private static final String CONTACT_IMPORT = "contactImport";
    private static final String FORWARDING_CRUD = "forwardingCRUD";
    private static final String VOICEMAIL_SETTINGS = "voicemailSettings";
    private static final String PROFILE_UPDATE = "profileUpdate";
    private static final String SOFTPHONE_OVER_GSM_NEW_API = "softphoneOverGSMNewAPI";
    private static final String SOFTPHONE_SETTINGS_V2 = "softphoneSettingsV2";
    private static final String CALL_PARTIES_NOTIFICATION = "callPartiesNotification";
    private static final String CALL_TOGGLE = "callToggle";
    private static final String AVAILABILITY_ATTENDANT = "availabilityAttendant";
    /**
     * Server-only entry: the platform puts it in its list when the account may only use the
     * restricted application (see ApplicationRestricted).
     */
    static final String RESTRICTED_APPLICATION = "restrictedApplication";

    /**
     * getLocalCapabilities keeps the order of this array. RESTRICTED_APPLICATION is not in it, so
     * isSupported can never report that entry.
     */
    private static final String[] LOCAL_CAPABILITIES = {
            CONTACT_IMPORT, FORWARDING_CRUD, VOICEMAIL_SETTINGS, PROFILE_UPDATE, SOFTPHONE_OVER_GSM_NEW_API,
            SOFTPHONE_SETTINGS_V2, CALL_PARTIES_NOTIFICATION, CALL_TOGGLE, AVAILABILITY_ATTENDANT
    };

    private final Context context;

    public ApplicationCapabilities(Context context) {
        // Prefers the application context, so keeping this object does not keep a passed activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Keeps the "capabilities" list of the login answer. An answer without it clears the stored list.
     */
    public void saveServerCapabilities(String loginJson) {
        // This default stays when the JSON is null, is not an object, lacks an array
        // "capabilities" or fails to parse. It is then stored as "[]", which also drops the
        // capabilities saved earlier.
        Capability[] server = new Capability[0];
        try {
            JsonElement root = loginJson == null ? null : JsonParser.parseString(loginJson);
            if (root != null && root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                if (object.has("capabilities") && object.get("capabilities").isJsonArray()) {
                    // Array entries that are JSON null, or that lack "name", come out as null or
                    // with a null name; serverNames skips both.
                    server = new Gson().fromJson(object.get("capabilities"), Capability[].class);
                }
            }
        } catch (Exception e) {
            Logger.w("Invalid login answer. No server capabilities. " + e.getMessage());
        }
        // apply writes to disk in the background, but SharedPreferences updates its in-memory
        // value at once, so a query made right after this sees the new list.
        storage(context).edit().putString(KEY_SERVER_CAPABILITIES, new Gson().toJson(server)).apply();
    }

    /**
     * Builds new Capability objects on each call, in LOCAL_CAPABILITIES order, for the login body;
     * callers can change them without affecting this class.
     */
    public static Capability[] getLocalCapabilities() {
        Capability[] result = new Capability[LOCAL_CAPABILITIES.length];
        for (int i = 0; i < LOCAL_CAPABILITIES.length; i++) {
            result[i] = new Capability(LOCAL_CAPABILITIES[i]);
        }
        return result;
    }

    public boolean isContactImportSupported() {
        return isSupported(CONTACT_IMPORT);
    }

    public boolean isForwardingCRUDSupported() {
        return isSupported(FORWARDING_CRUD);
    }

    public boolean isVoicemailSettingsSUpported() {
        return isSupported(VOICEMAIL_SETTINGS);
    }

    public boolean isProfileUpdateSupported() {
        return isSupported(PROFILE_UPDATE);
    }

    public boolean isSoftphoneOverGSMNewAPISupported() {
        return isSupported(SOFTPHONE_OVER_GSM_NEW_API);
    }

    public boolean isSoftphoneSettingsV2Supported() {
        return isSupported(SOFTPHONE_SETTINGS_V2);
    }

    public boolean isCallPartiesNotificationSupported() {
        return isSupported(CALL_PARTIES_NOTIFICATION);
    }

    public boolean isCallToggleSupported() {
        return isSupported(CALL_TOGGLE);
    }

    public boolean isAvailabilityAttendantSupported() {
        return isSupported(AVAILABILITY_ATTENDANT);
    }

    /**
     * Both sides must list the name. Example: a stored
     * [{"name":"callToggle"},{"name":"restrictedApplication"}] makes isCallToggleSupported true.
     * isContactImportSupported is false because the server lacks it, and "restrictedApplication"
     * would be false here because it is not local.
     */
    private boolean isSupported(String name) {
        boolean local = false;
        for (String capability : LOCAL_CAPABILITIES) {
            if (capability.equals(name)) {
                local = true;
                break;
            }
        }
        return local && serverNames(context).contains(name);
    }

    /**
     * Package-private so that ApplicationRestricted can read the raw server names, including
     * entries with no local counterpart. Returns an empty set, never null, when nothing is stored
     * or the stored JSON is invalid.
     */
    static Set<String> serverNames(Context context) {
        Set<String> names = new HashSet<>();
        String json = storage(context).getString(KEY_SERVER_CAPABILITIES, null);
        if (json == null) {
            return names;
        }
        try {
            Capability[] server = new Gson().fromJson(json, Capability[].class);
            if (server != null) {
                for (Capability capability : server) {
                    if (capability != null && capability.name != null) {
                        names.add(capability.name);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("Invalid stored capabilities " + e.getMessage());
        }
        return names;
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * One capability as the login JSON carries it: {"name": "softphoneSettingsV2"}.
     */
    public static class Capability {
        public String name;

        public Capability(String name) {
            this.name = name;
        }
    }
}
