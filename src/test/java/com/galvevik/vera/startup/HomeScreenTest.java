/*
 * Robolectric tests of the home screen cover its profile display, the entries and bottom-bar tabs
 * that open other screens, the update prompt, the start-up permission request and the chosen
 * theme. Most tests start from homeController, which grants the start-up permissions, logs in,
 * builds MainActivity and waits until the profile name is shown. Navigation is checked through the
 * next started intent, read with Flow.nextScreen and reduced to a class name by screen. Results
 * that arrive later, such as badges, dialogs and fetches, are awaited with Flow.until.
 */
package com.galvevik.vera.startup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.AcdAgentActivity;
import com.galvevik.vera.activities.CallerIdManagementActivity;
import com.galvevik.vera.activities.ContactsActivity;
import com.galvevik.vera.activities.DialActivity;
import com.galvevik.vera.activities.ForwardingRulesActivity;
import com.galvevik.vera.activities.HistoryActivity;
import com.galvevik.vera.activities.LoginActivity;
import com.galvevik.vera.activities.MainActivity;
import com.galvevik.vera.activities.OnBoardingActivity;
import com.galvevik.vera.activities.PresenceStateActivity;
import com.galvevik.vera.activities.ProfileActivity;
import com.galvevik.vera.activities.SettingsActivity;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;
import com.galvevik.vera.utils.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen: display, navigation, prompts, bottom bar, permissions, theme. */
@RunWith(PlatformTestRunner.class)
public class HomeScreenTest {

    /**
     * The runtime permissions the home screen requests at start; the denial test expects them
     * requested in exactly this order, and granting them up front keeps the request out of the
     * other tests.
     */
    private static final String[] BOOT = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO};

    /** Logged in as alice, home screen shown with her profile. */
    private ActivityController<MainActivity> homeController() throws Exception {
        // Granted before the screen is built, so no permission request or denial dialog interferes
        // with the tests that use this controller.
        shadowOf(app()).grantPermissions(BOOT);
        Flow.login("alice", "alice-pw1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // contentEquals compares against the CharSequence from getText directly; the wait passes
        // once the profile fetch has filled in the name.
        Flow.until("the profile", () -> "alice".contentEquals(((TextView) main.findViewById(R.id.main_profile_name)).getText()));
        return controller;
    }

    /**
     * Reads the explicit target class of an intent; an implicit intent has no component and would
     * throw a NullPointerException here.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    /** The profile, status, ACD and forwarding entries, secure-call defaults; the counters' badge at once. */
    @Test
    public void homeScreenShowsTheProfile() throws Exception {
        ActivityController<MainActivity> controller = homeController();
        MainActivity main = controller.get();
        assertEquals("In the office", ((TextView) main.findViewById(R.id.status_message_text)).getText().toString());
        assertEquals(View.VISIBLE, visibility(main, R.id.label_acdGroupFragment));
        assertEquals(View.VISIBLE, visibility(main, R.id.label_acdGroupHistoryFragment));
        assertEquals(View.VISIBLE, visibility(main, R.id.callForwadingFragment));
        assertEquals(View.GONE, visibility(main, R.id.active_callForwadingFragment));
        // Secure calls over 4G are expected to be on by default after login.
        assertTrue(Settings.isPreferredSecureCallsOn4G(app()));
        // Simulates the window gaining focus; the test then waits for the calls badge to show the
        // one unread missed call.
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Flow.until("the calls badge: alice's one unread missed call", () -> main.findViewById(R.id.calls_notification).getVisibility() == View.VISIBLE);
    }

    /** Each entry of the home screen opens its screen. */
    @Test
    public void homeScreenEntriesOpenTheirScreens() throws Exception {
        MainActivity main = homeController().get();
        main.findViewById(R.id.callForwadingFragment).performClick();
        assertEquals(ForwardingRulesActivity.class.getName(), screen(Flow.nextScreen(main)));
        main.findViewById(R.id.main_profile_pic).performClick();
        Intent profile = Flow.nextScreen(main);
        assertEquals(ProfileActivity.class.getName(), screen(profile));
        // The profile intent carries the directory contact URI of the logged-in user.
        assertEquals("v2/mobile/directory/all/contacts/IUser-1001", profile.getStringExtra(ProfileActivity.CONTACT_URI));
        // The dial entry has no id used here, so it is found and clicked by its title text.
        Flow.clickText(main, main.getString(R.string.title_fragment_dial));
        assertEquals(DialActivity.class.getName(), screen(Flow.nextScreen(main)));
        // cards and targets are parallel arrays: clicking the root view of the fragment at index i
        // must open targets[i], so both must keep the same length and order.
        int[] cards = {R.id.callerIdFragment, R.id.availabilityFragment, R.id.acdGroupFragment};
        Class<?>[] targets = {CallerIdManagementActivity.class, PresenceStateActivity.class, AcdAgentActivity.class};
        for (int i = 0; i < cards.length; i++) {
            main.getSupportFragmentManager().findFragmentById(cards[i]).getView().performClick();
            assertEquals(targets[i].getName(), screen(Flow.nextScreen(main)));
        }
        // Opening the caller id screen is expected to fetch the caller ids of extension 1001.
        Flow.until("the caller ids fetched", () -> PlatformTestRunner.server().requests.contains("GET /restletrouter/v2/mobile/config/CallerId/1001"));
    }

    /** The platform tells bob's login to update (the login's job keeps it); the prompt at start opens the store; answered, it waits a week. */
    @Test
    public void updatePromptAtStart() throws Exception {
        shadowOf(app()).grantPermissions(BOOT);
        Flow.login("bob", "bob-pw22");
        // The second call passes the pin code that the two-step test also uses, completing the
        // two-step login started by the first.
        Flow.login("bob", "246810");
        // Forces a profile fetch and waits for it, so the update notice is known before the home
        // screen is built.
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);

        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.app_update_notification_text), shadowOf(dialog).getMessage().toString());
        // The positive button opens the store page; the intent is an implicit ACTION_VIEW, so it
        // is read from the application's started activities.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.settle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));

        // A second home screen within the week must not prompt again: assertSame holds only if no
        // newer alert dialog was created.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame("no second prompt within a week", dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Tabs open their screens (not the own one), chat goes through its onboarding, badges, highlight. */
    @Test
    public void bottomBarNavigation() throws Exception {
        ActivityController<MainActivity> controller = homeController();
        MainActivity main = controller.get();
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Flow.until("the calls badge", () -> main.findViewById(R.id.calls_notification).getVisibility() == View.VISIBLE);
        // The active tab's label takes the theme's toolbar icon tint as its highlight color.
        assertEquals(Ui.getThemeAttrColor(main, R.attr.themeToolbarIconTint),
                ((TextView) main.findViewById(R.id.label_home)).getCurrentTextColor());

        main.findViewById(R.id.layout_home).performClick();
        // Clicking the tab of the screen already shown starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        int[] tabs = {R.id.layout_contact, R.id.layout_calls, R.id.layout_more};
        Class<?>[] targets = {ContactsActivity.class, HistoryActivity.class, SettingsActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(targets[i].getName(), screen(Flow.nextScreen(main)));
        }
        // The chat tab first routes through onboarding, showing only page 4.
        main.findViewById(R.id.layout_chat).performClick();
        Intent chat = Flow.nextScreen(main);
        assertEquals(OnBoardingActivity.class.getName(), screen(chat));
        assertArrayEquals(new int[]{4}, chat.getIntArrayExtra(OnBoardingActivity.ONBOARDING_PAGES));

        // With the profile reset, chat is not ready, so the same tab shows an error popup instead
        // of a screen.
        UserProfile.reset();
        main.findViewById(R.id.layout_chat).performClick();
        Flow.until("the popup", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.istra_or_mtrx_chat_error_notready),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Boot permissions asked at resume; a denial gets the dialog that opens the app settings. */
    @Test
    public void bootPermissionsAskedAndDenialExplained() throws Exception {
        // Unlike homeController, no permissions are granted here, so building the screen triggers
        // the request.
        Flow.login("alice", "alice-pw1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Permission.PERMISSIONS_REQUEST, request.requestCode);
        assertArrayEquals(BOOT, request.requestedPermissions);

        // The second permission, CALL_PHONE, is denied while the others are granted; one denial is
        // enough to show the critical-permission dialog.
        main.onRequestPermissionsResult(Permission.PERMISSIONS_REQUEST, BOOT, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.permission_critical_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        Flow.settle();
        // The settings intent is action-only with no component, so screen() cannot be used on it.
        Intent settings = Flow.nextScreenOrAction(main);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());

        // Once all start-up permissions are granted, a fresh home screen requests none.
        shadowOf(app()).grantPermissions(BOOT);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    /** Every screen takes the chosen theme; the default is the app theme; the black home's cards keep their text readable. */
    @Test
    public void screensTakeTheChosenTheme() throws Exception {
        LoginActivity plain = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The default theme's tint is checked against an exact ARGB value; the black theme below
        // must give a different one.
        assertEquals(0xFF1565C0, Ui.getThemeAttrColor(plain, R.attr.themeToolbarIconTint));
        // Activities built after setTheme take the new theme, so the home screen built next is
        // black as well.
        Settings.setTheme(app(), R.style.ThemeBlack);
        LoginActivity black = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(0xFFFFB300, Ui.getThemeAttrColor(black, R.attr.themeToolbarIconTint));
        TextView card = homeController().get().findViewById(R.id.callForwadingFragment);
        int fill = ((GradientDrawable) card.getBackground()).getColor().getDefaultColor();
        // The card's text must be clearly lighter than its fill: for example white text (luminance
        // 1.0) on a fill of luminance 0.2 gives 0.8, which passes.
        assertTrue("light text on a dark card", Color.luminance(card.getCurrentTextColor()) - Color.luminance(fill) > 0.5f);
    }
}
