/*
 * Drives the app's SIP softphone end to end under Robolectric, with AmsipNetwork playing the
 * registrar and the far end of every call. Each test resets process state with Calls.freshProcess
 * and logs in through the Calls helpers. It then acts on one side and waits with Flow.until for
 * the other side to follow. The network side covers incoming calls, remote hang-ups, NOTIFY events
 * and REFER; the app side covers PhoneControls, CallMaker, the call control screen and push
 * messages. Private helpers read a posted notification, find a number's SIP call id, build the
 * call screen and read a TextView.
 */
package com.galvevik.vera.calls;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.antisip.amsip.AmsipNetwork;
import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.ContactDetailsActivity;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.core.calls.CallMaker;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.models.calls.CallLocal;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.softphone.amsip.SoftphoneEngine;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SIP softphone through PhoneControls, the engine and the call control screen. */
@RunWith(PlatformTestRunner.class)
public class SoftphoneTest {

    @Before
    public void start() throws Exception {
        // Runs before every test, so the waits below never see calls or registrations that an
        // earlier test left behind.
        Calls.freshProcess();
    }

    /**
     * Looks the notification up through Robolectric's shadow of NotificationManager; null means
     * nothing is posted under this id, which the tests use to wait both for a notification to
     * appear and for it to be removed.
     */
    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * First waits until the network lists at least one dialog for the number, so the list is never
     * empty when it is read. It then returns the last id in that list, so with several dialogs for
     * one number the last listed one is used.
     */
    private static int cid(String number) throws Exception {
        Flow.until("the SIP dialog with " + number, () -> !AmsipNetwork.findCalls(number).isEmpty());
        List<Integer> cids = AmsipNetwork.findCalls(number);
        return cids.get(cids.size() - 1);
    }

    /**
     * setup() creates, starts and resumes a new screen; every call builds a separate instance that
     * shows the current call state.
     */
    private static GroupCallControlActivity callScreen() {
        return Robolectric.buildActivity(GroupCallControlActivity.class).setup().get();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The softphone registers at login; refused, it reports the error and registers at the next sync. */
    @Test
    public void registrationAtLoginAndAfterARefusal() throws Exception {
        // The registrar answers the login's registration with SIP 403 Forbidden, so the first
        // registration is refused.
        AmsipNetwork.setRegisterAnswer(403);
        Calls.loginOnly("alice", "alice-pw1");
        // engine and terminalId are private fields read by reflection; the wait needs both, and a
        // terminal id of 0 is taken to mean the account is not made yet.
        Flow.until("the softphone account made", () -> Calls.get(PhoneControls.class, "engine", PhoneControls.getInstance()) != null
                && (Integer) Calls.get(PhoneControls.class, "terminalId", PhoneControls.getInstance()) != 0);
        SoftphoneEngine engine = (SoftphoneEngine) Calls.get(PhoneControls.class, "engine", PhoneControls.getInstance());
        int id = (Integer) Calls.get(PhoneControls.class, "terminalId", PhoneControls.getInstance());
        // The terminal's connection error becomes eError_Refused, and the app does not report the
        // softphone as ready.
        Flow.until("the refusal", () -> engine.getTerminalByID(id).getConnexionError() == SoftphoneTerminal.sNoaNetError.eError_Refused);
        assertFalse(PhoneControls.getInstance().isSoftphoneReady(false));
        assertNull(AmsipNetwork.registeredUser());

        // the platform's push for a softphone call registers again: not with a device password that is not the account's
        AmsipNetwork.setRegisterAnswer(200);
        // The test edits devicePassword on the object that getSoftphoneCredentials returns and
        // expects the next registration to send it. The real value is saved first so it can be put
        // back.
        Credentials.SoftphoneCredentials cred = new Credentials().getSoftphoneCredentials(app());
        String password = cred.devicePassword;
        cred.devicePassword = "old-secret";
        // A data push of type S makes the app register the softphone again; each push below is
        // delivered through a freshly set-up service.
        RemoteMessage push = new RemoteMessage.Builder("platform")
                .addData("type", "S").build();
        Robolectric.setupService(VeraFirebaseMessagingService.class).onMessageReceived(push);
        // With a device password that is not the account's, the outcome is a login failure rather
        // than the earlier refusal, and no user is registered.
        Flow.until("the login refused", () -> engine.getTerminalByID(id).getConnexionError() == SoftphoneTerminal.sNoaNetError.eError_LoginFail);
        assertNull(AmsipNetwork.registeredUser());
        // Once the password is restored, the same push registers the regular account successfully.
        cred.devicePassword = password;
        Robolectric.setupService(VeraFirebaseMessagingService.class).onMessageReceived(push);
        Flow.until("registered", () -> PhoneControls.getInstance().isSoftphoneReady(false));
        assertEquals("1001.galvevik", AmsipNetwork.registeredUser());

        // an incoming call now reaches the device; logging out ends it and the registration
        int cid = AmsipNetwork.incomingCall("0677000000", null, false);
        Calls.awaitCall("0677000000", Call.STATE_RINGING);
        // Logout must both unregister and end the ringing call, leaving no dialog for that number
        // on the network.
        app().getAuthentication().logout();
        Flow.until("unregistered", () -> AmsipNetwork.registeredUser() == null);
        Calls.awaitNoCall();
        assertTrue(AmsipNetwork.findCalls("0677000000").isEmpty());
    }

    /** An incoming call rings (notification), is answered on the call screen and hung up there. */
    @Test
    public void incomingCallAnsweredAndHungUp() throws Exception {
        Calls.login("alice", "alice-pw1");
        // The arguments are the caller's number, a display name (null for none) and whether the
        // call asks to be answered at once; the auto-answer test passes true.
        int cid = AmsipNetwork.incomingCall("0677112233", "Zoe", false);
        Call ringing = Calls.awaitCall("0677112233", Call.STATE_RINGING);
        assertTrue(ringing.isIncoming);
        // The notification's title is the caller's number, while the call screen shows the display
        // name.
        Flow.until("the incoming call notification", () -> notification(877) != null);
        assertEquals("0677112233", notification(877).extras.getString(Notification.EXTRA_TITLE));

        // The screen is built after the call rings, so it starts in the ringing state with the
        // answer button visible.
        GroupCallControlActivity screen = callScreen();
        assertEquals("Zoe", text(screen, R.id.call_name));
        assertEquals(app().getString(R.string.callcontrol_text_ringing), text(screen, R.id.call_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_answer).getVisibility());
        // Answering on the screen must reach the network, remove the ringing notification, switch
        // the status text and hide the answer button.
        screen.findViewById(R.id.call_answer).performClick();
        Calls.awaitCall("0677112233", Call.STATE_CONNECTED);
        assertTrue(AmsipNetwork.isAnswered(cid));
        Flow.until("the notification removed", () -> notification(877) == null);
        assertEquals(app().getString(R.string.main_activity_on_going_call), text(screen, R.id.call_status));
        assertEquals(View.GONE, screen.findViewById(R.id.call_answer).getVisibility());

        // Dropping on the screen ends the dialog on the network, so isAnswered turns false, and
        // the screen finishes itself.
        screen.findViewById(R.id.call_drop).performClick();
        Calls.awaitNoCall();
        assertFalse(AmsipNetwork.isAnswered(cid));
        assertTrue(screen.isFinishing());
    }

    /** A call the caller gives up while it rings, and one asking to be answered at once. */
    @Test
    public void incomingCallCancelledOrAutoAnswered() throws Exception {
        Calls.login("alice", "alice-pw1");
        int cid = AmsipNetwork.incomingCall("0677445566", null, false);
        Calls.awaitCall("0677445566", Call.STATE_RINGING);
        Flow.until("the incoming call notification", () -> notification(877) != null);
        // The caller hangs up while the call rings; the call and its notification must go without
        // any user action.
        AmsipNetwork.remoteHangUp(cid);
        Calls.awaitNoCall();
        Flow.until("the notification removed", () -> notification(877) == null);

        // With true as the last argument the call is answered with no click: it goes straight to
        // CONNECTED and the network sees it answered.
        int auto = AmsipNetwork.incomingCall("0677889900", null, true);
        Calls.awaitCall("0677889900", Call.STATE_CONNECTED);
        assertTrue(AmsipNetwork.isAnswered(auto));
    }

    /** An outgoing call rings, is answered, then the far end hangs up; a busy number ends the call. */
    @Test
    public void outgoingCallRingsIsAnsweredAndEnds() throws Exception {
        Calls.login("alice", "alice-pw1");
        // Delaying the far end's answer leaves time to observe the DIALING state and the still
        // unanswered dialog before the call connects.
        AmsipNetwork.setAnswerDelay(1500);
        // The call must go through the SIP softphone, so the Wi-Fi preference and a Wi-Fi
        // connection are set before dialing.
        Settings.setPreferedSoftphoneOnWifi(app(), true);
        DialTest.onWifi();
        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall("0688112233", 511, null, false));
        Flow.until("the call screen asked", () -> {
            // peekNextStartedActivity reads the next started intent without taking it off
            // Robolectric's queue.
            Intent i = shadowOf(app()).peekNextStartedActivity();
            return i != null && GroupCallControlActivity.class.getName().equals(i.getComponent().getClassName());
        });
        Call call = Calls.awaitCall("0688112233", Call.STATE_DIALING);
        assertFalse(call.isIncoming);
        int cid = cid("0688112233");
        assertFalse(AmsipNetwork.isAnswered(cid));
        Calls.awaitCall("0688112233", Call.STATE_CONNECTED);
        assertTrue(AmsipNetwork.isAnswered(cid));
        AmsipNetwork.remoteHangUp(cid);
        Calls.awaitNoCall();

        // 486 is SIP Busy Here: the far end refuses this number, so the call ends without
        // connecting.
        AmsipNetwork.setAnswerCode("0688445566", 486);
        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall("0688445566", 511, null, false));
        // The call object is kept so its final DISCONNECTED state can still be checked after it
        // has left the call list.
        CallLocal busy = (CallLocal) Calls.awaitCall("0688445566", 0);
        Calls.awaitNoCall();
        assertEquals(Call.STATE_DISCONNECTED, busy.getCallState());
    }

    /** Hold and resume from the options screen; the platform's NOTIFY holds and resumes too. */
    @Test
    public void holdAndResume() throws Exception {
        Calls.login("alice", "alice-pw1");
        DialTest.sipCall("0699112233");
        int cid = cid("0699112233");
        ActivityController<GroupCallControlActivity> controller = Robolectric.buildActivity(GroupCallControlActivity.class).setup();
        GroupCallControlActivity screen = controller.get();
        // The options button opens the control fragment; Flow.settle lets the fragment transaction
        // run before its view is read.
        screen.findViewById(R.id.call_options).performClick();
        Flow.settle();
        View options = screen.getSupportFragmentManager().findFragmentById(R.id.call_control_fragment).getView();
        assertEquals(View.VISIBLE, options.findViewById(R.id.button_hold).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.button_unhold).getVisibility());
        // Hold must move the app's call to ON_HOLD, hold the dialog on the network and change the
        // status text.
        options.findViewById(R.id.button_hold).performClick();
        Calls.awaitCall("0699112233", Call.STATE_ON_HOLD);
        assertTrue(AmsipNetwork.isHeld(cid));
        Flow.settle();
        assertEquals(app().getString(R.string.label_on_hold), text(screen, R.id.call_status));

        screen.findViewById(R.id.call_options).performClick();
        Flow.settle();
        // The fragment's view is looked up again after the options reopen, so the check reads the
        // fragment shown now.
        options = screen.getSupportFragmentManager().findFragmentById(R.id.call_control_fragment).getView();
        assertEquals(View.VISIBLE, options.findViewById(R.id.button_unhold).getVisibility());
        options.findViewById(R.id.button_unhold).performClick();
        Calls.awaitCall("0699112233", Call.STATE_CONNECTED);
        assertFalse(AmsipNetwork.isHeld(cid));

        // A hold or resume the far end reports by NOTIFY ("hold", "talk") must change the app's
        // call state just as the buttons do.
        AmsipNetwork.remoteEvent(cid, "hold");
        Calls.awaitCall("0699112233", Call.STATE_ON_HOLD);
        AmsipNetwork.remoteEvent(cid, "talk");
        Calls.awaitCall("0699112233", Call.STATE_CONNECTED);
    }

    /** With two calls, merge makes a conference; transfer joins the two far ends and leaves. */
    @Test
    public void mergeAndTransferTwoCalls() throws Exception {
        Calls.login("alice", "alice-pw1");
        Call first = DialTest.sipCall("0611000001");
        DialTest.sipCall("0611000002");
        // The second call puts the first on hold; merge is checked only once that has happened.
        Calls.awaitCall("0611000001", Call.STATE_ON_HOLD);
        Call current = Calls.awaitCall("0611000002", Call.STATE_CONNECTED);
        assertTrue(current.isCallSupportAction(Call.ACTION_MERGE));
        PhoneControls.getInstance().merge(first, current);
        // Merge is done when exactly one call is left, as a connected conference with two parties;
        // dropping it ends everything.
        Flow.until("one conference call", () -> Calls.calls().size() == 1 && Calls.calls().get(0).isConference()
                && Calls.calls().get(0).getConferencesParties().length == 2 && Calls.calls().get(0).getCallState() == Call.STATE_CONNECTED);
        PhoneControls.getInstance().drop(Calls.calls().get(0));
        Calls.awaitNoCall();

        Call a = DialTest.sipCall("0611000003");
        Call b = DialTest.sipCall("0611000004");
        int cidA = cid("0611000003");
        // Transfer joins the two far ends and removes both calls from the app; the first call's
        // dialog is then no longer answered on this side.
        PhoneControls.getInstance().transfer(a, b);
        Calls.awaitNoCall();
        assertFalse(AmsipNetwork.isAnswered(cidA));
    }

    /**
     * Opens the details screen for a directory contact URI and waits until it shows the contact's
     * name and the secure call button, which must be visible before it can be clicked.
     */
    private static Activity bobsCard() throws Exception {
        Intent intent = new Intent(app(), ContactDetailsActivity.class).putExtra("CONTACT_URI", "v2/mobile/directory/all/contacts/IUser-1002");
        Activity card = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        Flow.until("the card's secure call button", () -> "Bob Peeters".contentEquals(text(card, R.id.name))
                && card.findViewById(R.id.secure_call_layout).getVisibility() == View.VISIBLE);
        return card;
    }

    /**
     * From the directory, a colleague's card calls them securely: by the secure softphone account, to their secure number;
     * once the call has ended the softphone is back on the regular account.
     */
    @Test
    public void secureCallFromTheContactCard() throws Exception {
        Calls.login("alice", "alice-pw1");
        bobsCard().findViewById(R.id.secure_call_layout).performClick();
        // The secure call dials the contact's secure number, and while it lasts the softphone is
        // registered as the secure account, not the regular one.
        int cid = cid("81002");
        assertEquals("81001.galvevik", AmsipNetwork.registeredUser());
        AmsipNetwork.remoteHangUp(cid);
        // After the far end hangs up, the regular softphone being ready again shows the switch
        // back.
        Flow.until("the regular account registered", () -> PhoneControls.getInstance().isSoftphoneReady(false));
    }

    /** A secure call from the directory with the secure account refused: a warning, no call, and the regular account back. */
    @Test
    public void refusedSecureAccountDropsTheCall() throws Exception {
        Calls.login("alice", "alice-pw1");
        // The registrar's accounts are read from a system property as JSON; overwriting the secure
        // account's password there makes its registration fail.
        JsonObject accounts = JsonParser.parseString(System.getProperty(AmsipNetwork.ACCOUNTS)).getAsJsonObject();
        accounts.addProperty("81001.galvevik", "changed"); // the registrar refuses the secure account's password (401)
        System.setProperty(AmsipNetwork.ACCOUNTS, accounts.toString());
        bobsCard().findViewById(R.id.secure_call_layout).performClick();
        // The expected outcome is the generic error dialog, then the regular account registered
        // again.
        Flow.popup(app().getString(R.string.error_dialog_500));
        Flow.until("the regular account registered again", () -> PhoneControls.getInstance().isSoftphoneReady(false));
        assertEquals("1001.galvevik", AmsipNetwork.registeredUser());
        // settle lets pending work run, so a late attempt to call the secure number would show up
        // in findCalls.
        Flow.settle();
        assertTrue(AmsipNetwork.findCalls("81002").isEmpty());
    }

    /** A ringing call redirected elsewhere; a talking call re-targeted by the platform's REFER. */
    @Test
    public void redirectAndPlatformRefer() throws Exception {
        Calls.login("alice", "alice-pw1");
        int cid = AmsipNetwork.incomingCall("0677123123", null, false);
        Call ringing = Calls.awaitCall("0677123123", Call.STATE_RINGING);
        // The call still rings, and redirect is among its supported actions.
        assertTrue(ringing.isCallSupportAction(Call.ACTION_REDIRECT));
        PhoneControls.getInstance().redirect(ringing, "2005");
        Calls.awaitNoCall();
        // Redirecting ends the call here, and the network records the caller as having arrived at
        // the new target.
        assertEquals(Collections.singletonList("0677123123"), AmsipNetwork.arrivedAt("2005"));
        assertTrue(AmsipNetwork.findCalls("0677123123").isEmpty());

        DialTest.sipCall("0677456456");
        int talking = cid("0677456456");
        // A REFER from the platform to a SIP URI makes the app open a new dialog to that target;
        // the wait looks for a dialog to it.
        AmsipNetwork.remoteRefer(talking, "sip:2006@127.0.0.1", null);
        Flow.until("the call re-targeted", () -> !AmsipNetwork.findCalls("2006").isEmpty());
    }
}
