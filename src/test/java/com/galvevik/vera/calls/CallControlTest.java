/*
 * Robolectric tests of call control. They cover the group call control screen on platform lines
 * (answer, record, add a party, a second line, merge, members) and a softphone conference showing
 * contact names. They also cover the floating call button in the background, call lines that
 * arrive after log-off, calling back from the group call logs, ACD pauses, the CallsUtils rules
 * the screens use, and the pre-call view for a GSM push. Every test starts in start() from
 * Calls.freshProcess followed by a login. Calls and DialTest place and watch calls on the fake
 * platform. Small helpers here open the options fragment, read view visibility and posted
 * notifications, and build bare Call objects.
 */
package com.galvevik.vera.calls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.AcdAgentActivity;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.activities.DialActivity;
import com.galvevik.vera.activities.GroupCallControlActivity;
import com.galvevik.vera.activities.GroupCallLogsActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.calls.Call;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.CallFloatingButtonShower;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.PreCallFloatingShower;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call control screens on platform lines, group call logs, ACD, floating button. */
@RunWith(PlatformTestRunner.class)
public class CallControlTest {

    /**
     * Runs before each test: the reset comes first, so the login runs against the fresh state.
     */
    @Before
    public void start() throws Exception {
        Calls.freshProcess();
        Calls.login("alice", "alice-pw1");
    }

    /**
     * Opens the options fragment and returns its view as it is now; the tests call it again after
     * each change of state, because the view returned earlier does not show later changes.
     */
    private static View options(GroupCallControlActivity screen) throws Exception {
        screen.findViewById(R.id.call_options).performClick();
        Flow.settle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.call_control_fragment).getView();
    }

    /**
     * A view missing the id throws a NullPointerException rather than returning a value.
     */
    private static int visibility(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    /**
     * Reads the notification posted under the given id from the shadow manager; null means none is
     * showing, which the waits below depend on.
     */
    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** A platform line answered, recorded, a second line, merge into a conference and its members. */
    @Test
    public void platformLinesOnTheCallControlScreens() throws Exception {
        // Id 888 is where the platform-call notification is posted; its title must be the
        // non-softphone title.
        Call first = DialTest.platformIncoming("0655000001");
        Flow.until("the platform call notification", () -> notification(888) != null);
        assertEquals(app().getString(R.string.non_softphone_notification_title), notification(888).extras.getString(Notification.EXTRA_TITLE));
        // The screen is built once the call exists, so it opens on the ringing line.
        GroupCallControlActivity screen = Robolectric.buildActivity(GroupCallControlActivity.class).setup().get();
        screen.findViewById(R.id.call_answer).performClick();
        // The Answer request path is Calls.CALLS, then the call id, then /Answer.
        Flow.until("answered", () -> Flow.sent("POST " + Calls.CALLS + "/" + first.callId + "/Answer"));
        Calls.awaitCall("0655000001", Call.STATE_CONNECTED);
        Flow.settle();

        // With one connected line: hold, record, new call and add party are shown, and merge is
        // hidden.
        View options = options(screen);
        assertEquals(View.VISIBLE, visibility(options, R.id.button_hold));
        assertEquals(View.VISIBLE, visibility(options, R.id.button_start_record));
        assertEquals(View.GONE, visibility(options, R.id.button_stop_record));
        assertEquals(View.GONE, visibility(options, R.id.button_merge));
        assertEquals(View.VISIBLE, visibility(options, R.id.button_new_call));
        assertEquals(View.VISIBLE, visibility(options, R.id.button_addParty));
        // Starting a recording must flag the call; the options are reopened to see stop-record
        // appear.
        options.findViewById(R.id.button_start_record).performClick();
        Flow.until("recording", () -> Calls.calls().get(0).isRecording);
        options = options(screen);
        assertEquals(View.VISIBLE, visibility(options, R.id.button_stop_record));
        options.findViewById(R.id.information_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Add party opens contacts in pick mode, carrying the call's id.
        options.findViewById(R.id.button_addParty).performClick();
        Intent pick = Flow.nextScreen(screen);
        assertEquals(ContactsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(ContactsActivity.PICKABLE_ACTION_ADD_PARTY, pick.getStringExtra(ContactsActivity.PICKABLE_ACTION_TAG));
        assertEquals(Calls.calls().get(0).callId, pick.getStringExtra(ContactsActivity.PICKABLE_CALLID_TAG));
        // Popping the back stack leaves the options fragment, so the second line shows on the main
        // call view.
        screen.getSupportFragmentManager().popBackStack();
        Flow.settle();

        // The second ringing line appears in the other-call area while the first is still active.
        Call second = DialTest.platformIncoming("0655000002");
        Flow.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.other_call_layout).getVisibility());
        assertEquals("0655000002", ((TextView) screen.findViewById(R.id.call_number)).getText().toString());
        assertEquals(app().getString(R.string.main_activity_on_going_call), ((TextView) screen.findViewById(R.id.other_call_status)).getText().toString());
        // Answering the second line puts the first on hold; only then are merge and transfer
        // offered.
        screen.findViewById(R.id.call_answer).performClick();
        Calls.awaitCall("0655000002", Call.STATE_CONNECTED);
        Calls.awaitCall("0655000001", Call.STATE_ON_HOLD);
        Flow.settle();
        options = options(screen);
        assertEquals(View.VISIBLE, visibility(options, R.id.button_merge));
        assertEquals(View.VISIBLE, visibility(options, R.id.button_transfer));
        // The merge is posted on the second call's id, and the result must be a single conference
        // call.
        options.findViewById(R.id.button_merge).performClick();
        Flow.until("the merge", () -> Flow.sent("POST " + Calls.CALLS + "/" + second.callId + "/Merge"));
        Flow.until("one conference", () -> Calls.calls().size() == 1 && Calls.calls().get(0).isConference());
        Flow.settle();
        assertEquals(app().getString(R.string.callcontrol_text_conference), ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_members).getVisibility());
        // The members view lists both merged parties.
        screen.findViewById(R.id.call_members).performClick();
        Flow.settle();
        View members = screen.getSupportFragmentManager().findFragmentById(R.id.call_control_fragment).getView();
        RecyclerView list = members.findViewById(R.id.conference_list_members);
        assertEquals(2, list.getAdapter().getItemCount());

        // Back closes the members view; dropping the call must clear the lines, remove
        // notification 888 and finish the screen.
        screen.onBackPressed();
        Flow.settle();
        screen.findViewById(R.id.call_drop).performClick();
        Calls.awaitNoCall();
        Flow.until("the platform call notification removed", () -> notification(888) == null);
        assertTrue(screen.isFinishing());
    }

    /** A softphone call to a directory contact, as its call button places it. */
    private static Call contactCall(String number, String name) throws Exception {
        Contact contact = new Contact();
        contact.displayName = name;
        Settings.setPreferedSoftphoneOnWifi(app(), true);
        DialTest.onWifi();
        CallsUtils.makeCall(new View(app()), number, contact, false);
        return Calls.awaitCall(number, Call.STATE_CONNECTED);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** On softphone calls, the options and members screens show the status at once; the members keep the contacts' names. */
    @Test
    public void conferenceOfTwoContactsShowsNamesAndStatus() throws Exception {
        // The second call puts the first on hold, which the next wait checks.
        contactCall("1002", "Bob Peeters");
        contactCall("1004", "Dave Janssens");
        Calls.awaitCall("1002", Call.STATE_ON_HOLD);
        GroupCallControlActivity screen = Robolectric.buildActivity(GroupCallControlActivity.class).setup().get();
        String talking = app().getString(R.string.main_activity_on_going_call);
        View options = options(screen);
        assertEquals(talking, text(options, R.id.caller_status));
        options.findViewById(R.id.button_merge).performClick();
        // Waits until there is one call with two conference parties that is connected.
        Flow.until("one conference", () -> Calls.calls().size() == 1 && Calls.calls().get(0).getConferencesParties().length == 2
                && Calls.calls().get(0).getCallState() == Call.STATE_CONNECTED);
        Flow.settle();
        screen.findViewById(R.id.call_members).performClick();
        Flow.settle();
        View members = screen.getSupportFragmentManager().findFragmentById(R.id.call_control_fragment).getView();
        assertEquals(talking, text(members, R.id.conference_status));
        RecyclerView list = members.findViewById(R.id.conference_list_members);
        // The RecyclerView creates child rows only when measured and laid out, so without these
        // two calls getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // A set compares the names regardless of row order.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.name));
        assertEquals(new HashSet<>(Arrays.asList("Bob Peeters", "Dave Janssens")), names);
    }

    /** In the background with a call up, the floating button shows; it leads back to the call, and hides in front. */
    @Test
    public void floatingButtonWhileInBackground() throws Exception {
        // Both the app setting and the overlay permission are turned on before the call.
        Settings.setOverlayCallButton(app(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<DialActivity> dial = Robolectric.buildActivity(DialActivity.class).setup();
        DialTest.sipCall("0600000011");
        // Pausing and stopping the dial screen puts the app in the background while the call is
        // up.
        dial.pause().stop();
        Flow.settle();
        // The floating view is read from CallFloatingButtonShower's fabMenu field; being attached
        // to a window means it is on screen.
        View fab = (View) Calls.get(CallFloatingButtonShower.class, "fabMenu", null);
        assertNotNull(fab);
        assertTrue(fab.isAttachedToWindow());
        View back = fab.findViewById(R.id.button_call_control_page);
        back.performClick();
        Intent control = shadowOf(app()).getNextStartedActivity();
        assertEquals(GroupCallControlActivity.class.getName(), control.getComponent().getClassName());
        // An activity started from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((control.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        View redirect = fab.findViewById(R.id.button_redirect);
        // Redirect opens contacts in redirect pick mode.
        redirect.performClick();
        Intent pick = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContactsActivity.PICKABLE_ACTION_REDIRECT, pick.getStringExtra(ContactsActivity.PICKABLE_ACTION_TAG));

        // Bringing the dial screen back to the front must clear fabMenu.
        dial.start().resume();
        Flow.settle();
        assertNull(Calls.get(CallFloatingButtonShower.class, "fabMenu", null));
    }

    /** Log off while the call lines are being fetched: their late answer brings back no line. */
    @Test
    public void logOffDropsCallLinesStillOnTheWay() throws Exception {
        // The fetch count is taken first so that the test can wait for the call-line fetch started
        // by the push below.
        int fetches = Flow.count("GET " + Calls.CALLS);
        DialTest.pushCallLines(Calls.server().incomingCall("alice", "0655000012"));
        // Log-off is posted straight on the bus while that fetch is still under way.
        EventBus.getDefault().post(new PhoneControls.EventControl(PhoneControls.PCS_LOG_OFF, null));
        Flow.until("the call lines answered", () -> Flow.count("GET " + Calls.CALLS) > fetches);
        Flow.settle();
        // The late answer must leave no call line behind.
        assertTrue(Calls.calls().isEmpty());
    }

    /** The home screen's group call history card opens the group call logs; calling back as the group goes through openNumber. */
    @Test
    public void groupCallLogsCallBackAsGroup() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card is shown only after the home screen has loaded its data.
        Flow.until("the group call history card", () -> home.findViewById(R.id.label_acdGroupHistoryFragment).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.groupCallHistory).performClick();
        Intent next = Flow.nextScreen(home);
        assertEquals(GroupCallLogsActivity.class.getName(), next.getComponent().getClassName());
        GroupCallLogsActivity logs = Robolectric.buildActivity(GroupCallLogsActivity.class, next).setup().get();
        Flow.until("the group calls", () -> {
            RecyclerView list = logs.findViewById(R.id.group_call_logs_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = logs.findViewById(R.id.group_call_logs_list);
        // Measuring and laying out the list creates the rows that are read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        View row = list.getChildAt(0);
        assertEquals("Sales line", ((TextView) row.findViewById(R.id.group_label)).getText().toString());
        // Calling back as the group goes through openNumber before any call is placed.
        row.findViewById(R.id.call_button).performClick();
        Flow.until("openNumber asked", () -> Flow.sent("POST /restletrouter/v2/mobile/service/openNumber"));
        final Intent[] call = new Intent[1];
        // getNextStartedActivity consumes the intent, so the loop keeps the one it finds in a
        // one-slot array.
        Flow.until("the call placed", () -> (call[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        // The placed call is an ACTION_CALL whose data holds the group's number.
        assertTrue(call[0].getDataString().contains("3230000009"));
    }

    /** The agent picks a pause reason, sees it on opening the screen again, then ends the pause. */
    @Test
    public void acdAgentPausesAndResumes() throws Exception {
        AcdAgentActivity acd = Robolectric.buildActivity(AcdAgentActivity.class).setup().get();
        RecyclerView reasons = acd.findViewById(R.id.acd_pause_reasons);
        // The wait ends when exactly three pause reasons are listed.
        Flow.until("the pause reasons", () -> reasons.getAdapter() != null && reasons.getAdapter().getItemCount() == 3);
        reasons.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        reasons.layout(0, 0, 480, 1600);
        // The first row must be the Lunch reason.
        TextView lunch = reasons.getChildAt(0).findViewById(R.id.button_reason);
        assertEquals("Lunch", lunch.getText().toString());
        lunch.performClick();
        Flow.until("the pause", () -> Flow.sent("POST /restletrouter/v2/mobile/service/ACDAgent/pause"));
        Flow.until("the end-pause button", () -> acd.findViewById(R.id.acd_end_pause).getVisibility() == View.VISIBLE);
        // A second screen, opened separately, must show the running pause and its reason.
        AcdAgentActivity again = Robolectric.buildActivity(AcdAgentActivity.class).setup().get();
        Flow.until("the pause shown on opening again", () -> again.findViewById(R.id.acd_end_pause).getVisibility() == View.VISIBLE
                && ((TextView) again.findViewById(R.id.acd_pause_status)).getText().toString().contains("Lunch"));
        // The pause is ended from the first screen, which sends a DELETE and then hides its
        // end-pause button.
        acd.findViewById(R.id.acd_end_pause).performClick();
        Flow.until("the pause ended", () -> Flow.sent("DELETE /restletrouter/v2/mobile/service/ACDAgent/pause"));
        Flow.until("no pause shown", () -> acd.findViewById(R.id.acd_end_pause).getVisibility() == View.GONE);
    }

    /**
     * Builds a bare call holding only an id, a direction, a state and its supported actions, for
     * the rule checks below.
     */
    private static Call line(String id, boolean incoming, int state, int... actions) {
        Call c = new Call();
        c.callId = id;
        c.isIncoming = incoming;
        c.callState = state;
        c.supportedActions = actions;
        return c;
    }

    /** Rules of CallsUtils the screens rest on: which call the buttons act on, and the contact call button look. */
    @Test
    public void callToHandleAndTelephonicStateRules() {
        // With no calls, a new call is allowed and redirect is not; with talking then ringing, the
        // ringing one is handled, new call is refused and redirect is allowed; with a state-4 line
        // before talking, talking is handled.
        Call talking = line("a", false, 1, 404, 406);
        Call ringing = line("b", true, 2, 402, 406);
        CallsUtils.CallDisplay none = CallsUtils.getCallToHandle(Arrays.asList());
        assertTrue(none.hasNewCallAllowed);
        assertFalse(none.hasRedirectAllowed);
        CallsUtils.CallDisplay two = CallsUtils.getCallToHandle(Arrays.asList(talking, ringing));
        assertSame(ringing, two.callToHandle);
        assertFalse(two.hasNewCallAllowed);
        assertTrue(two.hasRedirectAllowed);
        assertSame(talking, CallsUtils.getCallToHandle(Arrays.asList(line("c", false, 4), talking)).callToHandle);
        // The active index is 1 for talking plus ringing and 0 for talking plus a state-4 line,
        // and -1 for a null list.
        assertEquals(1, CallsUtils.getActiveCallIndex(Arrays.asList(talking, ringing)));
        assertEquals(0, CallsUtils.getActiveCallIndex(Arrays.asList(talking, line("c", false, 4))));
        assertEquals(-1, CallsUtils.getActiveCallIndex(null));
    }

    /** A GSM call ringing while the app is in the background (push "G") shows the pre-call view until answered. */
    @Test
    public void preCallViewForARingingGsmCall() throws Exception {
        // The overlay permission is needed for the pre-call view to attach.
        ShadowSettings.setCanDrawOverlays(true);
        String id = Calls.server().incomingCall("alice", "0655000077", true);
        RemoteMessage push = new RemoteMessage.Builder("platform")
                .addData("type", "G").addData("callID", id).addData("direction", "I").build();
        Robolectric.setupService(VeraFirebaseMessagingService.class).onMessageReceived(push);
        Flow.until("the pre-call view", () -> Calls.get(PreCallFloatingShower.class, "preCallFloating", null) != null);
        assertTrue(((View) Calls.get(PreCallFloatingShower.class, "preCallFloating", null)).isAttachedToWindow());
        // Answering the ringing line through PhoneControls must connect it and remove the pre-call
        // view.
        PhoneControls.getInstance().answer(Calls.awaitCall("0655000077", Call.STATE_RINGING));
        Calls.awaitCall("0655000077", Call.STATE_CONNECTED);
        Flow.until("the pre-call view removed", () -> Calls.get(PreCallFloatingShower.class, "preCallFloating", null) == null);
    }
}
