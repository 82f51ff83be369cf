/*
 * Gathers the device's telephony details, application details and push token into one object and
 * serializes it to JSON with Gson. It also offers static helpers for phone-number, SIM,
 * device-name and user-agent queries. getAsJson first runs getProperties, which fills the instance
 * fields in a fixed order from TelephonyManager, SubscriptionManager, a private preferences file
 * and the messaging token; Gson then writes the non-static fields. A user-entered phone number is
 * kept in its own preferences file by setPhoneNumber, and getPhoneNumber and getProperties read it
 * back ahead of the SIM's line number. Application version, user agent and device ID are computed
 * once and cached in static fields for the life of the process.
 */
package com.galvevik.vera.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DeviceProperties
{
    private String osVersion ;
    /**
     * Starts true, and getProperties sets it to false only when isEmulator matches.
     */
    private boolean isSoftphone = true ;
    private String applicationName = APPLICATION_NAME ;
    private String applicationVersion ;
    private String[] imsiNumbers ;
    private String[] mobilePLMNs ;
    private ApplicationCapabilities.Capability[] capabilities ;
    private String firebaseToken ;
    /**
     * Set at construction through the static cache, so it is null if the application context was
     * not yet available when the object was built.
     */
    private String deviceID =  getDeviceID() ;
    private boolean fbReady = false ;

    /**
     * Process-wide caches filled lazily by formatUserAgent, getApplicationVersion and getDeviceID;
     * being static, Gson leaves them out of the JSON.
     */
    private static String userAgent ;
    private static String version ;
    private static String DEVICE_ID ;

    private static final String APPLICATION_NAME = "vera-android" ;

    /**
     * A separate preferences file holding the user-entered phone number, which is why
     * resetSavedPhoneNumber can clear the whole file.
     */
    private static final String KEY_STORAGE_FILE_PHONENUMBER = "upn-storage" ;
    private static final String KEY_PHONE_NUMBER_BY_USER = "upn" ;

    private static void savePhoneNumber(Context context, String phoneNumber) {
        SharedPreferences preferences =  context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_PHONE_NUMBER_BY_USER, phoneNumber).apply();
    }

    private static String getSavedPhoneNumber(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE);
        return preferences.getString(KEY_PHONE_NUMBER_BY_USER, null);
    }

    private static void resetSavedPhoneNumber(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE);
        // Returns early when nothing was saved, which avoids a synchronous commit; commit, unlike
        // apply, writes before returning.
        if ( ! preferences.contains(KEY_PHONE_NUMBER_BY_USER)) return ;
        preferences.edit().clear().commit() ;
    }

    /**
     * Returns the subscriber IDs that can be read, or an empty array when none can; hasASimCard
     * treats the empty array as meaning no SIM. Before Android N it asks the given
     * TelephonyManager once, and only for GSM or CDMA phones. From N on it walks the active
     * subscriptions and queries a per-subscription TelephonyManager for each, skipping null IDs,
     * so a device with two readable subscriptions yields two entries.
     */
    private static String[] getImsis(TelephonyManager tm) {
        String imsi = null ;

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            if (null != tm && (TelephonyManager.PHONE_TYPE_GSM == tm.getPhoneType() ||
                    TelephonyManager.PHONE_TYPE_CDMA == tm.getPhoneType()) )
            {
                try {
                    imsi = tm.getSubscriberId();
                } catch (SecurityException e) {
                    Logger.w("No permission read phone. this should never happens");
                }
            }

            // Before N the result therefore has either zero or one element.
            if (null == imsi) return new String[0] ;
            return new String[]{ imsi } ;
        }

        SubscriptionManager subscriptionManager = (SubscriptionManager) App.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        Logger.in("1") ;
        if ( null == subscriptionManager) return new String[0] ;
        Logger.in("2") ;
        if ( null == tm ) return new String[0] ;

        Logger.in("3") ;
        List<String> imsis = new ArrayList<>() ;
        // Subscriptions are listed only when Permission.checkPhonePermission passes; otherwise the
        // result is empty, the same as having no SIM.
        if (Permission.checkPhonePermission(App.getAppContext()) && null != subscriptionManager.getActiveSubscriptionInfoList())
        {
            for (SubscriptionInfo subscriptionInfo : subscriptionManager.getActiveSubscriptionInfoList())
            {
                // createForSubscriptionId needs API 24, which the N guard above ensures.
                TelephonyManager subTelephonyManager = tm.createForSubscriptionId(subscriptionInfo.getSubscriptionId()) ;
                Logger.in("3 "+(subTelephonyManager != null)) ;
                // Reset on each pass so that a failed read does not add the previous
                // subscription's ID again.
                imsi = null ;
                if ( null  != subTelephonyManager)
                {
                    try {
                        imsi = subTelephonyManager.getSubscriberId();
                    } catch (SecurityException e) {
                        Logger.e("This should never happens. Security exception." + e.getMessage()) ;
                    }
                }
                if (null != imsi) imsis.add(imsi) ;
            }
        }
        return imsis.toArray(new String[0]);
    }

    /**
     * Order matters. The SIM number is read first, the emulator check then wipes it, and a saved
     * user number finally overrides it. If neither exists, mobilePLMNs is null.
     */
    private void getProperties(Context context) throws Exception {
        Logger.in("1") ;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A line number is requested only for GSM or CDMA phone types; any other type leaves
        // simPhoneNumber null.
        boolean realPhone = (null != tm && (TelephonyManager.PHONE_TYPE_GSM == tm.getPhoneType() ||
                TelephonyManager.PHONE_TYPE_CDMA == tm.getPhoneType())) ;


        String simPhoneNumber = null ;

        // Read phone number and imsis
        imsiNumbers = getImsis(tm) ;
        Logger.in("2") ;
        if (realPhone) {
            try {
                simPhoneNumber = tm.getLine1Number();
            } catch (SecurityException e) {
                Logger.w("Unexpected this should never happen." + e.getMessage());
            }
        }

        Logger.in("3") ;

        // Runs after the reads so that it can discard what they returned; it clears the IMSI list
        // as well, so an emulator reports no IMSIs, and it serializes isSoftphone as false.
        if (isEmulator(context) )
        {
            imsiNumbers = new String[0] ;
            isSoftphone = false ;
            simPhoneNumber = null ;
        }
        Logger.in("4") ;

        // An empty line number counts as absent, so "" from the SIM leaves mobilePLMNs null.
        if (null != simPhoneNumber && simPhoneNumber.length() > 0)
        {
            mobilePLMNs = new String[]{simPhoneNumber} ;
        }
        else
        {
            mobilePLMNs = null ;
        }

        Logger.in("5") ;
        // Only null is tested here, so any saved value wins; setPhoneNumber never saves an empty
        // one.
        simPhoneNumber = getSavedPhoneNumber(context) ;
        if ( null != simPhoneNumber )
        {
            Logger.d("Use an overriden SIM card phone number "+simPhoneNumber) ;
            mobilePLMNs = new String[]{simPhoneNumber} ;
        }


        capabilities = ApplicationCapabilities.getLocalCapabilities() ;
        osVersion = Build.VERSION.RELEASE ;
        applicationVersion = getApplicationVersion(context) ;

        Logger.in("6") ;
        // A missing token aborts the call with an exception, so getAsJson produces no JSON,
        // although the fields set above stay on the instance.
        firebaseToken = VeraFirebaseMessagingService.getToken() ;
        if (null == firebaseToken)
        {
            Logger.e("NO firebase applicationToken available. This is unexpected should never happens.") ;
            throw new Exception("No firebase available. this Unexpected") ;
        }
        Logger.in("7") ;
    }

    /**
     * Returns the SIM's line number for GSM or CDMA phones. It returns null when there is no
     * TelephonyManager, when the phone type is different or when reading is refused.
     * setPhoneNumber uses it to tell whether the user typed the SIM's own number.
     */
    private static String getSIMPhoneNumber(Context context) {
        String phoneNumber = null ;

        Context applicationContext = context.getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ( null == telephonyManager) {
            Logger.w("no telephony manager. Unexpected") ;
            return null ;
        }
        boolean isRealPhone = (null != telephonyManager && (TelephonyManager.PHONE_TYPE_GSM == telephonyManager.getPhoneType() || TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType()) );
        if (isRealPhone)
        {
            try {
                phoneNumber = telephonyManager.getLine1Number();
            } catch (SecurityException e) {
                Logger.w("This should never happens. " + e.getMessage()) ;
            }
        }
        return phoneNumber ;
    }

    /**
     * Refreshes every field before serializing, so each call re-reads telephony state and the
     * token. Gson skips static fields and, by default, null fields such as mobilePLMNs when no
     * number is known.
     */
    public String getAsJson(Context context) throws Exception {
        getProperties(context) ;
        Gson json = new Gson() ;
        return json.toJson(this) ;
    }

    /**
     * Counts readable IMSIs, so a SIM whose ID cannot be read because permission is denied counts
     * as absent.
     */
    public static boolean hasASimCard() {
        TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        return getImsis(tm).length > 0 ;
    }

    /**
     * Check if device has 2 sims cards slots + 2 sim cards.
     *
     * Supported on 22+ only.
     */
    public static boolean has2SimCards() {
        TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (null == tm) {
            Logger.w("Not a phone ?. No telephony manager!") ;
            return false ;
        }

        // From Android O the answer comes from the SIM states of slots 0 and 1, and only when the
        // device reports more than one slot; both slots must be in a state other than absent.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O )
        {
            if (tm.getPhoneCount() > 1)
            {
                Logger.d("2 slots true 2 sims cards exists ? slot1 = "+tm.getSimState(0)+" slot 2 = "+tm.getSimState(1)) ;

                if ( tm.getSimState(0) == TelephonyManager.SIM_STATE_ABSENT
                        || tm.getSimState(1) == TelephonyManager.SIM_STATE_ABSENT)
                    return false ; // Both SIM cards must be present.

                return true ;
            }
            return false ;
        }

        // On API 23 to 25 the answer is true when more than one active subscription is listed.
        if (Build.VERSION.SDK_INT >  Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if (tm.getPhoneCount() > 1)
            {
                SubscriptionManager subManager = (SubscriptionManager) App.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                try {
                    if ( null != subManager.getActiveSubscriptionInfoList() && subManager.getActiveSubscriptionInfoList().size() > 1)
                        return true ;
                } catch(SecurityException e) {
                    Logger.w("Not authorized to read active subscriptions.") ;
                    return true ;
                }
            }
            return false ;
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // API 22 uses the same subscription count but checks the subscription manager for null
            // first; anything below 22 falls through to false.
            SubscriptionManager subManager = (SubscriptionManager) App.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if ( null == subManager)
            {
                Logger.w("not a phone ? No subscription manager.") ;
                return false ;
            }
            try
            {
                if (null != subManager.getActiveSubscriptionInfoList() &&  subManager.getActiveSubscriptionInfoList().size() > 1)
                {
                    return true ;
                }
            }
            catch(SecurityException e)
            {
                Logger.w("Not authorized to read active subscriptions.") ;
                return false ;
            }

        }

        return false ;
    }

    /**
     * Builds versionName#versionCode once; for example, "2.3" and 45 give "2.3#45", and a package
     * that cannot be found gives "N/A". The cached value is reused on every later call, whatever
     * context is passed.
     */
    public static String getApplicationVersion(Context context) {
        if (null == version) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName +"#"+Integer.toString(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                version = "N/A";
            }
        }
        return version ;
    }


    /**
     * For example, this gives vera-android/2.3#45- followed by the device ID; the string is built
     * on the first call and reused afterwards.
     */
    public static String formatUserAgent(Context context) {
        if (null == userAgent) {
            userAgent = APPLICATION_NAME + '/' + getApplicationVersion(context) + '-' +getDeviceID() ;
        }
        return userAgent ;
    }

    /**
     * Treats the device as an emulator when the network operator name exactly equals one of two
     * fixed names, with case mattering; a missing TelephonyManager gives false.
     */
    public static boolean isEmulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = (null != tm) ? tm.getNetworkOperatorName() : null;
        boolean isEmulator = "Android".equals(carrierName) || "TelKila".equals(carrierName);
        return isEmulator ;
    }

    /**
     * Stores a user-entered number only when it differs from the SIM's number. An empty value, or
     * one equal to the SIM number, removes the saved override, so getPhoneNumber and getProperties
     * fall back to the SIM. For example, if the SIM reports A and the user enters A, nothing is
     * saved.
     */
    public static void setPhoneNumber(Context applicationContext, String username) {
        if ( null == applicationContext ) return ;

        if (TextUtils.isEmpty(username))
        {
            resetSavedPhoneNumber(applicationContext);
            return ;
        }

        String realPhone = getSIMPhoneNumber(applicationContext) ;
        if ( ! TextUtils.isEmpty(realPhone)) {
            if ( realPhone.equals(username)) {
                resetSavedPhoneNumber(applicationContext);
                return ;
            }
        }

        savePhoneNumber(applicationContext, username);
    }

    /**
     * Checks the saved override first, then the SIM line number for GSM or CDMA phones; the result
     * is null when neither is available or reading is refused.
     */
    public static String getPhoneNumber( Context context ) {
        if ( null == context ) return null ;

        Context applicationContext = context.getApplicationContext();
        String phoneNumber = getSavedPhoneNumber(applicationContext) ;
        if (! TextUtils.isEmpty(phoneNumber) )
            return phoneNumber ;

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            if ( null == telephonyManager) return null;
            boolean isRealPhone = telephonyManager != null
                    && (TelephonyManager.PHONE_TYPE_GSM == telephonyManager.getPhoneType() || TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType());

            String simPhoneNumber = null;
            if (isRealPhone)
            {
                simPhoneNumber = telephonyManager.getLine1Number();
            }
            return simPhoneNumber ;
        }
        catch (SecurityException e)
        {
            Logger.w("Cannot retreive sim card phone number. Not Authorized ? "+e);
        }
        return null ;
    }

    public static String getOSVersion()
    {
        return android.os.Build.VERSION.RELEASE + " SDK: "+Build.VERSION.SDK_INT ;
    }

    /**
     * When the model already begins with the manufacturer, with case mattering, only the model is
     * used, so manufacturer "Acme" and model "Acme One" give "Acme One". Otherwise both are
     * joined, so "acme" and "X1" give "Acme X1".
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID once and caches it. When the application context is not yet
     * set, it returns null without caching, so a later call tries again.
     */
    public static String getDeviceID() {
        if ( null == DEVICE_ID)
        {
            Context context = App.getAppContext() ;
            if ( null == context) {
                Logger.w("WT? app context is null!!");
                return null ;
            }
            DEVICE_ID = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            Logger.d("DeviceID"+DEVICE_ID) ;
        }
        return DEVICE_ID ;
    }


    /**
     * Upper-cases the first letter at the start and after each whitespace and leaves every other
     * character unchanged, so "foo bar-baz" becomes "Foo Bar-baz"; null or empty input is returned
     * as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            // Non-letters such as digits do not use up the pending capital, so "1st item" becomes
            // "1St Item".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }
}
