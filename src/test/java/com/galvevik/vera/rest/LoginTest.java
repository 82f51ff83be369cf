package com.galvevik.vera.rest;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;

/**
 * Login by user and password against the platform stand-in: Authentication -> RestClient -> RestLogin.
 */
@RunWith(PlatformTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordGetsTheLoginError() throws Exception {
        Authentication.State state = Flow.login("alice", "not-her-password");

        assertEquals(Authentication.State.STATE_LOGGED_OFF, state.getState());
        assertEquals(R.string.toast_login_failed, state.getReason());
        assertEquals(Credentials.ERROR_LOGIN_NOT_AUTHORIZED, new Credentials().getSessionCredentials(app()).getAdditionalErrorCode());
    }
}
