/*
 * Decides in a queued job whether to invite the user to set up a pre-call service, and shows that
 * invitation from an activity. onHandleWork runs compute, which sets a static in-memory flag from
 * stored settings, the user profile and the first-login time. display reads that flag on the UI
 * side, shows the dialog and records the display date, which clears the flag. The flag is not
 * persisted, so it starts false in each process and display returns false until compute has run.
 */
package com.galvevik.vera.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;

public class PopupPromotingPrecallService extends JobIntentService {
    private static final int JOB_ID = 1012;
    private  static AlertDialog alertDialog = null;
    private static final long DELAY_NEXT_DISPLAY = 15552000000L; // milliseconds (180 days).
    private static final long DAY_MILLS = 24L * 60L * 60L * 1000L;
    /**
     * Shared between compute on the worker thread and display on the UI side; it is written only
     * through setNeedToDisplay.
     */
    private static boolean needToDisplay = false;

    public static void enqueueWork(Context context, Intent work) {
        Logger.in();
        enqueueWork(context, PopupPromotingPrecallService.class, JOB_ID, work);
    }
    // Dismisses the current popup, if any.
    static void dismissUpdate() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }
    private static void setNeedToDisplay(boolean display) {
        needToDisplay = display;
        Logger.d("Need to display popup setup precall service " + needToDisplay);
    }
    /**
     * Returns false when the flag is off, the profile or extension is missing, or a call is busy
     * or ringing. Otherwise it returns true, also when the activity is finishing and no dialog is
     * shown, or when building the dialog throws.
     */
    public static boolean display(final Activity activity) {
        if (!needToDisplay)
        {
            return false;
        }
        UserProfile userProfile = UserProfile.getCurrent() ;
        if (userProfile == null || userProfile.extension == null) {
            Logger.d("UserProfile not retrieved. discard.");
            return false; } // issue with profile - to be discarded.
        if("busy".equalsIgnoreCase(userProfile.extension.telephonicState) || "ringing".equalsIgnoreCase(userProfile.extension.telephonicState)) {
            Logger.d("Call ongoing. discard");
            return false;
        }
        try {
            // The resource string is a format pattern that takes the application name as its
            // single argument.
            String message = String.format(App.getAppContext().getResources().getString(R.string.main_popup_setup_precallservice_text),
                    App.getAppContext().getResources().getString(R.string.application_name));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                    .setMessage(message)
                    .setIcon(R.drawable.popup_icon_info)
                    .setTitle(R.string.error_level_info);
            // The positive button dismisses first and then opens the settings screen. The negative
            // button only logs and dismisses. Neither button changes stored settings, because the
            // date was already recorded when the dialog was shown.
            builder.setPositiveButton(R.string.main_popup_setup_precallservice_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PopupPromotingPrecallService.dismissUpdate();
                    FirebaseHandler.logAnalytics(App.getAppContext(),"gsm_precall_service_promoting_positive");
                    NavigateTo.settingsFeatureActivity(activity);
                }
            });
            builder.setNegativeButton(R.string.main_popup_setup_precallservice_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FirebaseHandler.logAnalytics(App.getAppContext(),"gsm_precall_service_promoting_negative");
                    PopupPromotingPrecallService.dismissUpdate();
                }
            });

            if ( activity != null && !activity.isFinishing()) {
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.show();
                // The date is recorded only after show(), so when nothing is displayed the flag
                // stays set and a later call can try again.
                setDisplayDate();
            }
        }catch(Exception e){
            Logger.w("Unexpected error " + e.getMessage());
            dismissUpdate(); }
        return true;
    }
    private static void setDisplayDate() {
        Settings.setPromotingPrecallServiceLastDisplay(App.getAppContext());
        setNeedToDisplay(false);
    }
    /**
     * Rules in order: if the service is already set up, no popup; if the profile is known and GSM
     * is not allowed, the service is stored as off and no popup; otherwise, a popup only after
     * more than two full days since first login and more than 180 days since the last display.
     */
    private static void compute(final Context context) {
        if (Settings.isPreCallServiceHasBeenSet(App.getAppContext()))
        {
            setNeedToDisplay(false);
            return;
        }
        // Is not a user to display such notification so no need to ask. 
        // rule: this is not for user with precall service restriction.
        UserProfile userProfile = UserProfile.getCurrent() ;
        // A null profile skips this rule, so the decision falls through to the time checks.
        if (userProfile!= null && !userProfile.isGSMAllowed) {
            Settings.setPreCallService(App.getAppContext(), false);
            setNeedToDisplay(false);
            return;
        }

        // When the user first logged in.
        long timestampFirstLogin = Domain.getFirstLoginTimestamp(App.getAppContext());
        long nbDaysInstalled = 0;
        if (timestampFirstLogin > 0L )
        {
            long elapsed = System.currentTimeMillis() - timestampFirstLogin;
            // Worked number: a first login 3.5 days ago gives elapsed / DAY_MILLS = 3, which
            // passes nbDaysInstalled > 2, while 2.9 days gives 2 and fails. Without a stored
            // first-login time the count stays 0 and the popup is never requested.
            nbDaysInstalled =  (int) (elapsed / DAY_MILLS);
        }
        // when the popup was displayed for the last time.
        long lastDisplay = Settings.getPromotingPreCallServiceLastDisplay(context);
        Logger.d("Need to display popup installed in days " + nbDaysInstalled + " current time " + System.currentTimeMillis() + " last display " + lastDisplay + " delay" + DELAY_NEXT_DISPLAY);
        // This local shadows the static field; only setNeedToDisplay on the next line changes
        // shared state.
        boolean needToDisplay = nbDaysInstalled > 2 && (System.currentTimeMillis() > DELAY_NEXT_DISPLAY + lastDisplay );
        setNeedToDisplay(needToDisplay);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Any intent with extras triggers compute; the content of the extras is not read.
        if (intent == null || intent.getExtras() == null)
            return;
        Logger.in();
        compute(this);
    }
}
