package com.galvevik.vera.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's background work (OkHttp, EventBus threads) while running the main looper; reads the platform. */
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
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Waits for a popup showing this text. */
    static void popup(String text) throws Exception {
        until("the popup " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) return false;
            TextView m = d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(text);
        });
    }

    static void clickText(Activity activity, String text) {
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
    }

    static android.view.View find(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Authentication.State state() {
        return EventBus.getDefault().getStickyEvent(Authentication.State.class);
    }

    /** Login by user through Authentication, as LoginFragment sends it; returns the settled state. */
    static Authentication.State login(String user, String password) throws Exception {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.RECORD_AUDIO);
        until("the start-up state", () -> state() != null);
        Authentication.State before = state();
        app().getAuthentication().loginByUser(user, password, null);
        until("an authentication state", () -> state() != null && state() != before
                && state().getState() != Authentication.State.STATE_LOADING);
        return state();
    }

    static boolean sent(String request) {
        synchronized (PlatformTestRunner.server()) {
            return PlatformTestRunner.server().requests.contains(request);
        }
    }

    static int count(String request) {
        synchronized (PlatformTestRunner.server()) {
            int n = 0;
            for (String r : PlatformTestRunner.server().requests) if (r.equals(request)) n++;
            return n;
        }
    }

    /** What the platform now holds at this path for the logged-in account (as the app would read it). */
    static String platform(String method, String path, String json) throws Exception {
        String token = new Credentials().getSessionCredentials(app()).getApplicationToken();
        Request.Builder b = new Request.Builder().url(PlatformTestRunner.server().getUrl() + path).header("X-application", token);
        if (json != null) b.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    static String platform(String path) throws Exception {
        return platform("GET", path, null);
    }
}
