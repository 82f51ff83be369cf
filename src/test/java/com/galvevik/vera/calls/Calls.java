package com.galvevik.vera.calls;

import androidx.core.content.FileProvider;

import com.antisip.amsip.AmsipNetwork;
import com.galvevik.vera.Flow;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.CallState;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.platform.PlatformServer;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.softphone.amsip.SoftphoneEngine;
import com.galvevik.vera.utils.CallFloatingButtonShower;
import com.galvevik.vera.utils.PreCallFloatingShower;
import com.galvevik.vera.views.CallDialog;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static com.galvevik.vera.Flow.until;

/** Login, calls, and a fresh start of the app's call singletons per test (waiting: Flow). */
final class Calls {

    static final String CALLS = "/restletrouter/v2/mobile/callcontrol/Calls";

    private Calls() {
    }

    static PlatformServer server() {
        return PlatformTestRunner.server();
    }

    /**
     * The process-wide objects of the call part as a new process has them: Robolectric keeps
     * static fields between tests, the runner gives each test a new EventBus and App.
     */
    static void freshProcess() throws Exception {
        if (System.getProperty("calls.log") != null) ShadowLog.stream = System.out;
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
        Flow.freshProcess();
        set(GroupCallControlActivity.class, "isCallControlInForeground", null, false);
        CallDialog.hide();
        // paths kept by authority, made with an earlier test's file directories
        ((Map<?, ?>) get(FileProvider.class, "sCache", null)).clear();
        set(CallFloatingButtonShower.class, "fabMenu", null, null);
        set(PreCallFloatingShower.class, "preCallFloating", null, null);
        AmsipNetwork.clearAnswerCodes();
        AmsipNetwork.setRegisterAnswer(200);
        AmsipNetwork.setAnswerDelay(300);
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

    /** Login as the login screen sends it (boot permissions granted); waits for the softphone registration. */
    static void login(String user, String password) throws Exception {
        loginOnly(user, password);
        waitRegistered();
    }

    static void loginOnly(String user, String password) throws Exception {
        Flow.loginGranted(user, password);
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
}
