/*
 * Static helpers to check and request runtime permissions, the overlay permission and
 * battery-optimization exemption, and to log denials to analytics. The check methods return true
 * below API 23 (M), where these permissions are granted at install; otherwise every listed
 * permission must be granted. The request methods call ActivityCompat.requestPermissions with the
 * shared PERMISSIONS_REQUEST code, so the activity receives the answer in
 * onRequestPermissionsResult under that code. The overlay and battery helpers open system settings
 * screens instead.
 */
package com.galvevik.vera.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

public class Permission {

    /**
     * One request code for every permission group; a result handler has to look at the returned
     * permission names to tell the requests apart.
     */
    public static final int PERMISSIONS_REQUEST = 5470;

    /**
     * True only when phone state, call and record-audio permissions are all granted; the same
     * three are requested by requestBootPermissions.
     */
    public static boolean checkBootPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPhonePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkContactsPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkMicrophonePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isOverlayPermissionGranted(Context context){
        // Uses the O threshold, not M, and checks through the application context rather than the
        // passed one.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Settings.canDrawOverlays(App.getAppContext());
    }

    /**
     * The popup is shown only on M and above, while the screen is interactive, and when the app is
     * not yet exempt from battery optimization. Confirming the popup opens the
     * battery-optimization settings list. Any exception along the way is logged and swallowed.
     */
    public static void requestPowerBatterySaver(Context context) {
        Logger.in();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    return;
                }
                String packageName = App.getAppContext().getPackageName();
                if (powerManager.isInteractive() && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    ErrorManager.showPopup(App.getAppContext(), R.string.permission_batterySaver_explanation, "",
                            ErrorManager.ErrorLevel.WARNING, new ErrorManager.Message.CallBack() {
                                @Override
                                public void callBack() {
                                    // The settings screen is launched 200 ms after the popup
                                    // callback rather than immediately.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                                // Launches from the passed context; any exception
                                                // from starting the activity is logged and ignored.
                                                context.startActivity(intent);
                                            } catch (Exception e) {
                                                Logger.w("Unexpected error starting battery optiomiziation." + e.getMessage());
                                            }
                                        }
                                    }, 200);
                                }
                            });
                }
            } else {
                Logger.d("No subject to power battery saver.");
            }
        } catch (Exception e) {
            Logger.w("Unexpected error saving battery " + e.getMessage());
        }
    }

    /**
     * True means no action is needed: below M, with no PowerManager, while the screen is not
     * interactive, when already exempt, or on any exception. Example: with the screen off, it
     * returns true even if the app is not exempt.
     */
    public static boolean checkPowerBatterySaver(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                Logger.d("Power manager is null. Unexpected!");
                return true;
            }
            String packageName = App.getAppContext().getPackageName();
            return !powerManager.isInteractive() || powerManager.isIgnoringBatteryOptimizations(packageName);
        } catch (Exception e) {
            Logger.w("Unexpected error saving battery " + e.getMessage());
            return true;
        }
    }


    /**
     * Requests the same three permissions that checkBootPermission requires.
     */
    public static void requestBootPermissions(Activity activity) {
        Logger.in();
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.CALL_PHONE,
                        android.Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
    }

    /**
     * Requests the pair that checkPhonePermission requires.
     */
    public static void requestPhonePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST);
    }

    /**
     * Matches checkContactsPermission; the contact load in LocalContactsFinder also depends on
     * this permission.
     */
    public static void requestContactsPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST);
    }

    /**
     * Matches checkMicrophonePermission.
     */
    public static void requestMicrophonePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
    }

    /**
     * Matches checkStoragePermission.
     */
    public static void requestStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
    }

    /**
     * Does nothing below M. NEW_TASK is set because the activity is started from the
     * application context, not from an Activity.
     */
    public static void requestOverlayPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The "package:" URI opens the overlay settings page for this app.
            Intent intentOverlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
            intentOverlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intentOverlay);
        }
    }

    /**
     * Delegates to ActivityCompat, which reports whether the app should explain why it needs
     * contacts before asking again.
     */
    public static boolean shouldShowRequestContactsPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_CONTACTS);
    }

    /**
     * Same as the contacts rationale check, but for external storage writes.
     */
    public static boolean shouldShowRequestStoragePermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Maps a denied permission to an analytics event name. Phone state, call phone and record
     * audio all log "permission_denied_phone"; contacts and storage have their own events. Any
     * other permission keeps result -1 and gets only the warning log.
     */
    public static void logAnalytics(Activity activity, String permission) {
        Logger.w("Permission has been denied " + permission);
        int result = -1;
        switch (permission) {
            case android.Manifest.permission.READ_PHONE_STATE:
                result = 0;
                break;
            case android.Manifest.permission.CALL_PHONE:
                result = 1;
                break;
            case android.Manifest.permission.RECORD_AUDIO:
                result = 2;
                break;
            case android.Manifest.permission.READ_CONTACTS:
                result = 3;
                break;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                result = 4;
                break;
        }
        switch (result) {
            case 0:
            case 1:
            case 2:
                FirebaseHandler.logAnalytics(activity, "permission_denied_phone");
                break;
            case 3:
                FirebaseHandler.logAnalytics(activity, "permission_denied_contact");
                break;
            case 4:
                FirebaseHandler.logAnalytics(activity, "permission_denied_storage");
                break;
        }
    }
}
