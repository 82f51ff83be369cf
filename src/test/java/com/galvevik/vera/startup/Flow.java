package com.galvevik.vera.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Authentication;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's background work (OkHttp, EventBus threads) while running the main looper. */
final class Flow {

    private Flow() {
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Lets in-flight work settle for a moment. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next screen the activity starts (permission requests skipped). */
    static Intent nextScreen(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        until("the next screen", () -> {
            Intent i;
            while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Clicks the view of the screen that shows this text (a layout onClick row). */
    static void clickText(Activity activity, String text) {
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next intent the activity starts that is not a permission request. */
    static Intent nextScreenOrAction(Activity activity) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) return i;
        }
        throw new AssertionError("Nothing started");
    }

    static Authentication.State state() {
        return EventBus.getDefault().getStickyEvent(Authentication.State.class);
    }

    /** Waits for a settled state (not loading) other than the given one. */
    static Authentication.State awaitStateAfter(final Authentication.State previous) throws Exception {
        until("an authentication state", () -> state() != null && state() != previous
                && state().getState() != Authentication.State.STATE_LOADING);
        return state();
    }

    /** Logout (as the settings screen asks it), waiting for the logged-off state. */
    static void logout() throws Exception {
        Authentication.State before = state();
        app().getAuthentication().logout();
        awaitStateAfter(before);
    }

    /** Login by user through Authentication, as LoginFragment sends it; returns the settled state. */
    static Authentication.State login(String user, String password) throws Exception {
        until("the start-up state", () -> state() != null);
        Authentication.State before = state();
        app().getAuthentication().loginByUser(user, password, null);
        return awaitStateAfter(before);
    }
}
