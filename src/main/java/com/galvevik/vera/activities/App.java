/*
 * Runs once when the application process starts and sets up process-wide state before any activity
 * is shown. It stores the application context in a static field for getAppContext, initializes
 * logging, crash reporting and call helpers, and clears stored credentials when Domain.reset
 * returns true. It registers a connectivity receiver, then creates the shared RealtimeListeners
 * and Authentication objects. A rooted device is logged out, and any other device goes through
 * whiteLogin. Firebase, Joda time, Qualaroo and a theme analytics event are set up last, and
 * activities reach the shared objects through the lazy getters.
 */
package com.galvevik.vera.activities;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.galvevik.vera.R;
import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.core.LocalContactsFinder;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.QualarooHandler;
import com.galvevik.vera.utils.RootDetection;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;

import net.danlew.android.joda.JodaTimeAndroid;

@SuppressWarnings("unused")
public class App extends Application {

    /**
     * Set once in onCreate from RootDetection, before the login branch reads it.
     */
    public boolean isRooted = false;
    private RealtimeListeners realtimeListeners;
    /**
     * This is null until onCreate assigns it, so getAppContext returns null if it is called before
     * the application is created.
     */
    private static Context appContext = null;
    private Authentication authentication;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Assigned first, so setAnaylitcs and every later step in onCreate can call getAppContext.
        appContext = getApplicationContext();
        LifeCycleFactory.initialize();

        VeraFirebaseMessagingService.getToken();

        // Computed before Authentication is created, because the rooted check below picks between
        // logout and whiteLogin.
        isRooted = RootDetection.isRooted(this);

        CrashlyticsUtils.init(this);
        Logger.in();
        CrashlyticsUtils.setDeviceKey();

        // When Domain.reset reports true, a new Credentials object clears the stored credentials
        // before Authentication is built further down.
        if(Domain.reset(getApplicationContext())){
            Credentials credentials = new Credentials();
            credentials.resetCredentials(getApplicationContext());
            Logger.w("Domain and credentials has been reseted. New version and platform arget detected.");
        }

        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on the application context, so the receiver stays registered for the whole
        // process. This class never unregisters it.
        getApplicationContext().registerReceiver(new ConnectivityReceiver(), intentFilter);

        // The new instance is not stored.
        new LocalContactsFinder();
        CallControlUIHelper.initialize();
        // getInstance is called here only for what it does on first use. The returned instances
        // are discarded, as is the one from CallMaker below.
        PhoneControls.getInstance();
        CallState.initialize();
        CallMaker.getInstance();
        NotificationsDispatcher.initialize();

        // These are the instances the getters below return. The getters rebuild one only if its
        // field is null.
        realtimeListeners = new RealtimeListeners(this);
        authentication = new Authentication(this);

        // Rooted devices are logged out instead of logged in
        if (isRooted) {
            Logger.i("Device rooted. Logout.");
            authentication.logout();
        } else {
            authentication.whiteLogin();
        }

        FirebaseHandler.init(this);
        JodaTimeAndroid.init(this);
        QualarooHandler.init(this);
        // Runs after FirebaseHandler.init, because it logs through FirebaseHandler.
        setAnaylitcs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Normally returns the instance built in onCreate. If the field is null, it builds one from
     * the application context and keeps it for later calls.
     */
    public Authentication getAuthentication(){
        if (authentication == null) {
            authentication = new Authentication(getApplicationContext());
        }
        return authentication;

    }

    /**
     * Works like getAuthentication: it reuses the instance from onCreate and creates one lazily
     * only if the field is null.
     */
    public RealtimeListeners getRealtimeListeners(){
        if (realtimeListeners == null) {
            Logger.d("Realtime not exists. create it.");
            realtimeListeners = new RealtimeListeners(getApplicationContext());
        }
        return realtimeListeners;
    }

    /**
     * Maps the saved theme id to an analytics event name. For example, ThemeWhite sends
     * "theme_white_applied_at_start". Any id other than the white or black style, including an
     * unknown one, sends the default name.
     */
    private void setAnaylitcs(){
        int themeId = Settings.getTheme(this);
        String themeName = "";
        switch (themeId) {
            case R.style.ThemeWhite:
                themeName = "theme_white_applied_at_start";
                break;
            case R.style.ThemeBlack:
                themeName = "theme_black_applied_at_start";
                break;
            default:
                themeName = "theme_default_applied_at_start";
        }
        FirebaseHandler.logAnalytics(App.getAppContext(), themeName);
    }
}
