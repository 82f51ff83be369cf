/*
 * Keeps the app's user settings in one private SharedPreferences file, using one static getter and
 * setter per key and no instance state, so every caller shares the same stored values. The setters
 * for GSM callback, softphone over home network and softphone over roaming commit synchronously
 * and, only when the write succeeds, push the network state through NetworkStateSender. Some other
 * setters also commit; the rest use asynchronous apply. The report-on-demand methods store a start
 * time that isReportOnDemand expires after 24 hours. The floating button position is stored as a
 * Gson JSON string.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.graphics.Point;

import com.galvevik.vera.R;
import com.galvevik.vera.core.NetworkStateSender;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public class Settings {

    /**
     * The string values of these keys are what gets stored, not the constant names, so changing a
     * value orphans data already saved under the old key.
     */
    private static final String SOFTPHONE_ON_4G                  = "softphoneOn4G";
    private static final String SOFTPHONE_ON_WIFI                = "softphoneOnWifi";
    private static final String USE_CALLBACK_OVER_GSM            = "callBackOnGSM";
    private static final String SOFPTHONE_OVER_HOME_NETWORK      = "SoftphoneOverHomeNetwork";
    private static final String SOFPTHONE_OVER_ROAMING           = "SoftphoneOverRoaming";
    private static final String OVERLAY_CALL_BUTTON_ALLOWED      = "overlayCallButtonPreference";
    private static final String SECURE_CALLS_ON_WIFI             = "SecureCallsOnWifi";
    private static final String SECURE_CALL_ON_4G                = "SecureCallOn4G";
    private static final String ANALYTICS_ALLOWED                = "analyticsAllowed";
    private static final String SECURE_CALL_FREFERRED_SET        = "securePrefferedSet";

    /**
     * Name of the single private preferences file that every method here reads and writes.
     */
    private static final String SETTINGS_SHARED_PREFERENCE_FILENAME = "SettingsSharedPreferences";

    /***** CALL REPORT *****/
    private static final String SETTINGS_REPORT_ON_DEMAND_ID = "SettingsReportOnDemandId";
    private static final String SETTINGS_REPORT_ON_DEMAND_TIMESTAMP = "SettingsReportOnDemandTimestamp";
    /**
     * Report-on-demand window in milliseconds: 3,600,000 (one hour) times 24 gives 86,400,000,
     * which is 24 hours. The product fits in an int before it is widened to long.
     */
    private static final long SETTINGS_REPORT_ON_DEMAND_DURATION = 3600000*24;

    /***** Floating button position *****/
    private static final String FLOATING_BUTTON_POSITION = "FLOATING_BUTTON_POSITION";

    /***** Theme *****/
    public static final int THEME_APPLICATION = R.style.AppTheme;
    /**
     * These values and THEME_APPLICATION are style resource ids. getTheme falls back to
     * THEME_APPLICATION when no theme is stored.
     */
    public static final int THEME_BLACK = R.style.ThemeBlack;
    public static final int THEME_WHITE = R.style.ThemeWhite;

    private static final String SETTINGS_SELECTED_THEME = "SettingsSelectedTheme";

    /********  PreCallService ***********/
    private static final String PRE_CALL_SERVICE = "preCallService";


    /********  POPUP Set PreCallService ***********/

    private static final String POPUP_SETUP_PRECALLSERVICE_LAST_DISPLAY = "pPrecallLastDisplay";

    /*********** Overlay Call button *************/

    public static boolean isOverlayCallButton(Context context){
        // Defaults to false, so the overlay button stays off until a true value has been saved.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(OVERLAY_CALL_BUTTON_ALLOWED, false);
    }

    public static void setOverlayCallButton(Context context, boolean value) {
        // apply() writes to disk asynchronously and reports no result. A read made right after it
        // still sees the new value, because the in-memory copy is updated at once.
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(OVERLAY_CALL_BUTTON_ALLOWED, value).apply();
    }
    /********** Analytics *******************/

    public static boolean isAnalyticsAllowed(Context context){
        // Defaults to true, so analytics counts as allowed until false is stored.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(ANALYTICS_ALLOWED, Boolean.TRUE);
    }

    public static void setAnalyticsAllowed(Context context, boolean value) {
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(ANALYTICS_ALLOWED, value).apply();
    }

    /********** GSMCALLBACK *************/
    public static boolean isGSMCallBackActivated(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(USE_CALLBACK_OVER_GSM, false);
    }

    public static boolean setGSMCallBackActivated(Context context, boolean value) {

        // commit() writes synchronously and returns whether the write reached storage. That
        // boolean gates the notification below and is also the method's return value.
        boolean result = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(USE_CALLBACK_OVER_GSM, value).commit();

        if (result) {
            // A NetworkStateSender is created only after a successful write, so a failed commit
            // sends no network state.
            NetworkStateSender networkStateSender = new NetworkStateSender(context);
            networkStateSender.sendNetworkState();
        }

        return result;
    }


    /********** CONTEXT WIFI *************/

    public static boolean isPreferedSoftphoneOnWifi(Context context) {
        Logger.i(" ? " + context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SOFTPHONE_ON_WIFI, false));
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SOFTPHONE_ON_WIFI, false);
    }

    public static void setPreferedSoftphoneOnWifi(Context context, boolean value) {
        // Writes synchronously with commit, but the success flag is not returned to the caller.
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SOFTPHONE_ON_WIFI, value).commit();
    }

    /********** CONTEXT 4G   *************/
    public static boolean isPreferedSoftphoneOn4G(Context context) {
        Logger.i(" ? " + context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SOFTPHONE_ON_4G, false));
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SOFTPHONE_ON_4G, false);
    }

    public static void setPreferedSoftphoneOn4G(Context context, boolean value) {
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SOFTPHONE_ON_4G, value).commit();
    }

    /********** SOFTPHONE OVER HOME NETWORK   *************/
    public static boolean isSoftphoneOverHomeNetwork(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SOFPTHONE_OVER_HOME_NETWORK, false);
    }

    public static boolean setSoftphoneOverHomeNetwork(Context context, boolean value) {
        // Same commit-then-notify sequence as setGSMCallBackActivated: the network state is sent
        // only when the write succeeded.
        boolean result = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SOFPTHONE_OVER_HOME_NETWORK, value).commit();
        if (result) {
            NetworkStateSender networkStateSender = new NetworkStateSender(context);
            networkStateSender.sendNetworkState();
        }

        return result;
    }

    public static boolean hasSoftphoneOverHomeNetwork(Context context) {
        // contains() tells a value that was never set apart from a stored false.
        // isSoftphoneOverHomeNetwork cannot do this, since it reads both as false.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).contains(SOFPTHONE_OVER_HOME_NETWORK);
    }

    /********** SOFTPHONE OVER ROAMING   *************/
    public static boolean isSoftphoneOverRoaming(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SOFPTHONE_OVER_ROAMING, false);
    }

    public static boolean setSoftphoneOverRoaming(Context context, boolean value) {
        boolean result = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SOFPTHONE_OVER_ROAMING, value).commit();
        if (result) {
            NetworkStateSender networkStateSender = new NetworkStateSender(context);
            networkStateSender.sendNetworkState();
        }

        return result;
    }

    public static boolean hasSoftphoneOverRoaming(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).contains(SOFPTHONE_OVER_ROAMING);
    }

    /********* SECURECALLS ***********/
    public static boolean isPreferredSecureCallsOn4G(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SECURE_CALL_ON_4G, false);
    }

    public static boolean setPreferredSecureCallsOn4G(Context context, boolean value) {
        // Returns commit's result directly. Unlike the softphone setters, no network state is
        // sent.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SECURE_CALL_ON_4G, value).commit();
    }

    public static boolean isPreferredSecureCallsOnWifi(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(SECURE_CALLS_ON_WIFI, false);
    }

    public static boolean setPreferredSecureCallsOnWifi(Context context, boolean value) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SECURE_CALLS_ON_WIFI, value).commit();
    }

    public static boolean doesSecureCall4gExist(Context context) {
        // True once any value, true or false, has been stored under SECURE_CALL_ON_4G.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).contains(SECURE_CALL_ON_4G);
    }

    public static boolean doesSecureCallWifiExist(Context context) {
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).contains(SECURE_CALLS_ON_WIFI);
    }

    public static void setContactSecureCallPreferred(Context context, String sipUri, boolean preferred) {

          // Per-contact preferences are one set of SIP URI strings under a single key. An absent
          // key yields a new empty HashSet.
          Set<String> securePreferredSet =    context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getStringSet(SECURE_CALL_FREFERRED_SET, new HashSet<String>());

          // The set returned by getStringSet must not be changed in place, so edits go to a copy
          // that is then stored whole. Adding a URI already present, or removing one that is
          // absent, leaves the copy as it was, but it is still written.
          Set<String> copy = new HashSet<>(securePreferredSet);

          if (preferred) {
              copy.add(sipUri);
              context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putStringSet(SECURE_CALL_FREFERRED_SET, copy).apply();

          }else {
              copy.remove(sipUri);
              context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putStringSet(SECURE_CALL_FREFERRED_SET, copy).apply();
          }

    }

    public static boolean getContactSecureCallPreferred(Context context, String pSipUri) {

        Set<String> securePreferredSet =    context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getStringSet(SECURE_CALL_FREFERRED_SET, new HashSet<String>());

        // True only when pSipUri equals one of the stored strings exactly, using case-sensitive
        // String equality.
        return securePreferredSet.contains(pSipUri);

    }

    /********** REPORT ON DEMAND   *************/
    public static String getReportOnDemandId(Context context){
         // null when no id has been stored, or after report-on-demand has been switched off.
         return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getString(SETTINGS_REPORT_ON_DEMAND_ID, null);
    }

    private static long getReportOnDemandTimestamp(Context context){
        // 0 means no start time is stored. isReportOnDemand treats any value not above 0 as
        // inactive.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getLong(SETTINGS_REPORT_ON_DEMAND_TIMESTAMP, 0);
    }

    /**
     * When active, stores the current time as the start of the 24-hour window and, if one is
     * given, the id. A null id leaves any earlier stored id in place. When inactive, removes both
     * keys. Always returns true.
     */
    public static boolean enableReportOnDemand(Context context, boolean active, String reportOnDemandId){

        //Save currentTime for report on demand
        long timestamp = System.currentTimeMillis();

        if (active) {
            // Each edit() call opens its own editor, so the timestamp and the id are applied as
            // two separate writes.
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putLong(SETTINGS_REPORT_ON_DEMAND_TIMESTAMP, timestamp).apply();
            if (reportOnDemandId != null)
                context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putString(SETTINGS_REPORT_ON_DEMAND_ID, reportOnDemandId).apply();
        }else {
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().remove(SETTINGS_REPORT_ON_DEMAND_TIMESTAMP).apply();
            context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().remove(SETTINGS_REPORT_ON_DEMAND_ID).apply();
        }

        return true;
    }

    /**
     * Also clears the stored state once the window has passed. Example: enabled at time T and
     * checked at T + 25 hours gives 90,000,000 ms elapsed, which is above 86,400,000, so both keys
     * are removed and false is returned. Checked at T + 23 hours, it returns true.
     */
    public static boolean isReportOnDemand(Context context){

        long timestamp = getReportOnDemandTimestamp(context);

        if (timestamp > 0){
            if (System.currentTimeMillis() - timestamp > SETTINGS_REPORT_ON_DEMAND_DURATION){
                enableReportOnDemand(context, false, null);
                return false;
            }else
                return true;
        }else{
            // With no start time stored, the removal still runs, so the id key is cleared as well.
            enableReportOnDemand(context, false, null);
            return false;
        }
    }

    /********* PreCallService ***********/

    public static void setPreCallService(Context context, boolean enable){
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_CALL_SERVICE, enable).apply();

    }

    /**
     * contains() tells "never chosen" apart from a stored false; isPreCallService returns false
     * for both.
     */
    public static boolean isPreCallServiceHasBeenSet(Context context){
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).contains(PRE_CALL_SERVICE);
    }

    public static boolean isPreCallService(Context context){
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getBoolean(PRE_CALL_SERVICE, false);
    }

    /********** Floating button position ************/
    public static void setFloatingButtonPosition(Context context, Point floatingButtonPosition){
        Gson gson = new Gson();
        // The Point is serialized by Gson from its fields into a JSON string before being stored.
        String json = gson.toJson(floatingButtonPosition);

        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putString(FLOATING_BUTTON_POSITION, json).apply();
    }

    public static Point getFloatingButtonPosition(Context context){
        Gson gson = new Gson();
        String json = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getString(FLOATING_BUTTON_POSITION, null);
        // With nothing stored, fromJson receives a null string and returns null, so callers must
        // handle a null position.
        return gson.fromJson(json, Point.class);
    }

    /************** THEME ****************/
    public static void setTheme(Context context, int theme){
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putInt(SETTINGS_SELECTED_THEME, theme).apply();
    }

    public static int getTheme(Context context){
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getInt(SETTINGS_SELECTED_THEME, THEME_APPLICATION);
    }

    public static long getPromotingPreCallServiceLastDisplay(Context context){
        // 0 until setPromotingPrecallServiceLastDisplay has run; after that, epoch milliseconds.
        return context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).getLong(POPUP_SETUP_PRECALLSERVICE_LAST_DISPLAY, 0);
    }

    public static void setPromotingPrecallServiceLastDisplay(Context context) {
        // Records the current time in epoch milliseconds as the last display of the pre-call
        // service popup.
        context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit().putLong(POPUP_SETUP_PRECALLSERVICE_LAST_DISPLAY, System.currentTimeMillis()).apply();
    }
}
