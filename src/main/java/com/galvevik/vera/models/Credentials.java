/*
 * Keeps login session data and softphone settings in two private SharedPreferences files, with
 * static in-memory copies that every Credentials instance shares. Session credentials are read
 * lazily from the "credential-storage" file and written back by saveSessionCredentials. Softphone
 * credentials arrive as a JSON string parsed with Gson, are stored field by field in
 * "credential-softphone", and are reloaded only when a ready marker is present. resetCredentials
 * clears both files and both caches, and publishState posts an empty State event on the default
 * EventBus.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * All state lives in the two static fields below, so separate instances of this class read and
 * replace the same cached objects.
 */
public class Credentials {

    private static final String KEY_APPTOKEN = "applicationToken";
    private static final String KEY_REFRESHTOKEN = "refreshToken";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_TIMESTAMP_CREDENTIALS = "tokenTimestamp";
    private static final String KEY_STORAGE_FILE_CREDENTIALS = "credential-storage";
    private static final String KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE = "credential-softphone";

    private static final String KEY_2STEPS_COOKIE = "twostep";

    // Softphone credentials desc
    private static final String S_SERVER_ADDRESS = "S_SERVER_ADDRESS";
    private static final String S_ABSTRACT_TERMINAL_ID = "S_ABSTRACT_TERMINAL_ID";
    private static final String S_PROXY_ADDRESS = "S_PROXY_ADDRESS";
    private static final String S_COMMUNITY = "S_COMMUNITY";
    private static final String S_REGISTER_ID = "S_REGISTER_ID";
    private static final String S_DEVICE_KEYMDP = "S_DEVICE_PWD";
    private static final String S_SRTP_ACTIVATED = "S_SRTP_ACTIVATED";
    private static final String S_TLS_ACTIVATED = "S_TLS_ACTIVATED";

    private static final String S_E2_EE_REGISTER_ID = "S_E2_EE_REGISTER_ID";
    private static final String S_E2_EE_PROXY_ADDRESS = "S_E2_EE_PROXY_ADDRESS";
    private static final String S_E2_EE_ABSTRACT_TERMINAL_ID = "S_E2_EE_ABSTRACT_TERMINAL_ID";
    private static final String S_E2_EE_DEVICE_KEYMDP = "S_E2_EE_DEVICE_PWD";
    private static final String S_E2_EE_TLS_ACTIVATED = "S_E2_EE_TLS_ACTIVATED";
    private static final String S_E2_EE_SRTP_ACTIVATED = "S_E2_EE_SRTP_ACTIVATED";

    /**
     * Marker written only by SoftphoneCredentials.save and checked by init; its presence is what
     * tells a stored set apart from an empty or cleared file.
     */
    private static final String S_READY = "S_READY";

    /**
     * Codes meant for SessionCredentials.additionalErrorCode; isLogged treats only -1 (no error)
     * and SERVER_OFFLINE as compatible with being logged in, so any of these other values makes it
     * return false.
     */
    public static final int ERROR_LOGIN_NOT_AUTHORIZED = 40102;
    public static final int ERROR_IMSI_NO_MATCH = 40103;
    public static final int ERROR_PLNM_NO_MATCH = 40104;
    public static final int ERROR_LOGIN_TIMEOUT = Integer.MIN_VALUE;  // 0x80000000
    public static final int ERROR_LOGIN_NO_DATA_NETWORK = 50301;  // 503:01
    public static final int ERROR_LOGIN_SERVER_NOT_STARTED = 50300;  // 503:00
    public static final int ERROR_NOT_ALLOWED_TO_USE = 40105;
    public static final int ERROR_LOGIN_MISMATCH_TOKEN = 40300;
    public static final int ERROR_LOGIN_SSL_CERTIFICATE_MISMATCH = 49500; // 495:00
    public static final int ERROR_UPGRADE_APPLICATION = 40900;  // 409:00
    public static final int SERVER_OFFLINE = -100;

    /**
     * Both start null. The session cache is filled by the first getSessionCredentials call, and
     * the softphone cache only once a ready set is read or saved.
     */
    private static SessionCredentials sessionCredentials;
    private static SoftphoneCredentials softphoneCredentials;

    public Credentials() {

    }

    /**
     * Clears both files with apply, which updates the in-memory preferences at once, so the new
     * session object built right after reads a null token and a timestamp of -1. Setting the
     * softphone cache to null makes the next getSoftphoneCredentials reread the cleared file, find
     * no marker and return null.
     */
    public void resetCredentials(Context context) {
        context = context.getApplicationContext();
        context.getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE).edit().clear().apply();
        sessionCredentials = new SessionCredentials(context.getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE));
        softphoneCredentials = null;
    }

    /**
     * Builds the session object from the stored file once, then returns that same object until
     * resetCredentials or saveSessionCredentials replaces it.
     */
    public SessionCredentials getSessionCredentials(Context context) {
        if (sessionCredentials == null) {
            sessionCredentials = new SessionCredentials(context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE));
        }
        return sessionCredentials;
    }

    /**
     * Replaces the shared cache with the caller's object before persisting it. Only the token,
     * refresh token, cookie and timestamp reach the file; two-step, USSD, error code and
     * login-by-user values stay in memory only.
     */
    public void saveSessionCredentials(Context context, SessionCredentials sessionCredentials) {
        Credentials.sessionCredentials = sessionCredentials;
        Credentials.sessionCredentials.save(context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE));
    }

    /**
     * Returns null when the file has no ready marker. A result that isn't ready is not cached, so
     * each later call rereads the file until a save succeeds.
     */
    public SoftphoneCredentials getSoftphoneCredentials(Context context) {
        if (softphoneCredentials == null) {
            SoftphoneCredentials softpCred = new SoftphoneCredentials();
            softpCred.init(context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE));
            if (softpCred.ready) {
                softphoneCredentials = softpCred;
            }
        }
        return softphoneCredentials;
    }

    /**
     * State is an inner class, so this creates it with the current Credentials instance as its
     * enclosing object; subscribers receive no data in the event itself.
     */
    public void publishState() {
        EventBus.getDefault().post(new State());
    }

    /**
     * The file is cleared before parsing, so a parse failure or a missing server address leaves
     * nothing stored and the cache null. Gson exceptions are caught and logged rather than thrown
     * to the caller.
     */
    public void saveSoftphoneCredentials(Context context, String jsonString) {
        Logger.d("save softphoneCredentials");
        context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE).edit().clear().apply();
        SoftphoneCredentials newCred = null;
        try {
            newCred = new Gson().fromJson(jsonString, SoftphoneCredentials.class);
        } catch (Exception ex) {
            Logger.w("Cannot parse softphone credentials." + Arrays.toString(ex.getStackTrace()));
            newCred = null;
            softphoneCredentials = null;
        }

        // serverAddress is the only field required. A JSON object without it is rejected even if
        // every other field is present.
        if ((newCred == null) || (newCred.serverAddress == null)) {
            Logger.w("Cannot create softphone credentials server address is null.");
            softphoneCredentials = null;
            return;
        }
        // save also sets ready on the object and writes the marker, so later reads through
        // getSoftphoneCredentials accept this set.
        newCred.save(context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE));
        softphoneCredentials = newCred;
        Logger.i("softphoneCredentials  saved :" + softphoneCredentials);
    }

    /**
     * Gson fills these public fields by matching JSON keys to the field names as written,
     * including the E2EE_ prefixes. A ready value in the JSON has no lasting effect because save
     * sets it to true.
     */
    public static class SoftphoneCredentials implements Serializable {
        public String serverAddress = null;
        public String abstractTerminalID = null;
        public String proxyAddress = null;
        public String community = null;
        public String registerId = null;
        public String devicePassword = null;
        public boolean srtpActivated = false;
        public boolean tlsActivated = false;

        public String E2EE_registerId = null;
        public String E2EE_proxyAddress = null;
        public String E2EE_abstractTerminalID = null;
        public String E2EE_devicePassword = null;
        public boolean E2EE_tlsActivated =false;
        public boolean E2EE_srtpActivated =false;

        public boolean ready =false;

        @Override
        public String toString() {
            // Lists the main settings after the default class-name-and-hash text; the passwords
            // and the E2EE fields are left out of the log output.
            return super.toString().concat(" serverAddress: " + serverAddress).concat(" abstractTerminalID : " + abstractTerminalID)
                    .concat(" proxyAddress : " + proxyAddress).concat(" community : " + community).concat(" registerId : " + registerId)
                    .concat(" srtpActivated : " + srtpActivated).concat(" tlsActivated : " + tlsActivated);
        }

        /**
         * Always returns true. Android's editor treats a null string as removing that key, and
         * init's null defaults then read it back as null.
         */
        private boolean save(SharedPreferences pref) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(S_SERVER_ADDRESS,serverAddress);
            edit.putString(S_ABSTRACT_TERMINAL_ID,abstractTerminalID);
            edit.putString(S_PROXY_ADDRESS,proxyAddress);
            edit.putString(S_COMMUNITY,community);
            edit.putString(S_REGISTER_ID,registerId);
            edit.putString(S_DEVICE_KEYMDP,devicePassword);
            edit.putBoolean(S_SRTP_ACTIVATED,srtpActivated);
            edit.putBoolean(S_TLS_ACTIVATED,tlsActivated);

            edit.putString(S_E2_EE_REGISTER_ID,E2EE_registerId);
            edit.putString(S_E2_EE_PROXY_ADDRESS,E2EE_proxyAddress);
            edit.putString(S_E2_EE_ABSTRACT_TERMINAL_ID,E2EE_abstractTerminalID);
            edit.putString(S_E2_EE_DEVICE_KEYMDP,E2EE_devicePassword);
            edit.putBoolean(S_E2_EE_TLS_ACTIVATED,E2EE_tlsActivated);
            edit.putBoolean(S_E2_EE_SRTP_ACTIVATED,E2EE_srtpActivated);

            edit.putBoolean(S_READY,true);

            edit.apply();
            ready = true;
            return true;
        }

        /**
         * Returns false and leaves every field at its default when the marker is missing, which is
         * how getSoftphoneCredentials detects a cleared or never-written file.
         */
        private boolean init(SharedPreferences pref) {
            if(pref.contains(S_READY) == false)
                return false;

            serverAddress = pref.getString(S_SERVER_ADDRESS, null);
            abstractTerminalID = pref.getString(S_ABSTRACT_TERMINAL_ID, null);
            proxyAddress = pref.getString(S_PROXY_ADDRESS, null);
            community = pref.getString(S_COMMUNITY, null);
            registerId = pref.getString(S_REGISTER_ID, null);
            devicePassword = pref.getString(S_DEVICE_KEYMDP, null);
            srtpActivated = pref.getBoolean(S_SRTP_ACTIVATED,false);
            tlsActivated = pref.getBoolean(S_TLS_ACTIVATED,false);

            E2EE_registerId = pref.getString(S_E2_EE_REGISTER_ID, null);
            E2EE_proxyAddress = pref.getString(S_E2_EE_PROXY_ADDRESS, null);
            E2EE_abstractTerminalID = pref.getString(S_E2_EE_ABSTRACT_TERMINAL_ID, null);
            E2EE_devicePassword = pref.getString(S_E2_EE_DEVICE_KEYMDP, null);
            E2EE_tlsActivated = pref.getBoolean(S_E2_EE_TLS_ACTIVATED,false);
            E2EE_srtpActivated = pref.getBoolean(S_E2_EE_SRTP_ACTIVATED,false);
            ready = true;
            return true;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing Credentials object. It
     * can only be built from a SharedPreferences file inside this package.
     */
    public class SessionCredentials {

        /**
         * The only constructor replaces this initial value with the stored token, or null when
         * none is stored.
         */
        String applicationToken = "mobileApi";
        String refreshToken = null;
        /**
         * The constructor sets -1 when no timestamp is stored, while setApplicationToken uses 0
         * for a cleared token.
         */
        long timestampToken = 0;
        String cookie = null;
        boolean twoSteps = false;
        String mechanism2stepAuth = "other";
        String ussdPattern = null;
        String ussdToken = null;
        /**
         * -1 means no error; see the codes declared at the top of Credentials.
         */
        int additionalErrorCode = -1;
        boolean whiteLoginPending = false;
        boolean loginByUser = false;

        /**
         * Reads only the four persisted values; every other field keeps its initial value.
         */
        SessionCredentials(SharedPreferences pref) {
            applicationToken = pref.getString(KEY_APPTOKEN, null);
            refreshToken = pref.getString(KEY_REFRESHTOKEN, null);
            cookie = pref.getString(KEY_COOKIE, null);
            timestampToken = pref.getLong(KEY_TIMESTAMP_CREDENTIALS, -1);
        }

        /**
         * Example: token "abc", code SERVER_OFFLINE and twoSteps false give true; the same token
         * with code 40102 or with twoSteps true gives false, as does a null or empty token.
         */
        public boolean isLogged() {

            boolean logged = applicationToken != null && applicationToken.length() > 0 &&
                    (additionalErrorCode == -1 || additionalErrorCode == SERVER_OFFLINE) && !twoSteps;

            if (!logged) {
                Logger.i("User not logged / token OK ?" + (applicationToken != null && applicationToken.length() > 0)+
                        " additionalErrorCode : "+additionalErrorCode+" twoStpeps ? "+twoSteps);
            } else {
                Logger.d("User logged. by user ?"+loginByUser+" additionalCode "+additionalErrorCode);
            }

            return logged;
        }

        /**
         * This getter and the two synchronized setters lock on the same instance; the other
         * accessors take no lock.
         */
        public synchronized boolean isWhiteLoginPending() {
            return whiteLoginPending;
        }


        public String getApplicationToken() {
            return applicationToken;
        }

        public String getCookie() {
            return cookie;
        }

        public String getMechanism2stepAuth() {
            return mechanism2stepAuth;
        }

        public String getUssdPattern() {
            return ussdPattern;
        }

        public String getUssdToken() {
            return ussdToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public boolean isTwoStepsAuthentication() {
            return twoSteps;
        }


        public int getAdditionalErrorCode() {
            return additionalErrorCode;
        }

        public boolean isLoginByUser() {
            return loginByUser;
        }

        /**
         * Stamps the token with the current time in milliseconds, or resets the timestamp to 0
         * when the token is cleared with null.
         */
        public synchronized void setApplicationToken(String applicationToken) {
            this.applicationToken = applicationToken;
            this.timestampToken = applicationToken!=null ? System.currentTimeMillis() : 0;
        }

        public long getTimestampToken() {return timestampToken;}

        public synchronized void setWhiteLoginPending(boolean value) {
            this.whiteLoginPending = value;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        /**
         * Empty strings become null, so a later save removes the stored cookie instead of keeping
         * an empty one.
         */
        public void setCookie(String newCookieValue) {
            this.cookie = TextUtils.isEmpty(newCookieValue) ? null : newCookieValue ;
        }

        public void setMechanism2stepAuth(String mechanism) {
            this.mechanism2stepAuth = mechanism;
        }

        public void setUssdPattern(String pattern) {
            this.ussdPattern = pattern;
        }

        public void setUssdToken(String token) {
            this.ussdToken = token;
        }

        public void setTwoStepsAuthentication(boolean twoStepsAuthentication) {
            this.twoSteps = twoStepsAuthentication;
        }

        public void setAdditionalErrorCode(int additionalErrorCode) {
            this.additionalErrorCode = additionalErrorCode;
        }

        public void setLoginByUser(boolean flag) {
            this.loginByUser = flag;
        }

        /**
         * After writing the four persisted values it clears whiteLoginPending, so a pending login
         * flag doesn't outlast a save.
         */
        private void save(SharedPreferences pref) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong(KEY_TIMESTAMP_CREDENTIALS, timestampToken);
            edit.putString(KEY_COOKIE, cookie);
            edit.putString(KEY_APPTOKEN,applicationToken);
            edit.putString(KEY_REFRESHTOKEN,refreshToken);
            edit.apply();

            whiteLoginPending = false;
        }
    }

    /**
     * An empty marker event; subscribers must call the getters above to learn the current
     * credentials.
     */
    public class State {
        State() {

        }
    }
}
