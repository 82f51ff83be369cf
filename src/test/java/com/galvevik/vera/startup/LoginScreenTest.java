/*
 * Robolectric tests of the login screen cover routing after login, the one-step form, SIM number
 * entry, two-step login by SMS pin or USSD, the password-issues link and the error message for
 * each failure. The helper open builds LoginActivity and waits for the one-step form, and
 * awaitNext returns the next started screen. Flow.login returns the resulting
 * Authentication.State, so a failure reason can be asserted as a string resource id without going
 * through the form. Device conditions such as permissions, telephony and connectivity are set on
 * Robolectric shadows before the screen is opened or the login is made.
 */
package com.galvevik.vera.startup;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.LoginActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.MainRestrictedActivity;
import com.galvevik.vera.activities.OnBoardingActivity;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.OnBoardingHandler;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.net.ServerSocket;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login screen: routing, form login, two-step, password link, messages. */
@RunWith(PlatformTestRunner.class)
public class LoginScreenTest {

    /**
     * The form becomes visible asynchronously, so tests only interact with it after this wait.
     */
    private LoginActivity open() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flow.until("the login form", () -> activity.findViewById(R.id.one_step_login_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent awaitNext(LoginActivity a) throws Exception {
        return Flow.nextScreen(a);
    }

    /**
     * Reads the message view of the latest dialog; a newer dialog replaces an older one in this
     * lookup, so it returns the text of the most recent popup.
     */
    private static String popupText() throws Exception {
        // the popup reaches the screen through the main looper, after the state the login waited for
        Flow.until("a popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Logged in -> onboarding (first time) or home, restricted account -> restricted screen. */
    @Test
    public void loggedInStateRoutesToTheNextScreen() throws Exception {
        LoginActivity first = open();
        Flow.login("alice", "alice-pw1");
        // A first login, with no onboarding shown yet, opens onboarding pages 1 and 2 and finishes
        // the login screen.
        Intent next = awaitNext(first);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new int[]{1, 2}, next.getIntArrayExtra(OnBoardingActivity.ONBOARDING_PAGES));
        assertTrue(first.isFinishing());

        Flow.logout();
        // Marking those pages as displayed makes the next login skip onboarding and go straight to
        // the home screen.
        OnBoardingHandler.setHasBeenDisplayed(app(), new int[]{1, 2});
        LoginActivity second = open();
        Flow.login("alice", "alice-pw1");
        assertEquals(MainActivity.class.getName(), awaitNext(second).getComponent().getClassName());

        Flow.logout();
        LoginActivity third = open();
        // This account is restricted, so the login routes to the restricted home screen.
        Flow.login("emma", "emma-pw5");
        assertEquals(MainRestrictedActivity.class.getName(), awaitNext(third).getComponent().getClassName());
        assertFalse("the restricted path keeps the login screen", third.isFinishing());
    }

    /** A rooted device only gets the notice, and no login flow. */
    @Test
    public void rootedDeviceShowsOnlyTheNotice() throws Exception {
        // Set on the test application before the screen is built, so the rooted check applies from
        // its creation.
        app().isRooted = true;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flow.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rootedLayout).getVisibility());
        // The rooted screen stays unregistered from EventBus, so no login-state events reach it.
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    /** The form; the button waits for both fields; spaces are dropped from the user name; spinner while loading. */
    @Test
    public void formLogsInWithUserNameAndPassword() throws Exception {
        LoginActivity activity = open();
        View button = activity.findViewById(R.id.login_button);
        type(activity, R.id.username, " alice ");
        // The button stays disabled until both fields are filled; the user name with spaces around
        // it still counts as filled.
        assertFalse(button.isEnabled());
        type(activity, R.id.password, "alice-pw1");
        assertTrue(button.isEnabled());
        button.performClick();
        // Checked synchronously right after the click, while the login is still pending.
        assertFalse("fields locked while pending", activity.findViewById(R.id.username).isEnabled());
        Intent next = awaitNext(activity);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // The spinner is still visible when the next screen is started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgressBar).getVisibility());
    }

    /** On a device with a SIM, the phone number is asked for and kept as the device's number. */
    @Test
    public void simDeviceAsksForThePhoneNumber() throws Exception {
        // Simulates a device with a SIM: phone permissions, a subscriber id, and one active
        // subscription whose id maps to this TelephonyManager.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("206010000000001");
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        LoginActivity activity = open();
        type(activity, R.id.username, "alice");
        type(activity, R.id.password, "alice-pw1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_pstn).getVisibility());
        // With the number field shown, the button stays disabled until a number is typed.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        type(activity, R.id.pstn, "+32 470 00 00 99");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(OnBoardingActivity.class.getName(), awaitNext(activity).getComponent().getClassName());
        // Spaces are removed before the number is stored: "+32 470 00 00 99" is kept as
        // "+32470000099".
        assertEquals("+32470000099", DeviceProperties.getPhoneNumber(app()));
    }

    /** Pin code by SMS, sent in the password slot with the first step's cookie. */
    @Test
    public void twoStepPinCodeBySms() throws Exception {
        LoginActivity activity = open();
        type(activity, R.id.username, "bob");
        type(activity, R.id.password, "bob-pw22");
        activity.findViewById(R.id.login_button).performClick();
        // The first step switches the form to the pin field and puts the login state in SMS
        // two-step mode.
        Flow.until("the pin field", () -> activity.findViewById(R.id.two_step_login_container).getVisibility() == View.VISIBLE);
        assertEquals(Authentication.State.TWO_STEP_MODE_SMS, Flow.state().getTwoStepMode());
        assertEquals(View.GONE, activity.findViewById(R.id.one_step_login_container).getVisibility());
        assertEquals(activity.getString(R.string.text_2_step_InputField_login),
                ((TextView) activity.findViewById(R.id.welcome_text)).getText().toString());

        // The pin goes in its own field; the second click sends it as the second step.
        type(activity, R.id.pin_code, "246810");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(OnBoardingActivity.class.getName(), awaitNext(activity).getComponent().getClassName());
    }

    /** USSD: the wait text, the code dialled, then the token logs in; no GSM -> its message. */
    @Test
    public void twoStepByUssd() throws Exception {
        // USSD needs the call permission, a GSM phone type and a ready SIM, all set before the
        // screen opens.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        LoginActivity activity = open();
        type(activity, R.id.username, "carol");
        type(activity, R.id.password, "carol-pw3");
        activity.findViewById(R.id.login_button).performClick();
        Intent next = awaitNext(activity);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // The USSD wait text stays on the login screen after the next screen has started.
        assertEquals(activity.getString(R.string.text_2_step_USSD_login_wait),
                ((TextView) activity.findViewById(R.id.welcome_text)).getText().toString());

        Flow.logout();
        // With no phone type, the USSD step cannot run and the login ends logged off with the
        // no-GSM reason.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Authentication.State state = Flow.login("carol", "carol-pw3");
        assertEquals(Authentication.State.STATE_LOGGED_OFF, state.getState());
        assertEquals(R.string.toast_login_ussd_failed_noGSMnetwork, state.getReason());
    }

    /** The password-issues link comes from the platform and opens the browser. */
    @Test
    public void passwordIssuesLinkOpensTheBrowser() throws Exception {
        // Registers a browser activity for an http ACTION_VIEW intent, so the link's view intent
        // has somewhere to go.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
                ShadowResolveInfo.newResolveInfo("Browser", "org.example.browser"));
        LoginActivity activity = open();
        View link = activity.findViewById(R.id.link_password_issues);
        // The link is shown only after its URL has arrived from the platform.
        Flow.until("the link", () -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The opened URL is the test server's base URL followed by "/sspr".
        assertEquals(PlatformTestRunner.server().getUrl() + "/sspr", next.getDataString());
    }

    /** The login error code of each failure and the message it shows. */
    @Test
    public void loginErrorsGetTheirMessages() throws Exception {
        LoginActivity activity = open();
        // Points the stored domain at the test server before the failing logins below.
        Domain.storeDomain(app(), PlatformTestRunner.server().getUrl());

        assertEquals(R.string.toast_login_failed_not_allowed, Flow.login("dave", "dave-pw4").getReason());
        assertEquals(activity.getString(R.string.toast_login_failed_not_allowed), popupText());
        // A user name of digits only gets its own reason.
        assertEquals(R.string.toast_login_failed_username_digits, Flow.login("1001", "nope").getReason());
        // The stored session credentials keep the not-authorized code as their additional error
        // code.
        assertEquals(Credentials.ERROR_LOGIN_NOT_AUTHORIZED, new Credentials().getSessionCredentials(app()).getAdditionalErrorCode());

        Flow.login("bob", "bob-pw22");
        // A wrong pin after a valid first step gives the IMSI-mismatch reason.
        assertEquals(R.string.toast_login_failed_IMSI_NO_MATCH, Flow.login("bob", "000000").getReason());

        int closedPort;
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, so the login below finds the server unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Domain.storeDomain(app(), "http://127.0.0.1:" + closedPort);
        assertEquals(R.string.toast_login_failed_server_unreachable, Flow.login("alice", "alice-pw1").getReason());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the login fails with the timeout reason instead of the
        // unreachable one.
        assertEquals(R.string.error_dialog_timeout, Flow.login("alice", "alice-pw1").getReason());
    }
}
