/*
 * Robolectric tests of the login session, run against the platform server that PlatformTestRunner
 * provides, which records each request it gets as a "METHOD path" string. The Flow helpers log in,
 * wait for a newer Authentication state and move time forward, and the tests then compare the
 * recorded requests with the LOGIN and MYSELF constants and other paths. Before an action, a test
 * often clears the server's request list, so that only the requests that action causes are
 * counted. The cases cover start-up without a session, the silent re-login after a new process and
 * after SIM or network events, a listener reset that arrives during its install, a session the
 * platform refuses, and logout.
 */
package com.galvevik.vera.startup;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.activities.LoginActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.SettingsActivity;
import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.broadcastreceivers.SimChangedReceiver;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.core.RealtimeListeners;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.platform.PlatformServer;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.ErrorManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session: start-up, silent re-login, expiry, logout. */
@RunWith(PlatformTestRunner.class)
public class SessionTest {

    /**
     * The exact strings the server records for a login and for the profile fetch, matched whole
     * against requests().
     */
    private static final String LOGIN = "POST /restletrouter/v2/mobile/auth/MobileLogin";
    private static final String MYSELF = "GET /restletrouter/v2/mobile/config/Myself";

    private static PlatformServer server() {
        return PlatformTestRunner.server();
    }

    /**
     * Copies the list while holding the server's monitor, so the test reads a snapshot and not a
     * list the server is still adding to.
     */
    private static List<String> requests() {
        synchronized (server()) {
            return new ArrayList<>(server().requests);
        }
    }

    /**
     * A new Credentials is made on each call, so once the static cache is cleared this reads only
     * what was stored.
     */
    private static Credentials.SessionCredentials session() {
        return new Credentials().getSessionCredentials(app());
    }

    /** Start-up without a session: logged-off state without popup, receiver set, nothing sent. */
    @Test
    public void startUpWithoutSession() throws Exception {
        assertSame(app(), App.getAppContext());
        // The start-up state is published asynchronously, so this polls for it; a reason of -1
        // means the state carries no failure reason.
        Flow.until("the start-up state", () -> Flow.state() != null);
        assertEquals(Authentication.State.STATE_LOGGED_OFF, Flow.state().getState());
        assertEquals(-1, Flow.state().getReason());
        assertNull(EventBus.getDefault().getStickyEvent(ErrorManager.Message.class));
        boolean receiver = false;
        // ORs over every registered receiver; it turns true if any ConnectivityReceiver listens
        // for CONNECTIVITY_ACTION.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            receiver |= w.broadcastReceiver instanceof ConnectivityReceiver && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue("ConnectivityReceiver registered", receiver);
        // An empty list shows that starting up without a session sends nothing to the platform.
        assertEquals(Collections.emptyList(), requests());
    }

    /** At the next start the stored token logs in again and the user data is synchronized. */
    @Test
    public void silentReLoginAtTheNextStart() throws Exception {
        assertEquals(Authentication.State.STATE_LOGGED_IN, Flow.login("alice", "alice-pw1").getState());
        Flow.settle();
        assertFalse("a login by user is not re-synchronized", requests().contains(MYSELF));
        String token = session().getApplicationToken();

        // A new process: only what Credentials stored is left.
        Field cache = Credentials.class.getDeclaredField("sessionCredentials");
        cache.setAccessible(true);
        // The target is null because the field is static; after this the next read has to come
        // from storage.
        cache.set(null, null);
        // Taken before whiteLogin, so that awaitStateAfter waits for a newer state instead of
        // returning the logged-in state already current.
        Authentication.State before = Flow.state();
        server().requests.clear();
        app().getAuthentication().whiteLogin();
        assertEquals(Authentication.State.STATE_LOGGED_IN, Flow.awaitStateAfter(before).getState());
        assertNotEquals(token, session().getApplicationToken());
        Flow.until("the profile re-synchronized", () -> requests().contains(MYSELF));
        // The list was cleared before the re-login, so LOGIN must be its first entry, with MYSELF
        // somewhere after it.
        assertEquals(LOGIN, requests().get(0));
    }

    /** Silent re-login entries: SIM loaded re-logs in (10 s throttle) and resets the listeners; data back clears "unreachable". */
    @Test
    public void reLoginOnSimAndNetworkEvents() throws Exception {
        Flow.login("alice", "alice-pw1");
        app().getRealtimeListeners().addListener("historyLogL", null);
        Flow.until("the listener", () -> app().getRealtimeListeners().isListenerReady("historyLogL"));
        server().requests.clear();
        Authentication.State before = Flow.state();
        // ABSENT alone does nothing here; LOADED starts one re-login, and the NOT_READY that
        // follows inside 10 s is throttled, so LOGIN is counted once.
        new SimChangedReceiver().onReceive(app(), new Intent().putExtra("ss", "ABSENT"));
        new SimChangedReceiver().onReceive(app(), new Intent().putExtra("ss", "LOADED"));
        Flow.awaitStateAfter(before);
        new SimChangedReceiver().onReceive(app(), new Intent().putExtra("ss", "NOT_READY"));
        Flow.settle();
        assertEquals("one re-login, the next one throttled", 1, Collections.frequency(requests(), LOGIN));
        // Resetting the listeners shows up at the server as a DELETE of the historyLogL listener.
        Flow.until("the listeners reset", () -> requests().contains("DELETE /restletrouter/v2/mobile/realtime/historyLogL"));

        Flow.logout();
        // Port 0 takes a free port, and the socket is closed when the try ends, so the stored
        // domain points at a local port with nothing listening and the login fails as unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            Domain.storeDomain(app(), "http://127.0.0.1:" + socket.getLocalPort());
        }
        assertEquals(R.string.toast_login_failed_server_unreachable, Flow.login("alice", "alice-pw1").getReason());
        before = Flow.state();
        // The connectivity broadcast sets off a silent re-login; the state that follows must no
        // longer carry the unreachable reason.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(-1, Flow.awaitStateAfter(before).getReason());
    }

    /** A listener installed again after a reset that came while it was being installed gets ready. */
    @Test
    public void listenerInstalledAgainAfterAResetGetsReady() throws Exception {
        Flow.login("alice", "alice-pw1");
        RealtimeListeners listeners = app().getRealtimeListeners();
        synchronized (server()) { // the platform answers once all are sent
            listeners.addListener("historyLogL", null);
            // Destroyed between the two adds while the server's lock is still held, so the reset
            // lands while the first install is still waiting for its answer.
            listeners.destroy();
            listeners.addListener("historyLogL", null);
        }
        Flow.until("the listener", () -> listeners.isListenerReady("historyLogL"));
    }

    /** Expiry: the platform refuses the stored token at a silent re-login: logged off. */
    @Test
    public void refusedSessionAtReLoginLogsOff() throws Exception {
        Flow.login("alice", "alice-pw1");
        // After the reset the server no longer knows the stored token, so the silent re-login ends
        // logged off and the token is removed.
        server().reset();
        Authentication.State before = Flow.state();
        app().getAuthentication().whiteLogin();
        assertEquals(Authentication.State.STATE_LOGGED_OFF, Flow.awaitStateAfter(before).getState());
        assertNull(session().getApplicationToken());
    }

    /** Expiry: a request answered 401 on a screen: back to login, then the "logged out" popup. */
    @Test
    public void expiredSessionOnAScreenReturnsToLogin() throws Exception {
        Flow.login("alice", "alice-pw1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Flow.settle();
        server().reset();
        // Resuming makes the screen send a request, which the reset server answers with 401; that
        // sends it back to login and ends the session.
        main.pause().resume();
        Intent next = Flow.nextScreen(main.get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        assertFalse(session().isLogged());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Moves the clock forward so that the delayed popup can be posted, then polls until it is
        // on screen.
        Flow.pass(1000);
        Flow.until("the popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith(login.getString(R.string.toast_logged_out)));
    }

    /** Logout from the settings: the platform is told, the session ends, login screen. */
    @Test
    public void logoutFromTheSettings() throws Exception {
        Flow.login("alice", "alice-pw1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Flow.settle();
        Flow.clickText(settings, "Log out");
        Intent next = Flow.nextScreen(settings);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(session().isLogged());
        // The logout request can reach the server after the screen has changed, so it is polled
        // for and not asserted at once.
        Flow.until("the platform told", () -> requests().contains("POST /restletrouter/v2/mobile/auth/MobileLogout"));
    }
}
