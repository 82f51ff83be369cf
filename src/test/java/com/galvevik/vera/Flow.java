package com.galvevik.vera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.listeners.NativeGSMCallListener;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' one set of waiting helpers: the main looper runs, its clock going with the real time, while the
 * app's background work (OkHttp, EventBus threads, the SIP stand-in's timers) goes on; login; the platform's side.
 */
public final class Flow {

    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    private Flow() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * The app's process-wide objects as a new process has them: Robolectric keeps static fields between tests, the
     * runner gives each test a new EventBus and App, so the call singletons and LifeCycleFactory's screen counter of an
     * earlier test are started again.
     */
    public static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{PhoneControls.class, CallState.class, CallMaker.class, NativeGSMCallListener.class}) {
            set(c, "instance", null);
        }
        set(LifeCycleFactory.class, "initialized", false);
        set(LifeCycleFactory.class, "startedActivities", 0);
        LifeCycleFactory.initialize();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            pass(20);
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        List<String> seen = requests();
        throw new AssertionError("Timed out waiting for " + what + "; last requests: " + seen.subList(Math.max(0, seen.size() - 8), seen.size()));
    }

    /** Runs the main looper for this time of its clock. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets in-flight work settle for a moment. */
    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            pass(20);
            Thread.sleep(20);
        }
    }

    /** The next intent started from this activity or the application that is not a permission request. */
    public static Intent nextScreen(Context from) throws Exception {
        return started(from, i -> !PERMISSION_REQUEST.equals(i.getAction()));
    }

    /** The next started intent that matches (the ones before it are dropped). */
    public static Intent started(Context from, Predicate<Intent> which) throws Exception {
        final Intent[] next = new Intent[1];
        ShadowContextWrapper shadow = Shadow.extract(from);
        until("the next screen", () -> {
            Intent i;
            while (next[0] == null && (i = shadow.getNextStartedActivity()) != null) if (which.test(i)) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** The next intent the activity has started that is not a permission request (no wait). */
    public static Intent nextScreenOrAction(Activity activity) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (!PERMISSION_REQUEST.equals(i.getAction())) return i;
        }
        throw new AssertionError("Nothing started");
    }

    public static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Waits for a popup showing this text. */
    public static void popup(String text) throws Exception {
        until("the popup " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) return false;
            TextView m = d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(text);
        });
    }

    /** Clicks the view of the screen that shows this text (a layout onClick row). */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Authentication.State state() {
        return EventBus.getDefault().getStickyEvent(Authentication.State.class);
    }

    /** Waits for a settled state (not loading) other than the given one. */
    public static Authentication.State awaitStateAfter(final Authentication.State previous) throws Exception {
        until("an authentication state", () -> state() != null && state() != previous
                && state().getState() != Authentication.State.STATE_LOADING);
        return state();
    }

    /** Logout (as the settings screen asks it), waiting for the logged-off state. */
    public static void logout() throws Exception {
        Authentication.State before = state();
        app().getAuthentication().logout();
        awaitStateAfter(before);
    }

    /** Login by user through Authentication, as LoginFragment sends it; returns the settled state. */
    public static Authentication.State login(String user, String password) throws Exception {
        until("the start-up state", () -> state() != null);
        Authentication.State before = state();
        app().getAuthentication().loginByUser(user, password, null);
        return awaitStateAfter(before);
    }

    /** Login as above, the permissions that the home screen asks for granted first. */
    public static Authentication.State loginGranted(String user, String password) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return login(user, password);
    }

    /** A push message of the platform (key, value, key, value...), as Firebase hands it to the app. */
    public static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(VeraFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("vera@gcm").setData(data).build());
    }

    /** Requests seen by the platform, "METHOD path". */
    public static List<String> requests() {
        synchronized (PlatformTestRunner.server()) {
            return new ArrayList<>(PlatformTestRunner.server().requests);
        }
    }

    public static boolean sent(String request) {
        return requests().contains(request);
    }

    public static int count(String request) {
        int n = 0;
        for (String r : requests()) if (r.equals(request)) n++;
        return n;
    }

    /** What the platform now holds at this path for the logged-in account (as the app would read it). */
    public static String platform(String method, String path, String json) throws Exception {
        String token = new Credentials().getSessionCredentials(app()).getApplicationToken();
        Request.Builder b = new Request.Builder().url(PlatformTestRunner.server().getUrl() + path).header("X-application", token);
        if (json != null) b.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    public static String platform(String path) throws Exception {
        return platform("GET", path, null);
    }
}
