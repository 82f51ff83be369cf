/*
 * Robolectric tests that feed push messages through the Flow helper and check what each one sets
 * off: which platform requests follow a listener message, which call-control events reach the
 * EventBus, and which messages are ignored. Messages pushed before login, or missing their type or
 * name, must trigger no profile request. A restricted login must act only on the own-profile
 * listener. The incoming-call preference sent back to the platform must change with the network,
 * the softphone-on-wifi setting and the profile's GSM permission. Outcomes are read from the
 * request log through Flow.sent and Flow.count, or from events collected by a Seen subscriber
 * registered on the default bus.
 */
package com.galvevik.vera.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvevik.vera.Flow;
import com.galvevik.vera.core.calls.PhoneControls;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.services.VeraFirebaseMessagingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, incoming-call preference. */
@RunWith(PlatformTestRunner.class)
public class PushTest {

    /**
     * Request line of the own-profile fetch, used as the sign that a profile refresh happened or
     * did not.
     */
    private static final String MYSELF = "GET /restletrouter/v2/mobile/config/Myself";

    /** What the pushes post on the bus. */
    public static class Seen {
        /**
         * A copy-on-write list lets the bus add events while the test thread walks the list in
         * control() or in a stream, without a ConcurrentModificationException.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        /**
         * The bus routes by parameter type, so only these two event classes are recorded; anything
         * else posted is not seen here.
         */
        @Subscribe
        public void on(PhoneControls.EventControl e) {
            events.add(e);
        }

        @Subscribe
        public void on(VeraFirebaseMessagingService.ContactsUpdatedMessage e) {
            events.add(e);
        }

        /**
         * Returns the first recorded control event whose type equals the argument, or null when
         * none has arrived yet, which is what the until conditions poll on.
         */
        PhoneControls.EventControl control(String type) {
            for (Object o : events) {
                // Calling equals on the argument means an event with a null type simply fails to
                // match, while a null argument would throw.
                if (o instanceof PhoneControls.EventControl && type.equals(((PhoneControls.EventControl) o).type)) return (PhoneControls.EventControl) o;
            }
            return null;
        }
    }

    /** Each listener message refreshes what it names; call events reach the phone control; bad messages are dropped. */
    @Test
    public void pushMessagesRefreshWhatTheyName() throws Exception {
        // Pushed before any login, so the profile request must not appear.
        Flow.push("type", "L", "name", "myselfL");
        // A negative check needs the message fully processed first, otherwise the absence proves
        // nothing.
        Flow.settle();
        assertFalse("not logged: dropped", Flow.sent(MYSELF));

        // The subscriber is registered only after login, so it records only events caused by the
        // pushes below.
        Flow.loginGranted("alice", "alice-pw1");
        Seen seen = new Seen();
        EventBus.getDefault().register(seen);

        // None of these four messages (no type, no name, a bare SYNC, an unknown type) may reach
        // the profile fetch.
        Flow.push("name", "myselfL");                 // no type
        Flow.push("type", "L");                        // no name
        Flow.push("type", "SYNC");
        Flow.push("type", "UNKNOWN", "name", "x");
        Flow.settle();
        assertFalse(Flow.sent(MYSELF));

        Flow.push("type", "L", "name", "myselfL");
        // Both are required: the profile object loaded and the request seen in the log.
        Flow.until("the profile", () -> UserProfile.getCurrent() != null && Flow.sent(MYSELF));
        Flow.push("type", "L", "name", "historyLogL");
        Flow.until("the counters", () -> Flow.sent("GET /restletrouter/v2/mobile/history/Notifications"));
        Flow.push("type", "L", "name", "GroupsL");
        Flow.until("the groups", () -> Flow.sent("GET /restletrouter/v2/mobile/config/Group"));
        // The threadID value becomes the last path segment, so TH-1 must produce the request
        // ending in ChatThread/TH-1.
        Flow.push("type", "L", "name", "ChatThreadDetailL", "threadID", "TH-1");
        Flow.until("the chat thread", () -> Flow.sent("GET /restletrouter/v2/mobile/history/ChatThread/TH-1"));
        Flow.push("type", "L", "name", "ContactsL");
        // ContactsL is checked by its event on the bus rather than by a request.
        Flow.until("the contacts notice", () -> seen.events.stream().anyMatch(e -> e instanceof VeraFirebaseMessagingService.ContactsUpdatedMessage));

        // The direction value sets callIsIncoming: P comes out as true here and O as false further
        // down; isAboutParties TRUE becomes isAboutCallParties on the refresh event.
        Flow.push("type", "G", "callID", "C-1", "direction", "P");
        Flow.push("type", "L", "name", "CallLines", "callID", "C-2", "isAboutParties", "TRUE");
        Flow.until("the call events", () -> seen.control("PCS_GSM_INFO") != null && seen.control("PCS_REFRESH_CALL") != null);
        assertEquals("C-1", seen.control("PCS_GSM_INFO").callId);
        assertTrue(seen.control("PCS_GSM_INFO").callIsIncoming);
        assertEquals("C-2", seen.control("PCS_REFRESH_CALL").callId);
        assertTrue(seen.control("PCS_REFRESH_CALL").isAboutCallParties);
        // Clearing makes control("PCS_GSM_INFO") return the event for C-3; otherwise the earlier
        // C-1 event would match first.
        seen.events.clear();
        Flow.push("type", "G", "callID", "C-3", "direction", "O");
        Flow.until("the outgoing call event", () -> seen.control("PCS_GSM_INFO") != null);
        assertFalse(seen.control("PCS_GSM_INFO").callIsIncoming);

        // The login count is taken first so that a RESYNC push can be shown to add at least one
        // more login request.
        int logins = Flow.count("POST /restletrouter/v2/mobile/auth/MobileLogin");
        Flow.push("type", "RESYNC");
        Flow.until("the re-login", () -> Flow.count("POST /restletrouter/v2/mobile/auth/MobileLogin") > logins);
    }

    /** Restricted application: only the own-profile listener is handled. */
    @Test
    public void restrictedApplicationOnlyRefreshesTheProfile() throws Exception {
        // This account's application is restricted, per the test's description.
        Flow.loginGranted("emma", "emma-pw5");
        // Unlike the same push in SettingsTest, this REPORT must not arm report-on-demand.
        Flow.push("type", "REPORT", "reportID", "R-1");
        Flow.push("type", "L", "name", "historyLogL");
        Flow.push("type", "L");
        // Settling first gives the three dropped messages time to act, if they were going to,
        // before the negative checks.
        Flow.settle();
        assertFalse(Settings.isReportOnDemand(app()));
        assertFalse(Flow.sent("GET /restletrouter/v2/mobile/history/Notifications"));
        // The own-profile listener is the one message still honoured.
        Flow.push("type", "L", "name", "myselfL");
        Flow.until("the profile", () -> Flow.sent(MYSELF));
    }

    /**
     * Connected installs a CONNECTED NetworkInfo of the given type as the active network; not
     * connected clears it to null, as with no network at all.
     */
    private static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Pushes a preference request and waits until the platform's stored preference contains the
     * expected JSON; the one-slot array holds the last value read, because the lambda can only
     * capture effectively final locals.
     */
    private static String preferenceAfterPush(String expected) throws Exception {
        Flow.push("type", "REQUEST_FOR_INCOMING_CALL");
        final String[] kept = new String[1];
        Flow.until("the preference " + expected, () -> (kept[0] = Flow.platform("/restletrouter/v2/mobile/service/IncomingCallPreference")).contains(expected));
        return kept[0];
    }

    /** Where calls should ring follows the network, the user's choice and what the profile allows. */
    @Test
    public void incomingCallPreferenceFollowsNetworkAndProfile() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        // A forced profile fetch makes the preference rules see the profile's GSM permission.
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);

        // On mobile data the reply is G, not strict.
        network(ConnectivityManager.TYPE_MOBILE, true);
        preferenceAfterPush("{\"preference\":\"G\",\"strict\":false}");

        // On wifi with softphone preferred, the reply becomes S, still not strict.
        network(ConnectivityManager.TYPE_WIFI, true);
        Settings.setPreferedSoftphoneOnWifi(app(), true);
        preferenceAfterPush("{\"preference\":\"S\",\"strict\":false}");

        // Once the profile refuses GSM, S is sent as strict even with the wifi preference turned
        // off.
        Flow.platform("PUT", "/restletrouter/v2/mobile/config/Myself", "{\"isGSMAllowed\":false}");
        UserProfile.fetch(app(), true);
        Flow.until("GSM refused", () -> !UserProfile.getCurrent().isGSMAllowed);
        Settings.setPreferedSoftphoneOnWifi(app(), false);
        preferenceAfterPush("{\"preference\":\"S\",\"strict\":true}");

        // With no active network the reply is NONE.
        network(ConnectivityManager.TYPE_WIFI, false);
        preferenceAfterPush("{\"preference\":\"NONE\",\"strict\":false}");
    }
}
