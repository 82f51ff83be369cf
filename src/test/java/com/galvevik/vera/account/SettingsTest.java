/*
 * Robolectric tests of the settings screens: which menu entries show for a given profile and which
 * screen each one opens, and that the chosen theme applies to every subpage. They also cover the
 * voicemail restrictions, conference dial-in, the help and feedback intents with and without an
 * app to handle them, the in-app web version, and report-on-demand from push to button. Most tests
 * start with settings(), which logs in and waits for the profile-driven entries to appear.
 * Navigation is checked on the intent each click starts, read through Flow.nextScreen and
 * Flow.screen.
 */
package com.galvevik.vera.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.AboutActivity;
import com.galvevik.vera.activities.IstraWebViewActivity;
import com.galvevik.vera.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.activities.OnBoardingActivity;
import com.galvevik.vera.activities.SettingsAccountActivity;
import com.galvevik.vera.activities.SettingsActivity;
import com.galvevik.vera.activities.SettingsFeatureActivity;
import com.galvevik.vera.activities.SettingsSoftphoneActivity;
import com.galvevik.vera.activities.SettingsVoicemailActivity;
import com.galvevik.vera.activities.ThemesActivity;
import com.galvevik.vera.activities.ZoomActivity;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.galvevik.vera.Flow.app;
import static com.galvevik.vera.Flow.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings menu, voicemail settings, help, feedback, web version, report on demand, Zoom dial-in. */
@RunWith(PlatformTestRunner.class)
public class SettingsTest {

    /**
     * Logs in, builds the settings screen, and uses the softphone entry turning visible as the
     * sign that the profile has been applied to the menu.
     */
    private SettingsActivity settings() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Flow.until("the profile's entries", () -> s.findViewById(R.id.settings_softphone).getVisibility() == View.VISIBLE);
        return s;
    }

    /** Entries follow the profile and capabilities; each opens its screen. */
    @Test
    public void settingsMenuOpensItsScreens() throws Exception {
        SettingsActivity s = settings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.settings_voicemail).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.settings_messages).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.settings_account).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.settings_conferences).getVisibility());
        // The report button stays hidden while no report is armed.
        assertEquals(View.GONE, s.findViewById(R.id.button_report_on_demand).getVisibility());

        // Parallel arrays: a click on rows[i] must open targets[i], so both must keep the same
        // length and order.
        int[] rows = {R.id.settings_account, R.id.settings_softphone, R.id.settings_messages, R.id.settings_conferences};
        Class<?>[] targets = {SettingsAccountActivity.class, SettingsSoftphoneActivity.class, MtrxGlobalsSettingsActivity.class, ZoomActivity.class};
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertEquals(targets[i].getName(), screen(Flow.nextScreen(s)));
        }
        // These entries are found by their visible text rather than by an id.
        String[] texts = {"Theme", "Features", "About"};
        Class<?>[] others = {ThemesActivity.class, SettingsFeatureActivity.class, AboutActivity.class};
        for (int i = 0; i < texts.length; i++) {
            Flow.clickText(s, texts[i]);
            assertEquals(others[i].getName(), screen(Flow.nextScreen(s)));
        }
        Flow.clickText(s, "Tour of the application");
        Intent tour = Flow.nextScreen(s);
        assertEquals(OnBoardingActivity.class.getName(), screen(tour));
        // The tour opened from settings must carry exactly pages 1 to 4.
        assertArrayEquals(new int[]{1, 2, 3, 4}, tour.getIntArrayExtra("onBoardingPages"));

        // a profile without chat, softphone or Zoom: their entries hidden
        Flow.platform("PUT", "/restletrouter/v2/mobile/config/Myself", "{\"isSoftphoneAllowed\":false,\"isMatrixSupported\":false,\"externalServices\":{\"Zoom\":null}}");
        // A forced fetch picks up the profile just changed on the platform; the wait ends once the
        // conference service is gone from it.
        UserProfile.fetch(app(), true);
        Flow.until("the new profile", () -> UserProfile.getCurrent().externalServices.Zoom == null);
        // A new screen is built so that it starts from the changed profile.
        SettingsActivity z = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The voicemail entry serves as the readiness sign here, since the softphone entry now
        // stays hidden.
        Flow.until("the profile's entries", () -> z.findViewById(R.id.settings_voicemail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, z.findViewById(R.id.settings_softphone).getVisibility());
        assertEquals(View.GONE, z.findViewById(R.id.settings_messages).getVisibility());
        assertEquals(View.GONE, z.findViewById(R.id.settings_conferences).getVisibility());
    }

    /** The theme chosen on the themes screen is kept, and every settings page inflates under it. */
    @Test
    public void settingsPagesTakeTheChosenTheme() {
        // Parallel arrays: clicking buttons[i] must store themes[i].
        int[] buttons = {R.id.radio_button_theme_black, R.id.radio_button_theme_white, R.id.radio_button_theme_default};
        int[] themes = {Settings.THEME_BLACK, Settings.THEME_WHITE, Settings.THEME_APPLICATION};
        Class<?>[] pages = {ThemesActivity.class, SettingsFeatureActivity.class, SettingsSoftphoneActivity.class,
                AboutActivity.class, ZoomActivity.class, MtrxGlobalsSettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh themes screen is built for each choice, and the click alone must persist the
            // theme.
            Robolectric.buildActivity(ThemesActivity.class).setup().get().findViewById(buttons[i]).performClick();
            assertEquals(themes[i], Settings.getTheme(app()));
            for (Class<?> page : pages) {
                Activity a = Robolectric.buildActivity(page.asSubclass(Activity.class)).setup().get();
                // callGetThemeResId returns the theme the activity actually set, so each page must
                // follow the stored choice.
                assertEquals(themes[i], (int) shadowOf(a).callGetThemeResId());
                // Every page must inflate the subpage toolbar under each theme.
                assertNotNull(a.findViewById(R.id.toolbar_subpage));
            }
        }
    }

    /** The voicemail entry opens the voicemail settings: what the platform allows alice's notifications. */
    @Test
    public void voicemailSettingsShowTheRestrictions() throws Exception {
        SettingsActivity s = settings();
        s.findViewById(R.id.settings_voicemail).performClick();
        Intent next = Flow.nextScreen(s);
        assertEquals(SettingsVoicemailActivity.class.getName(), screen(next));
        // The voicemail screen is started with the intent the click produced, so it receives the
        // same extras.
        SettingsVoicemailActivity v = Robolectric.buildActivity(SettingsVoicemailActivity.class, next).setup().get();
        TextView emails = v.findViewById(R.id.voicemail_notification_emails);
        // The text must be exactly the two permitted addresses joined by a newline; contentEquals
        // compares the CharSequence without converting it.
        Flow.until("the addresses", () -> "alice@galvevik.example\nsales@galvevik.example".contentEquals(emails.getText()));
        // SMS notifications are shown as allowed.
        assertEquals(v.getString(R.string.settings_voicemail_sms_allowed), ((TextView) v.findViewById(R.id.voicemail_notification_sms)).getText().toString());
    }

    /** The Zoom screen asks the platform for the number to dial and calls it, from a fresh start. */
    @Test
    public void zoomDialInCallsTheNumberThePlatformGives() throws Exception {
        Flow.freshProcess(); // as in a new process: no call maker nor native-call listener made yet
        Flow.loginGranted("alice", "alice-pw1");
        // A dial-in number and a conference id are typed in before joining.
        ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class).setup().get();
        ((EditText) zoom.findViewById(R.id.zoom_dial_in)).setText("+3225550000");
        ((EditText) zoom.findViewById(R.id.zoom_conference_id)).setText("987654");
        // Joining must end in a tel intent; peek leaves the intent in place so that it can be
        // taken just after.
        zoom.findViewById(R.id.zoom_join).performClick();
        Flow.until("the call", () -> {
            Intent i = shadowOf(app()).peekNextStartedActivity();
            return i != null && i.getData() != null && "tel".equals(i.getData().getScheme());
        });
        Intent call = shadowOf(app()).getNextStartedActivity();
        // The dialled string is the number, two commas (pauses in a tel URI), the conference id
        // and a closing '#': +3225550000 then ,, then 987654 then #.
        assertEquals("+3225550000,,987654#", call.getData().getSchemeSpecificPart());
        // The number also goes through the platform's openNumber service.
        assertTrue(Flow.sent("POST /restletrouter/v2/mobile/service/openNumber"));
    }

    /** Help opens the help page in the browser; no browser: popup. */
    @Test
    public void helpOpensTheHelpPage() throws Exception {
        // With no browser installed, Help shows the error popup and starts nothing.
        SettingsActivity s = settings();
        Flow.clickText(s, "Help");
        Flow.popup(s.getString(R.string.error_dialog_500));
        assertNull(shadowOf(s).getNextStartedActivity());

        // Registering a browser activity for VIEW on http and https lets the same click resolve to
        // a real intent.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        browser.addDataScheme("http");
        ComponentName web = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(web);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(web, browser);
        Flow.clickText(s, "Help");
        // The intent is read from the activity's own shadow because the settings screen starts it.
        Intent help = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.example", help.getDataString());
    }

    /** Feedback mail with the user's data; no mail app: popup. */
    @Test
    public void feedbackMailCarriesTheUsersData() throws Exception {
        SettingsActivity s = settings();
        // With no mail app installed, the no-mailer popup is shown.
        Flow.clickText(s, "Send feedback");
        Flow.popup(s.getString(R.string.error_no_mailler));

        // A mail activity that accepts SENDTO on mailto is registered so that the second click can
        // resolve.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(mailer, mail);
        Flow.clickText(s, "Send feedback");
        Intent email = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The data is a bare mailto:, and the recipient travels in EXTRA_EMAIL.
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{"app@feedback.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject contains the application name.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(s.getString(R.string.application_name)));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the user name and two values from the profile; the body itself is
        // the assertion message, so a failure shows it.
        assertTrue(body, body.contains("alice") && body.contains("1001 / ") && body.contains("+32470000001"));
    }

    /** The full web version opens the platform's web application, logged in, in the app. */
    @Test
    public void fullWebVersionOpensTheWebApplication() throws Exception {
        SettingsActivity s = settings();
        Flow.clickText(s, "Full web version");
        Intent web = Flow.nextScreen(s);
        assertEquals(IstraWebViewActivity.class.getName(), screen(web));
        // Building the web screen from the started intent lets it load the same target.
        IstraWebViewActivity page = Robolectric.buildActivity(IstraWebViewActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.webview);
        // The page loaded is the test server's base URL with /webapp/login appended, JavaScript is
        // on, and an interface named Vera is registered.
        assertEquals(PlatformTestRunner.server().getUrl() + "/webapp/login", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(view).getJavascriptInterface("Vera"));
    }

    /** A REPORT push arms the report button; pressing it disarms it (the crash follows 1 s later). */
    @Test
    public void reportOnDemandFromPushToTheButton() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        // The push alone arms the report and stores its id, with no screen open.
        Flow.push("type", "REPORT", "reportID", "R-77");
        assertTrue(Settings.isReportOnDemand(app()));
        assertEquals("R-77", Settings.getReportOnDemandId(app()));
        // A second REPORT while one is armed must not replace the stored id.
        Flow.push("type", "REPORT", "reportID", "R-78");
        assertEquals("an armed report keeps its id", "R-77", Settings.getReportOnDemandId(app()));

        // The screen is built after arming, so it must show the button from the start.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.button_report_on_demand).getVisibility());
        // Pressing the button hides it and disarms the report, and no activity is started.
        s.findViewById(R.id.button_report_on_demand).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.button_report_on_demand).getVisibility());
        assertFalse(Settings.isReportOnDemand(app()));
        assertNull(shadowOf(s).getNextStartedActivity());
    }
}
