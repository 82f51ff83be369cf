/*
 * Robolectric tests of the dial pad and of the choice dialog it shows when a call already exists,
 * run against the test platform server and the AmsipNetwork SIP double. Each test starts from
 * Calls.freshProcess and a logged-in user whose softphone has registered. It then builds
 * DialActivity, sets the number field and clicks buttons. It waits with Flow.until for a platform
 * request, a SIP leg in AmsipNetwork or a call state in CallState. The static helpers
 * pushCallLines, platformIncoming, onWifi and sipCall build the call situations the tests begin
 * from.
 */
package com.galvevik.vera.calls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.antisip.amsip.AmsipNetwork;
import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.activities.DialActivity;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.CallsUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dial pad and the call-choice dialog. */
@RunWith(PlatformTestRunner.class)
public class DialTest {

    @Before
    public void start() throws Exception {
        // The reset must come first: it drops the previous test's PhoneControls, engine and cached
        // singletons and rebuilds them, so the login below registers on this test's EventBus and
        // App.
        Calls.freshProcess();
        // login also waits for the softphone registration, so every test begins with a registered
        // softphone.
        Calls.login("alice", "alice-pw1");
    }

    /**
     * A null bundle gives the plain dial pad; the pick-mode tests pass their ContactsActivity tags
     * here. setup() drives the activity through create, start and resume, so its views and
     * listeners exist on return.
     */
    private static DialActivity dial(Bundle extras) {
        Intent intent = new Intent(app(), DialActivity.class);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(DialActivity.class, intent).setup().get();
    }

    /**
     * The text is set in one step rather than key by key; the erase button and call button state
     * checked later react to this change of the field.
     */
    private static void type(DialActivity dial, String number) {
        EditText field = dial.findViewById(R.id.dial_field);
        // Replaces any earlier text, so one activity can be reused for several numbers in a test.
        field.setText(number);
    }

    /** The platform announces its call lines changed, as its push does. */
    static void pushCallLines(String callId) {
        // The data fields type "L", name "CallLines" and callID form the push the app treats as a
        // change of call lines; the callID says which line changed.
        RemoteMessage push = new RemoteMessage.Builder("platform").addData("type", "L").addData("name", "CallLines")
                .addData("callID", callId).build();
        // The service is created and handed the message directly, so its handling starts on the
        // calling thread with no push transport.
        Robolectric.setupService(VeraFirebaseMessagingService.class).onMessageReceived(push);
    }

    /** A ringing incoming line of the platform, known to the app. */
    static Call platformIncoming(String number) throws Exception {
        // The server makes a ringing line for alice, and the push tells the app about it. The wait
        // returns the app's own Call once it lists that number as ringing.
        String id = Calls.server().incomingCall("alice", number);
        pushCallLines(id);
        return Calls.awaitCall(number, Call.STATE_RINGING);
    }

    static void onWifi() {
        // Only the active network info is replaced, with a connected Wi-Fi network, so code that
        // asks which network is active sees Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The call button places the call the way the settings and the network ask. */
    @Test
    public void dialPadPlacesTheCallTheChosenWay() throws Exception {
        // The same activity covers three ways of placing a call. First, with default settings the
        // click starts an ACTION_CALL intent to a tel: URI. Then, with GSM call-back on, it sends
        // a POST to the platform's Calls resource. Last, with softphone preferred on Wi-Fi and
        // Wi-Fi active, it places a SIP call.
        DialActivity dial = dial(null);
        type(dial, "0611223344");
        dial.findViewById(R.id.call_button).performClick();
        // This reads the activity started through the application context, not through the dial
        // activity.
        Intent gsm = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        assertEquals("tel:0611223344", gsm.getDataString());

        Settings.setGSMCallBackActivated(app(), true);
        type(dial, "0622334455");
        dial.findViewById(R.id.call_button).performClick();
        // The platform request is awaited before the call, since the app lists the line only after
        // it.
        Flow.until("the platform's call set-up", () -> Flow.sent("POST " + Calls.CALLS));
        // The call is first seen as dialing; the push below is followed by the wait for it to be
        // connected.
        Call line = Calls.awaitCall("0622334455", Call.STATE_DIALING);
        pushCallLines(line.callId);
        Calls.awaitCall("0622334455", Call.STATE_CONNECTED);

        Settings.setPreferedSoftphoneOnWifi(app(), true);
        onWifi();
        type(dial, "0633445566");
        dial.findViewById(R.id.call_button).performClick();
        // A SIP call to the number in AmsipNetwork shows the softphone path was taken rather than
        // GSM or call-back.
        Flow.until("the SIP call out", () -> !AmsipNetwork.findCalls("0633445566").isEmpty());
        Calls.awaitCall("0633445566", Call.STATE_CONNECTED);
        // State 0 matches the call in any state. A nonzero softphoneCallId on the CallLocal shows
        // a softphone leg backs this call.
        assertTrue(((CallLocal) Calls.awaitCall("0633445566", 0)).softphoneCallId != 0);
    }

    /** A connected softphone call to number, placed as the app places it (softphone preferred on Wi-Fi). */
    static Call sipCall(String number) throws Exception {
        // The preference and the Wi-Fi network are set before makeCall, so CallMaker sees both
        // when it chooses how to place the call.
        Settings.setPreferedSoftphoneOnWifi(app(), true);
        onWifi();
        CallMaker.getInstance().makeCall(
                CallLocal.createOutgoingCall(number, 511, null, false));
        return Calls.awaitCall(number, Call.STATE_CONNECTED);
    }

    private static AlertDialog dialog() {
        // Takes the most recent dialog of any kind; the cast below throws a ClassCastException if
        // it is not an AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    /** The erase button clears the number, the SMS button opens a new SMS to it. */
    @Test
    public void dialPadClearsAndSendsAnSms() throws Exception {
        // With an empty field the erase button is gone and the SMS button starts nothing. Typing
        // shows the erase button, and clicking it empties the field and hides the button again.
        DialActivity dial = dial(null);
        View erase = dial.findViewById(R.id.dialer_edit_text_x);
        assertEquals(View.GONE, erase.getVisibility());
        dial.findViewById(R.id.sms_button).performClick();
        // Started intents are read from the dial activity here, since the SMS intent is started
        // through it.
        assertEquals(null, shadowOf(dial).getNextStartedActivity());
        type(dial, "0611");
        assertEquals(View.VISIBLE, erase.getVisibility());
        erase.performClick();
        assertEquals("", ((EditText) dial.findViewById(R.id.dial_field)).getText().toString());
        assertEquals(View.GONE, erase.getVisibility());
        type(dial, "0699887766");
        dial.findViewById(R.id.sms_button).performClick();
        Intent sms = shadowOf(dial).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number travels in the smsto: URI of an ACTION_SENDTO intent.
        assertEquals("smsto:0699887766", sms.getDataString());
    }

    /** With a ringing call the dial pad offers new call / redirect; redirect reaches the platform. */
    @Test
    public void ongoingCallOffersRedirectThroughTheDialog() throws Exception {
        // A ringing platform call exists first, so the click opens the choice dialog instead of
        // placing a call. For a ringing call it shows call, redirect and the line, but not add
        // party.
        Call ringing = platformIncoming("0655443322");
        DialActivity dial = dial(null);
        type(dial, "2002");
        dial.findViewById(R.id.call_button).performClick();
        // Lets pending work run so the dialog is showing before it is read.
        Flow.settle();
        AlertDialog dialog = dialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.call_item).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.redirect_item).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.line).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.add_party_item).getVisibility());
        dialog.findViewById(R.id.redirect_item).performClick();
        // Choosing an item closes the dialog at once, before the platform answers.
        assertFalse(dialog.isShowing());
        Flow.until("the redirect", () -> Flow.sent("POST " + Calls.CALLS + "/" + ringing.callId + "/Redirect"));
        // The server now has the ringing caller reaching 2002, the redirect target typed in the
        // field.
        assertEquals(Collections.singletonList("0655443322"), Calls.server().callers("2002"));
        Calls.awaitNoCall();
        // the notice of the redirect
        Flow.until("the redirect notice", () -> {
            // Later dialogs replace the choice dialog as the latest one; the lambda handles no
            // dialog and a dialog without a message view.
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return m != null && d.isShowing() && m.getText().toString().contains(app().getString(R.string.callcontrol_text_call_options_redirect_dialog));
        });
    }

    /** On a talking softphone call the dialog adds the number as a party (a second SIP leg). */
    @Test
    public void callDialogAddsAParty() throws Exception {
        // A connected softphone call makes the dialog offer add party. Choosing it opens a second
        // SIP leg to the typed number and turns the one listed call into a conference of two
        // parties.
        sipCall("0601010101");
        DialActivity dial = dial(null);
        type(dial, "0602020202");
        dial.findViewById(R.id.call_button).performClick();
        Flow.settle();
        AlertDialog dialog = dialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.add_party_item).getVisibility());
        dialog.findViewById(R.id.add_party_item).performClick();
        Flow.until("the added party called", () -> !AmsipNetwork.findCalls("0602020202").isEmpty());
        Flow.until("a conference of two", () -> {
            // Only the first listed call is checked; the list is empty until the app lists the
            // call.
            Call c = Calls.calls().isEmpty() ? null : Calls.calls().get(0);
            return c != null && c.isConference() && c.getConferencesParties().length == 2;
        });
    }

    /** Typing the number already in a call opens the call control screen. */
    @Test
    public void numberAlreadyInACallOpensCallControl() throws Exception {
        // The typed number equals the ringing call's number, so the click opens the call control
        // screen instead of the choice dialog.
        platformIncoming("0655443322");
        DialActivity dial = dial(null);
        type(dial, "0655443322");
        dial.findViewById(R.id.call_button).performClick();
        assertEquals(GroupCallControlActivity.class.getName(), Flow.nextScreen(dial).getComponent().getClassName());
    }

    /** Pick mode applies redirect to the picked call, and is dropped once that call is gone. */
    @Test
    public void pickModeRedirectsThePickedCall() throws Exception {
        // Pick mode is set by the bundle: the pickable flag, the redirect action, the title text
        // and the id of the call to act on. The call button stays disabled until a number is
        // typed.
        Call ringing = platformIncoming("0655443322");
        Bundle pick = new Bundle();
        pick.putBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, true);
        pick.putString(ContactsActivity.PICKABLE_ACTION_TAG, ContactsActivity.PICKABLE_ACTION_REDIRECT);
        pick.putString(ContactsActivity.PICKABLE_DISPLAY_TAG, "Redirect 0655443322 to");
        pick.putString(ContactsActivity.PICKABLE_CALLID_TAG, ringing.callId);
        DialActivity dial = dial(pick);
        assertEquals("Redirect 0655443322 to", dial.getSupportActionBar().getTitle().toString());
        assertFalse(dial.findViewById(R.id.call_button).isEnabled());
        type(dial, "2003");
        assertTrue(dial.findViewById(R.id.call_button).isEnabled());
        dial.findViewById(R.id.call_button).performClick();
        // In pick mode the click redirects the picked call directly, with no choice dialog.
        Flow.until("the redirect", () -> Flow.sent("POST " + Calls.CALLS + "/" + ringing.callId + "/Redirect"));
        // The push lets the app learn the picked call is gone. After that, the wait expects the
        // title to return to the plain dial pad title.
        pushCallLines(ringing.callId);
        // The expected title is the string in upper case, in the default locale; contentEquals
        // compares it with the CharSequence title.
        Flow.until("pick mode dropped", () -> app().getString(R.string.title_fragment_dial).toUpperCase()
                .contentEquals(dial.getSupportActionBar().getTitle()));
    }

    /** A redirect pick of this call: the dial pad in pick mode, its field empty. */
    private static DialActivity redirectPick(Call call) {
        // Unlike the pick test above, no display tag is set, so only the action and the call id
        // define the pick.
        Bundle pick = new Bundle();
        pick.putBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, true);
        pick.putString(ContactsActivity.PICKABLE_ACTION_TAG, ContactsActivity.PICKABLE_ACTION_REDIRECT);
        pick.putString(ContactsActivity.PICKABLE_CALLID_TAG, call.callId);
        DialActivity dial = dial(pick);
        assertFalse(dial.findViewById(R.id.call_button).isEnabled());
        return dial;
    }

    /** A redirect pick whose call ends while the field is empty leaves plain calls possible. */
    @Test
    public void pickModeDroppedWithAnEmptyFieldStillCalls() throws Exception {
        // A SIP incoming call is used here. The returned id is what remoteHangUp needs to end it
        // from the far side.
        int cid = AmsipNetwork.incomingCall("0677010101", null, false);
        DialActivity dial = redirectPick(Calls.awaitCall("0677010101", Call.STATE_RINGING));
        AmsipNetwork.remoteHangUp(cid);
        Calls.awaitNoCall();
        // Once the call is gone, typing must still enable the call button, so pick mode has not
        // left it disabled.
        Flow.settle();
        type(dial, "0611223344");
        assertTrue(dial.findViewById(R.id.call_button).isEnabled());
    }

    /** The same beside another call, for which the dial pad then offers the call dialog. */
    @Test
    public void pickModeDroppedBesideAnotherCallStillCalls() throws Exception {
        // A second, connected call stays, so the wait below is for one call left rather than none.
        sipCall("0601010101");
        int cid = AmsipNetwork.incomingCall("0677010101", null, false);
        DialActivity dial = redirectPick(Calls.awaitCall("0677010101", Call.STATE_RINGING));
        AmsipNetwork.remoteHangUp(cid);
        Flow.until("one call left", () -> Calls.calls().size() == 1);
        Flow.settle();
        type(dial, "0611223344");
        assertTrue(dial.findViewById(R.id.call_button).isEnabled());
    }

    /** Pick mode "add party" on a softphone call. */
    @Test
    public void pickModeAddsAPartyToTheCall() throws Exception {
        // The add-party pick targets the softphone call's id; the click places a SIP call to the
        // typed number.
        Call call = sipCall("0601010101");
        Bundle pick = new Bundle();
        pick.putBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, true);
        pick.putString(ContactsActivity.PICKABLE_ACTION_TAG, ContactsActivity.PICKABLE_ACTION_ADD_PARTY);
        pick.putString(ContactsActivity.PICKABLE_CALLID_TAG, call.callId);
        DialActivity dial = dial(pick);
        type(dial, "0603030303");
        dial.findViewById(R.id.call_button).performClick();
        Flow.until("the added party called", () -> !AmsipNetwork.findCalls("0603030303").isEmpty());
    }

    /** The choice dialog of the dial pad closes when the call it offers to act on ends. */
    @Test
    public void callDialogClosesWhenTheCallEnds() throws Exception {
        // A ringing SIP call makes the click show the choice dialog with redirect. Hanging it up
        // from the far side must close that dialog.
        int cid = AmsipNetwork.incomingCall("0677010101", null, false);
        Calls.awaitCall("0677010101", Call.STATE_RINGING);
        DialActivity dial = dial(null);
        type(dial, "2004");
        dial.findViewById(R.id.call_button).performClick();
        Flow.settle();
        AlertDialog dialog = dialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.redirect_item).getVisibility());
        AmsipNetwork.remoteHangUp(cid);
        Calls.awaitNoCall();
        Flow.settle();
        assertFalse(dialog.isShowing());
    }

    /** Rule of CallMaker: a secure call goes by the secure softphone only; without that account nothing is placed. */
    @Test
    public void secureCallNeverFallsBack() throws Exception {
        // GSM call-back is on, so a fallback to the platform would be possible, and the account
        // has no E2EE register id.
        Settings.setGSMCallBackActivated(app(), true);
        new Credentials().getSoftphoneCredentials(app()).E2EE_registerId = null; // an account without one
        DialActivity dial = dial(null);
        // makeCall is called directly with the last argument true. Every path is then checked to
        // have placed nothing: no started activity, no platform POST, no SIP call and no listed
        // call.
        CallsUtils.makeCall(dial.findViewById(R.id.dial_container), "0644556677", null, true);
        Flow.settle();
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        assertFalse(Flow.sent("POST " + Calls.CALLS));
        assertTrue(AmsipNetwork.findCalls("0644556677").isEmpty());
        assertTrue(Calls.calls().isEmpty());
    }
}
