/*
 * Shows a floating overlay view over other apps while a GSM call is ringing and the app is in the
 * background, and removes it in every other case. executeShow is the entry point: it checks
 * overlay permission, background state and the call, registers the singleton with EventBus, then
 * show either hands the call to the existing view or builds and adds a new one through
 * WindowManager. All static methods share the single preCallFloating field, where null means no
 * overlay exists. Once registered, onMessageEvent receives each CallState on the main thread and
 * re-runs executeShow, so the overlay follows the active call until a check fails and destroy
 * hides it and unregisters.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.calls.Call;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreCallFloatingShower {


    /**
     * Created eagerly and never reassigned, it exists only as the EventBus subscriber, since
     * onMessageEvent is an instance method.
     */
    private static PreCallFloatingShower instance = new PreCallFloatingShower();



    private PreCallFloatingShower() {
    }

    /**
     * Hides before unregistering; it can run repeatedly, because hide accepts a null view and
     * unregister is attempted only while registered.
     */
    public static void destroy() {
        PreCallFloatingShower.hide(); // Remove view component before
        if (instance != null && EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
    }

    private static PreCallFloating preCallFloating = null;

    private static void createPreCallServiceLayout(Call call) {
        try {
            Context themedContext = new ContextThemeWrapper(App.getAppContext(), R.style.AppTheme);
            preCallFloating = new PreCallFloating(themedContext);

            int apiLevel = Build.VERSION.SDK_INT;
            // The window type passed to LayoutParams depends on the API level: one value below 26,
            // another from 26 on.
            int floatingFlag = apiLevel < 26 ? 2005 : 2038;

            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // Full width and content height; the flags keep the overlay from taking key focus,
            // keep the screen on, and let it appear over and dismiss the lock screen.
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT , floatingFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            mParams.gravity =  Gravity.getAbsoluteGravity(Gravity.LEFT, Gravity.CENTER_HORIZONTAL);
            mParams.x = 0;
            mParams.y = 0;
            preCallFloating.init(windowManager, mParams, call );

            // Without a WindowManager the view is built and stored but never added; hide then
            // skips removal because it is not attached.
            if (windowManager != null)  windowManager.addView(preCallFloating, mParams);

        }
        catch (Throwable excp) {
            // Any Throwable, including a failing addView, is logged here and not passed up to
            // executeShow.
            Logger.e("Unexpected error precall service display!" + excp);
        }
    }

    /**
     * Reuses the existing overlay by swapping its call, so repeated events update one view rather
     * than adding another.
     */
    private static void show(Call call){
        if (preCallFloating != null ) preCallFloating.setCurrentCall(call);
        else  PreCallFloatingShower.createPreCallServiceLayout(call);
    }
    public static void executeShow(Call call) {
        if (!Permission.isOverlayPermissionGranted(App.getAppContext())) {
            Logger.w("PreCallfloating setting enabled, but no permissions. Discard");
            PreCallFloatingShower.destroy();
            return;
        }
        boolean appIsBackground = LifeCycleFactory.isAppBackground();
        if (!appIsBackground) {
            PreCallFloatingShower.destroy(); //ensure preCallFloating removed
            return;
        }

        boolean canShow = call != null && call.getCallState() == Call.STATE_RINGING && call.isGSMCall();
        if (canShow) {
            // Registering before show lets later CallState events update or remove the overlay;
            // the guard avoids a second registration, which EventBus rejects.
            if (!EventBus.getDefault().isRegistered(instance)) EventBus.getDefault().register(instance);
            PreCallFloatingShower.show(call);
        }
        else {
            PreCallFloatingShower.destroy(); //ensure preCallFloating removed
        }

    }
    private static void hide()
    {
        if (PreCallFloatingShower.preCallFloating != null )
        {
            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // Removal happens only while attached, yet the field is cleared either way, so the
            // next show builds a fresh view.
            if (windowManager != null && PreCallFloatingShower.preCallFloating.isAttachedToWindow()) { //remove before
                windowManager.removeView(PreCallFloatingShower.preCallFloating);
            }
        }
        PreCallFloatingShower.preCallFloating = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState){
        boolean isBackgroundState = LifeCycleFactory.isAppBackground();
        // In the foreground the overlay is hidden but the subscription kept, so a later event
        // while in the background can show it again.
        if (!isBackgroundState) {
            PreCallFloatingShower.hide();
            return;
        }
        List<Call> calls = callState.getCalls();
        // An empty call list gives null, which makes executeShow destroy the overlay.
        Call _call = calls.size() > 0 ? calls.get(CallsUtils.getActiveCallIndex(calls)) : null;
        PreCallFloatingShower.executeShow(_call);
    }
}
