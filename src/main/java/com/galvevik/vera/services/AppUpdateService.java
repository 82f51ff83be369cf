/*
 * Records, from a login response delivered as JSON in a queued job, whether the server asks this
 * client to update, and later shows an update prompt on an activity when that request is stored.
 * onHandleWork parses the JSON with Gson and either sets a flag in a private preferences store or
 * clears that store. displayUpdate, called from the UI side, reads the flag and the time the user
 * last answered the prompt. The two sides share only that store, plus a static reference to the
 * open dialog that dismissUpdate releases. Until a job has stored the flag, displayUpdate returns
 * false.
 */
package com.galvevik.vera.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

public class AppUpdateService extends JobIntentService {
    private static final int JOB_ID = 1010;
    private final static String APP_UPDATE_STORAGE = "AppUpdateStorage";
    private final static String APP_UPDATE_KEY = "appUpdate";
    private final static String APP_UPDATE_LAST_DISPLAY = "appTm";
    private static final long DELAY_NEXT_DISPLAY = 604800000; // milliseconds (one week)
    public static final String INTENT_EXTRA_ACTION_REFRESH_SETTING = "updatestorage";
    public static final String INTENT_EXTR_PARAM_JSON_FILE = "json";
    /**
     * Static so the button handlers and dismissUpdate can reach the dialog created by
     * displayUpdate; it holds the last dialog created and is reset to null on dismissal.
     */
    private static  AlertDialog alertDialog = null;

    public static void enqueueWork(Context context, Intent work) {
        Logger.in();
        // All work for this service is queued under the same job id.
        enqueueWork(context, AppUpdateService.class, JOB_ID, work);
    }
    // Dismisses the current popup, if any.
    public  static void   dismissUpdate() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Cleared even when already null, so a later displayUpdate always starts from an empty
        // reference.
        alertDialog = null;
    }

    /**
     * Returns false when the flag is off, the week has not elapsed, the profile or extension is
     * missing, or a call is busy or ringing. Once those checks pass it returns true, even when
     * building or showing the dialog throws.
     */
    public static boolean displayUpdate(final Activity activity)
    {
        final SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences(APP_UPDATE_STORAGE, Context.MODE_PRIVATE);
        // is notification to be done ? displayed again at most once a week after the user answered.
        boolean result = sharedPref.getBoolean(APP_UPDATE_KEY, false) && ((System.currentTimeMillis() > DELAY_NEXT_DISPLAY + sharedPref.getLong(APP_UPDATE_LAST_DISPLAY, 0 )) );

        Logger.d("Should display ? notifyForUpdate " + sharedPref.getBoolean(APP_UPDATE_KEY, false) + " timestamp last execution " + sharedPref.getLong(APP_UPDATE_LAST_DISPLAY,0L)
                 + " result " + result );

        if (!result)
            return false;

        UserProfile userProfile = UserProfile.getCurrent() ;
        if (userProfile == null || userProfile.extension == null) {
            Logger.d("UserProfile not existing or calls ongoing . discard.");
            return false; } // issue with profile - to be discarded.
        // The comparisons ignore case, and a null telephonic state matches neither value, so it
        // does not block the prompt.
        if("busy".equalsIgnoreCase(userProfile.extension.telephonicState) || "ringing".equalsIgnoreCase(userProfile.extension.telephonicState)) {
            Logger.d("Call ongoing. discard");
            return false;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                    .setMessage(R.string.app_update_notification_text)
                    .setIcon(R.drawable.popup_icon_error)
                    .setTitle(R.string.error_level_info);
            builder.setPositiveButton(R.string.app_update_notification_button_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.i("Popup please update app has been clicked OK. timestamp last display update.");
                    // The answer time is stamped before the store is opened, so the weekly delay
                    // starts even if opening the store fails.
                    sharedPref.edit().putLong(APP_UPDATE_LAST_DISPLAY, System.currentTimeMillis()).apply();

                    try {
                        final String url = "com.example.app";
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK is needed because the intent is started from the application
                        // context, not from the activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=" + url));
                        activity.getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        // A failure to open the store is turned into a warning popup instead of
                        // escaping the click handler.
                        Logger.e("Error trying to display update app - market. " + e.getMessage());
                        ErrorManager.showPopup(App.getAppContext(),R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
                    };
                    AppUpdateService.dismissUpdate();
                }
            });
            builder.setNegativeButton(R.string.app_update_notification_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.i("Popup please update app has been clicked Cancel. timestamp last display update.");
                    // Cancel also stamps the time, so both answers postpone the next prompt by a
                    // week.
                    sharedPref.edit().putLong(APP_UPDATE_LAST_DISPLAY, System.currentTimeMillis()).apply();
                    AppUpdateService.dismissUpdate();
                }
            });
            alertDialog = builder.create();
            // Dismissing with the back key runs neither button, so no time is stamped and the
            // prompt can show again on the next call.
            alertDialog.setCancelable(true);
            alertDialog.show();
        }catch(Throwable e){
            // Throwable is caught so that any failure while building or showing only logs and
            // clears the dialog reference.
            Logger.w("Unexpected error " + e.getMessage());
            dismissUpdate(); }
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("AppUpdateService destroyed");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only intents that carry the refresh key and a non-empty JSON string change the store;
        // anything else leaves it untouched.
        if (intent == null || intent.getExtras() == null)
            return;

        Bundle bundle= intent.getExtras();
        if (!bundle.containsKey(INTENT_EXTRA_ACTION_REFRESH_SETTING))
            return;

        String jsonResponse = bundle.getString(INTENT_EXTR_PARAM_JSON_FILE, null);
        if (TextUtils.isEmpty(jsonResponse))
            return;

        LoginResponse loginResponse = null;
        try {
            Gson gson = new Gson();
            loginResponse = gson.fromJson(jsonResponse, LoginResponse.class);
            // A null parse result is treated like a failed parse, and the stored state is kept.
            if (loginResponse == null) {
                Logger.w("Unexpected. login response parsing return null ! Discard.");
                return;
            }
        } catch (Exception e) {
            Logger.w("Unexpected error parsing login response." + e.getMessage());
            return;
        }

        // mobilePreferences can be null when the JSON sets it to null explicitly, which replaces
        // the default instance. When the flag is on, only the key is set and any last-display time
        // is kept, so a pending week still applies.
        if (loginResponse.mobilePreferences != null && loginResponse.mobilePreferences.notifyForUpdate) {
            SharedPreferences sharedPref = getSharedPreferences(APP_UPDATE_STORAGE, Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean(APP_UPDATE_KEY, true).apply(); // store
        }
        else {
            SharedPreferences sharedPref = getSharedPreferences(APP_UPDATE_STORAGE, Context.MODE_PRIVATE);
            // clear() also removes the last-display time, so if the flag is enabled again later,
            // the prompt can appear at once because the time falls back to 0.
            sharedPref.edit().clear().apply(); // no more notification
        }
    }

    /**
     * Gson target: only mobilePreferences.notifyForUpdate is read, and fields missing from the
     * JSON keep the defaults set here.
     */
    static class LoginResponse
    {
        MobilePreferences mobilePreferences = new MobilePreferences();
        public LoginResponse(){
        }

        @Override
        public String toString() {
            return super.toString().concat(" mobilePrefernces.notifyForUpdate? " + mobilePreferences.notifyForUpdate );
        }
    }
    static class MobilePreferences {
        public boolean notifyForUpdate = false;
    }
}
