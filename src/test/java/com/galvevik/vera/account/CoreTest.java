/*
 * Exercises account behaviour against the platform server run by PlatformTestRunner: the
 * restricted home screen's two switches, how network type and roaming decide softphone over GSM,
 * how history counters posted on the EventBus become notifications, the app update flag, and the
 * pre-call service popup. Each test logs in through Flow, builds a screen with Robolectric, acts
 * on it and then checks both the views and what the platform stored, reading the Myself config
 * with Flow.platform and the request log with Flow.count and Flow.sent. The private helpers fake
 * Android system services (connectivity, telephony) or read them back (notifications), so each
 * test sets its own network and reads notifications by id.
 */
package com.galvevik.vera.account;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.GroupCallLogsActivity;
import com.galvevik.vera.activities.HistoryActivity;
import com.galvevik.vera.activities.IstraChatsActivity;
import com.galvevik.vera.activities.LoginActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.MainRestrictedActivity;
import com.galvevik.vera.activities.SettingsFeatureActivity;
import com.galvevik.vera.activities.SettingsSoftphoneActivity;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Restricted screen, network state -> softphone over GSM, counters -> notifications, update flag, pre-call promotion. */
@RunWith(PlatformTestRunner.class)
public class CoreTest {

    /**
     * Path of the user's own config on the platform: tests read it to check stored fields and PUT
     * JSON into it to reshape the profile before a forced refetch.
     */
    private static final String MYSELF = "/restletrouter/v2/mobile/config/Myself";

    /** The restricted user's two switches follow the profile and reach the platform; logout. */
    @Test
    public void restrictedScreenSwitches() throws Exception {
        Flow.loginGranted("emma", "emma-pw5");
        MainRestrictedActivity r = Robolectric.buildActivity(MainRestrictedActivity.class).setup().get();
        Flow.until("the options", () -> r.findViewById(R.id.layout_settingRestrictPersonalCalls).getVisibility() == View.VISIBLE);
        // The screen reads Myself once when created and again when resumed, so both GETs are
        // awaited before settling and asserting the switches.
        Flow.until("the screen's two reads (create, resume)", () -> Flow.count("GET " + MYSELF) >= 2);
        Flow.settle();
        CheckBox record = r.findViewById(R.id.switch_settingOptOutCallRecorded);
        CheckBox business = r.findViewById(R.id.switch_settingRestrictPersonalCalls);
        assertEquals(View.VISIBLE, r.findViewById(R.id.layout_settingOptOutCallRecorded).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.text_noOptions).getVisibility());
        // Both boxes start checked from the seeded profile, and the recording text reads as
        // enabled.
        assertTrue(record.isChecked());
        assertTrue(business.isChecked());
        assertEquals(r.getString(R.string.main_restricted_text_businesscalls_record_enabled),
                ((TextView) r.findViewById(R.id.text_switchOptCallRecorded)).getText().toString());

        // Each click flips its box, and the texts change at once: the recording text to disabled
        // and the personal calls text to red.
        record.performClick();
        business.performClick();
        assertEquals(r.getString(R.string.main_restricted_text_businesscalls_record_disabled),
                ((TextView) r.findViewById(R.id.text_switchOptCallRecorded)).getText().toString());
        assertEquals(r.getColor(R.color.red), ((TextView) r.findViewById(R.id.text_switchRestrictPersonalCalls)).getCurrentTextColor());
        // The unchecked boxes are stored as true flags, so each box shows the inverse of its
        // stored flag.
        Flow.until("the platform keeps both", () -> {
            String me = Flow.platform(MYSELF);
            return me.contains("\"optOutCallRecorded\":true") && me.contains("\"restrictPersonalCallsToMobileTerminal\":true");
        });
        Flow.settle();
        // After the platform's answer is applied the boxes stay unchecked rather than flipping
        // back.
        assertFalse("the refreshed profile keeps them off", record.isChecked() || business.isChecked());

        // a profile without either option: the notice
        Flow.platform("PUT", MYSELF, "{\"loadProOnOffElligibility\":false,\"extension\":{\"optInOutCallRecorded\":false}}");
        // Forced refetch: with the pro on/off eligibility false and opt in/out of recording not
        // allowed, both option rows hide and the no-options notice appears.
        UserProfile.fetch(app(), true);
        Flow.until("no options", () -> r.findViewById(R.id.text_noOptions).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, r.findViewById(R.id.layout_settingRestrictPersonalCalls).getVisibility());

        Flow.clickText(r, "Log out");
        // Logging out starts the login screen as the next activity.
        assertEquals(LoginActivity.class.getName(), Flow.screen(Flow.nextScreen(r)));
    }

    /**
     * Fakes the active network as connected, with the given ConnectivityManager type, and sets the
     * telephony roaming flag: the two inputs the softphone test varies.
     */
    private static void network(int type, boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, network type, subtype 0, available true and state
        // CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
    }

    /**
     * Flow.clickText finds the control by its visible text, so the switch is addressed through its
     * label's string resource.
     */
    private static void clickSwitch(SettingsSoftphoneActivity s, int label) {
        Flow.clickText(s, s.getString(label));
    }

    /** The softphone-over-GSM state follows the network and the user's settings (non-CAMEL profiles only). */
    @Test
    public void networkStateDecidesSoftphoneOverGsm() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);
        network(ConnectivityManager.TYPE_WIFI, false);
        SettingsSoftphoneActivity s = Robolectric.buildActivity(SettingsSoftphoneActivity.class).setup().get();

        clickSwitch(s, R.string.softphone_home_network);   // CAMEL profile: nothing sent
        Flow.settle();
        // No PUT to Myself went out, so the CAMEL profile kept the setting local.
        assertFalse(Flow.sent("PUT " + MYSELF));
        // Second click restores the home switch, so the click after the profile change turns it on
        // again.
        clickSwitch(s, R.string.softphone_home_network);

        // Makes the profile non-CAMEL on the platform; the forced refetch below brings it into
        // UserProfile.getCurrent.
        Flow.platform("PUT", MYSELF, "{\"isCamel\":false}");
        UserProfile.fetch(app(), true);
        Flow.until("non-CAMEL", () -> !UserProfile.getCurrent().isCamel);
        clickSwitch(s, R.string.softphone_home_network);   // home, Wi-Fi, allowed: on
        Flow.until("on", () -> Flow.platform(MYSELF).contains("\"useSoftphoneOverGSM\":true"));
        // The profile itself must follow the platform, not only the stored JSON.
        Flow.until("the profile follows", () -> UserProfile.getCurrent().useSoftphoneOverGSM);

        network(ConnectivityManager.TYPE_WIFI, true);       // roaming, not allowed there: off
        clickSwitch(s, R.string.softphone_home_network);
        Flow.until("off", () -> Flow.platform(MYSELF).contains("\"useSoftphoneOverGSM\":false"));
        Flow.until("the profile follows", () -> !UserProfile.getCurrent().useSoftphoneOverGSM);

        clickSwitch(s, R.string.softphone_roaming);          // roaming allowed, on Wi-Fi: on
        Flow.until("on again", () -> Flow.platform(MYSELF).contains("\"useSoftphoneOverGSM\":true"));
        Flow.until("the profile follows", () -> UserProfile.getCurrent().useSoftphoneOverGSM);

        network(ConnectivityManager.TYPE_MOBILE, true);      // roaming on cellular: off
        // Two clicks leave roaming allowed, as it was, so the off result comes from the cellular
        // network rather than from the switch.
        clickSwitch(s, R.string.softphone_roaming);
        clickSwitch(s, R.string.softphone_roaming);
        Flow.until("off again", () -> Flow.platform(MYSELF).contains("\"useSoftphoneOverGSM\":false"));
    }

    /**
     * Pushes a history log notification (type L) from the platform and waits until the EventBus
     * holds a sticky Log that is a different object from previous; comparison is by identity, so
     * passing null waits for any Log. Returns the sticky Log after settling.
     */
    private static Log counters(Log previous) throws Exception {
        Flow.push("type", "L", "name", "historyLogL");
        Flow.until("new counters", () -> {
            Log l = EventBus.getDefault().getStickyEvent(Log.class);
            return l != null && l != previous;
        });
        Flow.settle();
        return EventBus.getDefault().getStickyEvent(Log.class);
    }

    /**
     * Reads the notification the shadowed NotificationManager holds under the id; null when none
     * is posted, which the asserts below use to check removal.
     */
    private static Notification shown(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Returns the intent saved in the notification's content PendingIntent, so the notification
     * for id must be showing.
     */
    private static Intent opens(int id) {
        return shadowOf(shown(id).contentIntent).getSavedIntent();
    }

    /** Rising counters raise one notification (messages first), which opens its screen; zeroed ones go. */
    @Test
    public void countersRaiseNotifications() throws Exception {
        // one process has one bus: the dispatcher (registered when its class loaded) follows this test's bus
        Field f = NotificationsDispatcher.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object dispatcher = f.get(null);
        // Registers only when absent, because EventBus refuses a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(dispatcher)) EventBus.getDefault().register(dispatcher);

        Flow.loginGranted("alice", "alice-pw1");
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);
        Log first = counters(null);
        assertEquals("chat users' counters come from the chat", 0, first.unreadTextMessages);
        Intent missed = opens(NotificationShower.ID_MISSED_CALLS);
        assertEquals(HistoryActivity.class.getName(), missed.getComponent().getClassName());
        // The missed-call notification opens history with initPage 0; -1 would mean the extra is
        // missing.
        assertEquals(0, missed.getIntExtra("initPage", -1));
        assertEquals(app().getString(R.string.notification_new_missed_call),
                shown(NotificationShower.ID_MISSED_CALLS).extras.getCharSequence(Notification.EXTRA_TITLE) + "");
        assertNull("one notification at a time", shown(NotificationShower.ID_UNREAD_VM));
        // Group missed calls have their own notification id and open the group call log screen.
        assertEquals(GroupCallLogsActivity.class.getName(), opens(NotificationShower.ID_GROUP_MISSED_CALLS).getComponent().getClassName());

        Flow.platform("/restletrouter/v2/mobile/history/CallLog");            // calls seen: zeroed, removed
        Log second = counters(first);
        assertEquals(0, second.unreadMissedCalls);
        // A zeroed counter removes its notification rather than leaving a stale one.
        assertNull(shown(NotificationShower.ID_MISSED_CALLS));

        // without the chat, unread messages count and come first
        Flow.platform("PUT", "/restletrouter/v2/mobile/config/Myself", "{\"isMatrixSupported\":false}");
        UserProfile.fetch(app(), true);
        Flow.until("no chat", () -> !UserProfile.getCurrent().isMatrixSupported);
        // Adds one unread missed call, so the next counters carry 1 missed call beside the 1
        // unread message.
        Flow.platform("POST", "/restletrouter/v2/mobile/history/CallLog", "{\"callHistoryId\":\"CH-9\",\"missed\":true,\"read\":false}");
        Log third = counters(second);
        assertEquals(1, third.unreadTextMessages);
        assertEquals(1, third.unreadMissedCalls);
        assertEquals(IstraChatsActivity.class.getName(), opens(NotificationShower.ID_UNREAD_ISTRA_IM).getComponent().getClassName());
        // With unread messages counted, the chat notification is the one shown and the missed-call
        // one stays absent.
        assertNull(shown(NotificationShower.ID_MISSED_CALLS));
    }

    /** The login's answer, run by the update service's job, clears a flag that it no longer asks for. */
    @Test
    public void updateFlagFromTheLoginAnswer() throws Exception {
        // commit writes synchronously, so the flag is stored before login starts.
        app().getSharedPreferences("AppUpdateStorage", 0).edit().putBoolean("appUpdate", true).commit();
        Flow.loginGranted("alice", "alice-pw1");
        // The key must be removed, not just set to false.
        Flow.until("the flag cleared", () -> !app().getSharedPreferences("AppUpdateStorage", 0).contains("appUpdate"));
    }

    /** A login answer whose mobilePreferences is null clears the flag as well. */
    @Test
    public void updateFlagClearedByANullPreference() throws Exception {
        app().getSharedPreferences("AppUpdateStorage", 0).edit().putBoolean("appUpdate", true).commit();
        // Runs the update job directly with the login answer as the json extra, without a login,
        // so only the null mobilePreferences path is tested.
        AppUpdateService.enqueueWork(app(), new Intent().putExtra("updatestorage", true).putExtra("json", "{\"mobilePreferences\":null}"));
        Flow.until("the flag cleared", () -> !app().getSharedPreferences("AppUpdateStorage", 0).contains("appUpdate"));
    }

    /** Three days after the first login, the home screen promotes the pre-call service once; it opens the features. */
    @Test
    public void precallServicePromotedThreeDaysAfterTheFirstLogin() throws Exception {
        Domain.storeDomain(app(), PlatformTestRunner.server().getUrl());
        // First login moved four days back: 4 × 86400000 = 345600000 ms, past the three-day mark.
        app().getSharedPreferences("domain-storage", 0).edit().putLong("tFirstLogin", System.currentTimeMillis() - 4 * 86400000L).commit();
        Flow.loginGranted("alice", "alice-pw1");
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The popup is shown as soon as the home screen is set up.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup != null && popup.isShowing());
        assertEquals(main.getString(R.string.main_popup_setup_precallservice_text, main.getString(R.string.application_name)),
                shadowOf(popup).getMessage().toString());
        // The positive button opens the features settings screen.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SettingsFeatureActivity.class.getName(), Flow.screen(Flow.nextScreen(main)));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second home screen shows no new dialog: the latest one is still the same object.
        assertSame("not again within 180 days", popup, ShadowAlertDialog.getLatestAlertDialog());
    }
}
