/*
 * Wraps the Qualaroo SDK to show in-app surveys with user properties attached. init configures the
 * SDK, and showSurvey runs a chain of gates before asking the SDK for a survey: the IS_DISABLED
 * flag, a one-hour quarantine unless forced, a configuration check, lazy registration of the event
 * receiver, and a user profile without an ongoing call. The static fields isRegistered, domainName
 * and lastRquest carry state between calls. The receiver stores a timestamp in shared preferences
 * when a survey is dismissed or finished, and showSurvey reads it back to report days since the
 * last survey.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.UserProfile;
import com.qualaroo.Qualaroo;
import com.qualaroo.QualarooSdk;
import com.qualaroo.QualarooSurveyEventReceiver;
import com.qualaroo.SurveyOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class QualarooHandler {

    private static final String QUALAROO_STORAGE = "QualarooStorage" ;
    private static final long DAY_MILLS=86400000L ; // one day in milliseconds
    /**
     * Shared preferences key for the timestamp written by the receiver and read by showSurvey.
     */
    private static final String QUALAROO_KEY_LAST_EXECUTION_TIMESTAMP = "qaExTm";
    private static final String KEY_LASTSURVEY_DAYS = "daysSinceLastSurvey";
    private static final String KEY_APP_RUNNING_DAYS = "applicationRunDays";
    private static final String KEY_PLATFORM = "Platform";
    private static final String KEY_ENTERPRISE = "Enterprise";
    private static final String KEY_APPLICATION_VERSION = "ApplicationVersion";
    private static final String KEY_PHONE_FAMILY = "PhoneFamily";
    private static final String KEY_PHONE_OS = "PhoneOs";
    private static final String KEY_PHONE_MODEL = "PhoneModel";

    /**
     * Property carrying isForceMode as "true" or "false".
     */
    private static final String KEY_FORCE_SURVEY = "testSurvey";
    private static final boolean QUALAROO_DEBUG = true ;
    public   static final boolean IS_DISABLED = TextUtils.isEmpty("");

    /**
     * Set only by registerBroadcast; stays false after a failure, so the next showSurvey tries
     * again.
     */
    private static boolean isRegistered = false ;

    /**
     * Computed on the first attempt that passes the profile checks and kept for the life of the
     * process.
     */
    private static String domainName = null ;

    /**
     * Written only after the profile and call checks pass, so discarded attempts do not start the
     * quarantine.
     */
    private static long lastRquest = 0L;

    /**
     * Registers the receiver on the application context with the SDK's intent filter; a
     * RuntimeException is logged and reported as false.
     */
    private static boolean registerBroadcast() {
        IntentFilter filter = new IntentFilter(QualarooSurveyEventReceiver.intentFilter());
        try {
            App.getAppContext().registerReceiver(receiver,filter);
            isRegistered = true ;
        }
        catch (RuntimeException exx) {
            Logger.w("Receiver not registered."+ exx.getMessage());
            isRegistered = false;
        }
        return isRegistered ;
    }


    public static void init(Context context) {
        if (IS_DISABLED) return ;
        try {
            // Passes the application context whatever context the caller gives; a RuntimeException
            // is logged and init returns normally.
            Qualaroo.initializeWith(context.getApplicationContext())
                    .setApiKey("")
                    .setDebugMode(QUALAROO_DEBUG)
                    .init();
        }catch (RuntimeException exx) {
            Logger.w("Exception on initialize");
        }
    }

    /**
     * isForceMode skips the quarantine, makes the SDK ignore survey targeting and is reported as
     * the testSurvey property.
     */
    public static void showSurvey(boolean isForceMode) {
        if (IS_DISABLED) return;

        // DAY_MILLS / 24 is 3,600,000 ms: after a request at 10:00, an unforced call at 10:45
        // returns here and one at 11:00 proceeds.
        if (!isForceMode && System.currentTimeMillis() - lastRquest < DAY_MILLS / 24L) { //in a quarantine mode
            Logger.d("Show survey quarantine.");
            return;
        }

        if (TextUtils.isEmpty("")) {
            Logger.w("Bad configuration Qualaroo survey. Discard it.");
            return;
        }
        // Registration happens lazily, on the first attempt that gets past the earlier checks.
        if (!isRegistered ) {
            boolean isOk = registerBroadcast();
            if (!isOk) {
                Logger.w("Register Qualaroo error. discard");
                return;
            }
        }

        UserProfile userProfile = UserProfile.getCurrent() ;
        // Discards when there is no profile or extension, or when the extension's telephonic state
        // is busy or ringing, compared ignoring case.
        if (userProfile == null || userProfile.extension == null) {
            Logger.d("UserProfile not existing or calls ongoing . discard.");
            return;
        }
        else if ("busy".equalsIgnoreCase(userProfile.extension.telephonicState) || "ringing".equalsIgnoreCase(userProfile.extension.telephonicState) ) {
            Logger.d("Call ongoing. discard");
            return;
        }


        Context context = App.getAppContext();

        // The cached value drops the first eight characters of the stored domain, or is UNKNOWN
        // when no domain is stored.
        if (domainName==null) domainName = Domain.hasDomain(context)? Domain.getDomain(context).substring(8):"UNKNOWN";
        // Set before the SDK calls, so an SDK failure below still blocks retries for an hour.
        lastRquest = System.currentTimeMillis();

        long currentTimeTimestamp = System.currentTimeMillis();
        long firstloginTimestamp = Domain.getFirstLoginTimestamp(context);
        // Defaults to 0 when no survey was ever dismissed or finished; both day counts below use
        // truncating division and report 0 when their timestamp is 0, e.g. 36 hours since first
        // login gives 1.
        long lastExecutionTimestamp = context.getSharedPreferences(QUALAROO_STORAGE, Context.MODE_PRIVATE).getLong(QUALAROO_KEY_LAST_EXECUTION_TIMESTAMP,0);

        //days number since the first login
        int daysSinceFirstLogin = firstloginTimestamp > 0 ? (int)((currentTimeTimestamp-firstloginTimestamp) / DAY_MILLS) : 0;

        //days number since the last survey
        int daysSinceLastExecution = lastExecutionTimestamp > 0 ? (int)((currentTimeTimestamp-lastExecutionTimestamp)/ DAY_MILLS) : 0;
        // All values are strings; HashMap order is not fixed, which only affects the order in the
        // log line.
        Map<String, String> properties = new HashMap<>();
        properties.put(KEY_PLATFORM, domainName);
        properties.put(KEY_ENTERPRISE, userProfile.ent.fullName);
        properties.put(KEY_APPLICATION_VERSION, DeviceProperties.getApplicationVersion(context));
        properties.put(KEY_PHONE_FAMILY, "Android");
        properties.put(KEY_PHONE_OS, DeviceProperties.getOSVersion());
        properties.put(KEY_PHONE_MODEL, DeviceProperties.getDeviceName());

        properties.put(KEY_LASTSURVEY_DAYS, String.valueOf(daysSinceLastExecution));
        properties.put(KEY_APP_RUNNING_DAYS, String.valueOf(daysSinceFirstLogin));
        properties.put(KEY_FORCE_SURVEY, String.valueOf(isForceMode));

        String language = Locale.getDefault().getLanguage();

        String loggingDataValue = "" ;
        // Each property is set on the SDK and appended to the log text; a RuntimeException stops
        // here, before any survey is shown.
        try {
            QualarooSdk qualarooSdk = Qualaroo.getInstance();
            Iterator<String> iterator = properties.keySet().iterator();
            loggingDataValue = " Properties:" ;
            while (iterator.hasNext()) {
                String key = iterator.next();
                loggingDataValue += "[" + key + ":" +properties.get(key)+ "] " ;
                qualarooSdk.setUserProperty(key, properties.get(key));
            }
        }
        catch (RuntimeException exx) {
            Logger.w("Qualaroo Exception "+ exx.getMessage());
            return ;
        }


        SurveyOptions surveyOptions = new SurveyOptions.Builder()
                .ignoreSurveyTargeting(isForceMode)
                .build();

        try {
            Logger.i("Show survey: " +loggingDataValue + " language: " + language);
            QualarooSdk qualarooSdk = Qualaroo.getInstance();
            // The device language code is set just before requesting the survey.
            qualarooSdk.setPreferredLanguage(language);
            qualarooSdk.showSurvey("", surveyOptions);
        }
        catch (RuntimeException exx) {
            Logger.w("Qualaroo Exception "+ exx.getMessage());

        }
    }



    /**
     * Registered by registerBroadcast; only dismissed and finished events change stored state,
     * others are just logged.
     */
    private static QualarooSurveyEventReceiver receiver = new QualarooSurveyEventReceiver() {
        @Override
        public void onSurveyEvent(String surveyCode, int eventType) {
            switch (eventType)
            {
                case 1: // shown
                    Logger.d(surveyCode + " has been shown");
                    break;
                case 2: // dismissed
                case 3: // finished
                    Logger.i(surveyCode + " dismissed or finished");
                    Context context = App.getAppContext();
                    if (context != null) {
                        // Stores now minus one day, so right after a survey daysSinceLastSurvey
                        // computes to 1 rather than the 0 used when none was recorded; apply
                        // writes asynchronously.
                        context
                                .getSharedPreferences(QUALAROO_STORAGE, Context.MODE_PRIVATE)
                                .edit()
                                .putLong(QUALAROO_KEY_LAST_EXECUTION_TIMESTAMP,System.currentTimeMillis() - DAY_MILLS)
                                .apply();
                    }
                    else {
                        Logger.w("WT? App context is null. Cannot save the survey attrs." );
                    }
                    break;
                default:
                    Logger.d("Unknown eventType: " + eventType);
                    break;
            }
        }
    };



}
