package com.galvevik.vera.calls;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.antisip.amsip.AmsipNetwork;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.platform.PlatformServer;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.softphone.amsip.SoftphoneEngine;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.views.CallDialog;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Waits (main looper run meanwhile), login, and a fresh start of the app's call singletons per test. */
final class Calls {

    static final String CALLS = "/restletrouter/v2/mobile/callcontrol/Calls";

    private Calls() {
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static PlatformServer server() {
        return PlatformTestRunner.server();
    }

    /** Whether the platform saw this request ("METHOD path"). */
    static boolean seen(String request) {
        synchronized (server()) {
            return server().requests.contains(request);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // the looper's clock follows the real one: the SIP side answers after delays
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        List<String> seen;
        synchronized (server()) {
            seen = new java.util.ArrayList<>(server().requests.subList(Math.max(0, server().requests.size() - 8), server().requests.size()));
        }
        throw new AssertionError("Timed out waiting for " + what + "; calls: " + calls() + "; last requests: " + seen);
    }

    /** Lets in-flight work settle for a moment. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * The process-wide objects of the call part as a new process has them: Robolectric keeps
     * static fields between tests, the runner gives each test a new EventBus and App.
     */
    static void freshProcess() throws Exception {
        if (System.getProperty("calls.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Object controls = get(PhoneControls.class, "instance", null);
        if (controls != null) {
            // the App of this test may have made it on this test's EventBus
            if (EventBus.getDefault().isRegistered(controls)) EventBus.getDefault().unregister(controls);
            SoftphoneEngine engine = (SoftphoneEngine) get(PhoneControls.class, "engine", controls);
            if (engine != null) {
                // its receiver went with the former App
                set(SoftphoneEngine.class, "fSoftphoneEngineBluetoothReceiver", engine, null);
                engine.destroy();
            }
        }
        set(PhoneControls.class, "instance", null, null);
        set(CallState.class, "instance", null, null);
        set(CallMaker.class, "instance", null, null);
        set(LifeCycleFactory.class, "initialized", null, false);
        set(LifeCycleFactory.class, "startedActivities", null, 0);
        set(GroupCallControlActivity.class, "isCallControlInForeground", null, false);
        CallDialog.hide();
        // paths kept by authority, made with an earlier test's file directories
        ((java.util.Map<?, ?>) get(androidx.core.content.FileProvider.class, "sCache", null)).clear();
        set(com.galvevik.vera.utils.CallFloatingButtonShower.class, "fabMenu", null, null);
        set(com.galvevik.vera.utils.PreCallFloatingShower.class, "preCallFloating", null, null);
        AmsipNetwork.clearAnswerCodes();
        AmsipNetwork.setRegisterAnswer(200);
        AmsipNetwork.setAnswerDelay(300);
        LifeCycleFactory.initialize();
        PhoneControls.getInstance();
        CallState.initialize();
        CallMaker.getInstance();
    }

    static Object get(Class<?> c, String name, Object target) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Class<?> c, String name, Object target, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Authentication.State state() {
        return EventBus.getDefault().getStickyEvent(Authentication.State.class);
    }

    /** Login as the login screen sends it (boot permissions granted); waits for the softphone registration. */
    static void login(String user, String password) throws Exception {
        loginOnly(user, password);
        waitRegistered();
    }

    static void loginOnly(String user, String password) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        until("the start-up state", () -> state() != null);
        Authentication.State before = state();
        app().getAuthentication().loginByUser(user, password, null);
        until("logged in", () -> state() != before && state().getState() != Authentication.State.STATE_LOADING);
    }

    static void waitRegistered() throws Exception {
        until("the softphone registered", () -> PhoneControls.getInstance().isSoftphoneReady(false));
    }

    static List<Call> calls() {
        return CallState.initialize().getCalls();
    }

    /** Waits for a call of this state (any when 0) with this number; returns it. */
    static Call awaitCall(String number, int state) throws Exception {
        final Call[] found = new Call[1];
        until("a call " + number + " in state " + state, () -> {
            for (Call c : calls()) {
                if (number.equals(c.displayedNumber) && (state == 0 || c.getCallState() == state)) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void awaitNoCall() throws Exception {
        until("no call left", () -> calls().isEmpty());
    }

    /** The next intent the activity starts that is not a permission request. */
    static Intent nextStarted(Activity activity) throws Exception {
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
}
