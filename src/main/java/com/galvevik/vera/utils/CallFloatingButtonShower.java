/*
 * Shows a draggable call button in a system overlay window while the app is in the background and
 * the followed call is connected or on hold, and removes it otherwise. initialize registers the
 * singleton for sticky CallState events on the main thread. Each event runs executeShow, which
 * picks the call to follow and then either shows or hides the button. show creates the overlay
 * only when the setting and the overlay permission allow it, and reuses it afterwards, while hide
 * detaches it. The static fabMenu is the only shared state, and destroy hides the button and
 * unregisters the singleton.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class responsible to manage the floating button UI handling.
 */
public class CallFloatingButtonShower {

    private static CallFloatingButtonShower instance = new CallFloatingButtonShower ();

    /**
     * Non-null from creation until hide or a failed creation; show uses it to choose between
     * updating and creating.
     */
    private static MovableFloatingActionMenu fabMenu = null;

    private CallFloatingButtonShower () {}

    public static CallFloatingButtonShower initialize() {
        if(!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public static void destroy() {
        hide();
        EventBus.getDefault().unregister(instance);
    }

    private static void createCallFloatingButton(Call call) {
        try {
            ContextThemeWrapper ctx = new ContextThemeWrapper(App.getAppContext(), R.style.AppTheme);
            fabMenu = new MovableFloatingActionMenu(ctx);

            int layoutType;
            // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions
            // use TYPE_TOAST.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            WindowManager manager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // The window is not focusable, so key input stays with the app below; the other flags
            // keep the screen on and show the button over the lock screen.
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT
            );
            // LEFT is already an absolute gravity, so the layout direction changes nothing and x
            // is counted from the left edge.
            mParams.gravity = Gravity.getAbsoluteGravity(
                Gravity.LEFT,
                    View.LAYOUT_DIRECTION_RTL
            );

            // init previous position
            Point savedPos = Settings.getFloatingButtonPosition(App.getAppContext());
            if (savedPos != null) {
                mParams.x = savedPos.x;
                mParams.y = savedPos.y;
            } else {
                mParams.x = 0;
                mParams.y = 0;
            }
            fabMenu.init(manager, mParams, call);

            // add to window, push on foreground.
            if (manager != null) {
                manager.addView(fabMenu, mParams);
            }
        } catch (Throwable e) {
            Logger.e(e.getLocalizedMessage());
            fabMenu = null;
        }
    }
    private static void show(Call call) {

        Logger.in();

        // An existing button only switches to the new call; the setting and the permission are not
        // checked again.
        if (fabMenu != null) {
            fabMenu.setCurrentCall(call);
            Logger.d("Floating button already displayed.");
            return;
        }

        if (!Settings.isOverlayCallButton(App.getAppContext())) {
            Logger.d("Call floating setting not enabled.");
            return;
        }

        // check permission
        if (!Permission.isOverlayPermissionGranted(App.getAppContext())) {
            Logger.w("Call floating setting enabled, but no permissions.");
            return;
        }

        createCallFloatingButton(call);
    }

    private static void executeShow(List<Call> calls) {

        Call call = null;
        // The followed call comes from getActiveCallIndex. With [on hold, connected], index 1 is
        // picked and the button shows. With [connected, ringing], the ringing second call is
        // picked and the button hides.
        if (calls.size() > 0) {
            call = calls.get(CallsUtils.getActiveCallIndex(calls));
        }

        // show only for call states 1 and 4
        boolean b = (
                call != null &&
                        (call.getCallState() == Call.STATE_CONNECTED ||
                                call.getCallState() == Call.STATE_ON_HOLD
                        )
        );

        if (b) {
            show(call);
        } else {
            hide();
        }
    }

    public static void show() {
        // Reads the current calls from CallState instead of waiting for an event, then applies the
        // same rules.
        executeShow(CallState.initialize().getCalls());
    }

    public static void hide() {

        Logger.in();

        if (fabMenu != null) {
            WindowManager manager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // removeView throws for a view that is not attached, so a button that was created but
            // never added is only dropped.
            if (manager != null && fabMenu.isAttachedToWindow()) {
                manager.removeView(fabMenu);
            }
        }
        fabMenu = null;
    }

    /**
     * Listen to require UI event.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callsState) {

        // Events in the foreground return early, so a button already shown stays until a later
        // background event or an explicit hide.
        if (!LifeCycleFactory.isAppBackground()) {
            return;
        }

        executeShow(callsState.getCalls());
    }
}
