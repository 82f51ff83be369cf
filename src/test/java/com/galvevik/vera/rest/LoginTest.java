package com.galvevik.vera.rest;

import android.os.Looper;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login by user and password against the platform stand-in: Authentication -> RestClient -> RestLogin.
 */
@RunWith(PlatformTestRunner.class)
public class LoginTest {

    @Test
    public void loginByUserAndPassword() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Authentication.State state = login(app, "alice", "alice-pw1");

        assertEquals(Authentication.State.STATE_LOGGED_IN, state.getState());
        assertTrue(new Credentials().getSessionCredentials(app).isLogged());
        assertEquals(PlatformTestRunner.server().getUrl(), Domain.getDomain(app));
    }

    @Test
    public void wrongPasswordGetsTheLoginError() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Authentication.State state = login(app, "alice", "not-her-password");

        assertEquals(Authentication.State.STATE_LOGGED_OFF, state.getState());
        assertEquals(R.string.toast_login_failed, state.getReason());
        assertEquals(Credentials.ERROR_LOGIN_NOT_AUTHORIZED, new Credentials().getSessionCredentials(app).getAdditionalErrorCode());
    }

    /** Waits for the start-up state, logs in, and waits for the state that ends the loading. */
    static Authentication.State login(App app, String user, String password) throws InterruptedException {
        await(false);
        app.getAuthentication().loginByUser(user, password, null);
        return await(true);
    }

    private static Authentication.State await(boolean required) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Authentication.State state = EventBus.getDefault().getStickyEvent(Authentication.State.class);
            if (state != null && state.getState() != Authentication.State.STATE_LOADING) return state;
            Thread.sleep(50);
        }
        if (required) throw new AssertionError("No login answer");
        return null;
    }
}
