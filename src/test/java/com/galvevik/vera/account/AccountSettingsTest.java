package com.galvevik.vera.account;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvevik.vera.Flow;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.SettingsAccountActivity;
import com.galvevik.vera.core.Authentication;
import com.galvevik.vera.models.PasswordPolicy;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.platform.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.galvevik.vera.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Change password, display-name order, IVR language. */
@RunWith(PlatformTestRunner.class)
public class AccountSettingsTest {

    /** Logged in as alice with her profile read (as the home screen does), on the account settings. */
    private SettingsAccountActivity account() throws Exception {
        Flow.loginGranted("alice", "alice-pw1");
        // The fetch finishes in the background, so the next line polls until the current profile
        // is set.
        UserProfile.fetch(app(), true);
        Flow.until("the profile", () -> UserProfile.getCurrent() != null);
        SettingsAccountActivity a = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
        // The wait comes after setup(), and the policy checks in changePassword need the policy
        // loaded.
        Flow.until("the password policy", () -> PasswordPolicy.getCurrent() != null);
        return a;
    }

    private static void save(SettingsAccountActivity a, String pwd, String confirm) {
        ((EditText) a.findViewById(R.id.new_password)).setText(pwd);
        ((EditText) a.findViewById(R.id.confirm_new_password)).setText(confirm);
        // The click is what makes the screen check the two fields and submit them.
        a.findViewById(R.id.save_change_password).performClick();
    }

    private static String error(SettingsAccountActivity a) {
        return ((TextView) a.findViewById(R.id.change_password_error)).getText().toString();
    }

    /** The policy is checked on the device, the platform's answer is told; the new password logs in. */
    @Test
    public void changePassword() throws Exception {
        SettingsAccountActivity a = account();
        ((View) a.findViewById(R.id.expand_change_password).getParent()).performClick();
        // Clicking the header's parent row expands the change-password section.
        assertEquals(View.VISIBLE, a.findViewById(R.id.change_password_expanded).getVisibility());

        // "ABC" and "ABD" break every rule at once: three characters against a minimum of 8, no
        // lowercase letter and no digit, and the two fields differ. All four messages are expected
        // in one error text.
        save(a, "ABC", "ABD");
        assertEquals(View.VISIBLE, a.findViewById(R.id.change_password_error).getVisibility());
        String text = error(a);
        assertTrue(text, text.contains(String.format(a.getString(R.string.settings_account_pwd_error_tooshort), 8)));
        assertTrue(text, text.contains(a.getString(R.string.settings_account_pwd_error_lowercase)));
        assertTrue(text, text.contains(a.getString(R.string.settings_account_pwd_error_digit)));
        assertTrue(text, text.contains(a.getString(R.string.settings_account_pwd_error_not_equal)));
        // A password refused on the device sends nothing to the platform.
        assertFalse(Flow.sent("PUT /restletrouter/v2/mobile/config/Password"));

        // a password the device accepts but the platform refuses (the current one)
        PlatformTestRunner.server().requests.clear();
        // The current password passes the device checks but the platform refuses it. The request
        // log was cleared just before, so it holds only this attempt.
        save(a, "alice-pw1", "alice-pw1");
        // The fields are emptied right after the click, before the platform answers.
        assertEquals("fields cleared", "", ((EditText) a.findViewById(R.id.new_password)).getText().toString());
        Flow.popup(a.getString(R.string.settings_account_pwd_update_refused));
        // After a refusal, the save button shows again for another try.
        assertEquals(View.VISIBLE, a.findViewById(R.id.save_change_password).getVisibility());

        // "garden42x" has nine characters, lowercase letters and digits, so it passes on the
        // device and the loader shows while the request runs.
        save(a, "garden42x", "garden42x");
        assertEquals(View.VISIBLE, a.findViewById(R.id.change_password_loader).getVisibility());
        Flow.popup(a.getString(R.string.settings_account_pwd_update_success));
        assertEquals(View.GONE, a.findViewById(R.id.change_password_loader).getVisibility());

        app().getAuthentication().logout();
        // The test waits for the logged-off state first, so the next login starts from that state.
        // The LOGGED_IN it returns therefore comes from the new password.
        Flow.until("logged off", () -> Flow.state().getState() == Authentication.State.STATE_LOGGED_OFF);
        assertEquals(Authentication.State.STATE_LOGGED_IN, Flow.loginGranted("alice", "garden42x").getState());
    }

    /** The name order shows the profile's and the change reaches the platform. */
    @Test
    public void displayNameOrder() throws Exception {
        SettingsAccountActivity a = account();
        RadioGroup group = a.findViewById(R.id.radio_group_display_name);
        // Alice's profile starts with the first name shown first.
        assertEquals(R.id.radio_button_firstname_lastname, group.getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.display_name_label).getVisibility());
        assertEquals(a.getString(R.string.settings_account_display_name_firstname_lastname),
                ((TextView) a.findViewById(R.id.display_name_current_label)).getText().toString());

        ((View) a.findViewById(R.id.expand_display_name).getParent()).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.display_name_expanded).getVisibility());
        ((RadioButton) a.findViewById(R.id.radio_button_lastname_firstname)).performClick();
        // The label follows the radio choice at once, before the platform answers.
        assertEquals(a.getString(R.string.settings_account_display_name_lastname_firstname),
                ((TextView) a.findViewById(R.id.display_name_current_label)).getText().toString());
        // The save reaches the platform in the background, so the test polls the stored profile
        // until it holds false.
        Flow.until("the platform keeps it", () -> Flow.platform("/restletrouter/v2/mobile/config/Myself").contains("\"displayFirstNameFirst\":false"));
    }

    /** One choice per IVR language, the profile's checked; a choice reaches the platform. */
    @Test
    public void ivrLanguage() throws Exception {
        SettingsAccountActivity a = account();
        RadioGroup group = a.findViewById(R.id.radio_group_ivr_language);
        // The choices are built from the IVRLanguage response, so the test waits until there are
        // three radio buttons.
        Flow.until("the languages", () -> group.getChildCount() == 3);
        assertTrue(Flow.sent("GET /restletrouter/v2/mobile/service/IVRLanguage"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivr_language_label).getVisibility());
        // Each label is the language's name followed by its own name in brackets.
        assertEquals("English (English)", ((TextView) a.findViewById(R.id.ivr_language_current_label)).getText().toString());
        RadioButton english = (RadioButton) group.getChildAt(0);
        RadioButton french = (RadioButton) group.getChildAt(1);
        // The profile's language, English, is the first choice and is checked.
        assertTrue(english.isChecked());
        assertEquals("French (Français)", french.getText().toString());

        french.performClick();
        // The buttons share one group, so choosing French unchecks English.
        assertFalse(english.isChecked());
        assertEquals("French (Français)", ((TextView) a.findViewById(R.id.ivr_language_current_label)).getText().toString());
        // The platform stores the choice as the language code "fr".
        Flow.until("the platform keeps it", () -> Flow.platform("/restletrouter/v2/mobile/config/Myself").contains("\"specificLanguage\":\"fr\""));
    }
}
