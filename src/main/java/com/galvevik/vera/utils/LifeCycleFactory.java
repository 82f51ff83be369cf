package com.galvevik.vera.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxControl;

/**
 * Tracks whether the app is in the foreground (at least one started screen) or in the background,
 * through activity lifecycle callbacks registered on the application. Going to the background with
 * a call up shows the floating call button (if the user enabled it); coming back removes it. The
 * chat's sync stream is paused in the background (a chat push catches up) and resumed on the way back.
 */
public class LifeCycleFactory {

    private static int startedActivities = 0;
    private static boolean initialized = false;
    private static boolean changingConfigurations = false;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        Application application = (Application) App.getAppContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                boolean wasBackground = isAppBackground() && !changingConfigurations;
                synchronized (LifeCycleFactory.class) {
                    startedActivities++;
                    changingConfigurations = false;
                }
                if (wasBackground) {
                    Logger.i("App in foreground");
                    CallFloatingButtonShower.hide();
                    MtrxControl.synch(new MtrxControl.MtrxSyncAction(MtrxControl.MtrxSyncAction.START));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (LifeCycleFactory.class) {
                    startedActivities = Math.max(0, startedActivities - 1);
                    changingConfigurations = activity.isChangingConfigurations();
                }
                if (isAppBackground() && !changingConfigurations) {
                    Logger.i("App in background");
                    CallFloatingButtonShower.initialize();
                    CallFloatingButtonShower.show();
                    MtrxControl.synch(new MtrxControl.MtrxSyncAction(MtrxControl.MtrxSyncAction.STOP));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        initialized = true;
    }

    /** True when no screen of the app is started (visible). */
    public static synchronized boolean isAppBackground() {
        return startedActivities == 0;
    }
}
