/*
 * Shows the account settings screen, which has three collapsible sections: password change,
 * display-name order and IVR language. onCreate wires the listeners, hides the display-name
 * section until it is set up, and starts the password-policy and IVR-language fetches. The results
 * come back as event-bus messages on the main thread: the language array builds the IVR radio
 * buttons, and the password-update status ends a save. A save is checked locally against the
 * current policy and against the confirmation field before updatePassword is called, and a loader
 * replaces the fields until the status event arrives.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.LanguagesIVR;
import com.galvevik.vera.models.PasswordPolicy;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsAccountActivity extends BaseActivity {
  /**
   * Maps the id given to each IVR radio button, which is its position in the fetched array (0, 1,
   * 2...), to that language's code, so the checked-change listener can turn checkedId back into a
   * code.
   */
  HashMap<Integer, String> languageMap = new HashMap<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings_account);
    Ui.setupToolBar(this, R.id.toolbar_subpage);
    Ui.setToolbarTitle(this, R.string.settings_account_activity_title);

    // Giving focus to the new-password field wipes both password fields and any shown error, so
    // each attempt starts from empty input.
    findViewById(R.id.new_password).setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View newPasswordView, boolean hasFocus) {
        if (hasFocus) {
          clearPasswordFields();
        }
      }
    });
    ((EditText) findViewById(R.id.confirm_new_password)).setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          // The Send action on the confirmation field does the same as the save button; returning
          // false leaves the action unconsumed for default handling.
          @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
              onSavePasswordClicked(v);
            }
            return false;
          }
        });

    // The explanation resource is a format string whose placeholder is filled with the application
    // name.
    String explanationIvrLanguage = String.format(
        getString(R.string.settings_account_ivr_language_explanation),
        getString(R.string.application_name));
    ((TextView) findViewById(R.id.ivr_language_explanation)).setText(explanationIvrLanguage);

    // Hidden first; initRadioGroupDisplayName shows the section again only when a current user
    // exists.
    showDisplayName(false);
    initRadioGroupDisplayName();

    // Both fetches finish later; the language list arrives through
    // onMessageEvent(LanguagesIVR.Language[]).
    PasswordPolicy.fetch(this, false);
    LanguagesIVR.fetch(this, true);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(UserProfile.PasswordUpdateStatus event) {
    if (event == null) {
      return;
    }

    // Both outcomes use an INFO popup; on failure the message text is picked from the exception
    // carried by the event.
    if (event.success) {
      ErrorManager.showPopup(this, R.string.settings_account_pwd_update_success, "", ErrorManager.ErrorLevel.INFO);
    } else {
      ErrorManager.showPopup(this,
          Strings.getResourcesOnUpdatePasswordError(event.istraException),
          "", ErrorManager.ErrorLevel.INFO);
    }

    // Brings back the fields and save button that onSavePasswordClicked hid with
    // showSavePasswordLoader(true).
    showSavePasswordLoader(false);
  }

  /**
   * Builds one radio button per language, in array order. An empty list or no current user or
   * user record hides the whole IVR section.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(LanguagesIVR.Language[] languages) {
    UserProfile currentUser = UserProfile.getCurrent();
    if (languages.length == 0 || currentUser == null || currentUser.user == null) {
      showIvr(false);
      return;
    }

    // Ids count up from 0 in array order: for [fr, en], button 0 maps to fr and button 1 to en,
    // and a button starts checked when its code equals the user's specificLanguage.
    int buttonId = 0;
    for (LanguagesIVR.Language language: languages) {
      languageMap.put(buttonId, language.code);
      addIvrLanguageRadioButton(buttonId, language.label, language.labelCurrent, language.code.equals(
          currentUser.user.specificLanguage));
      ++buttonId;
    }
    // The listener is attached only after every button has been added and checked, so the initial
    // setChecked calls do not reach updateIVRLanguage.
    initRadioGroupIvrLanguage();
  }

  private void initRadioGroupDisplayName() {
    final UserProfile currentUser = UserProfile.getCurrent();
    if (currentUser == null) {
      showDisplayName(false);
      return;
    }
    RadioGroup radioGroup = findViewById(R.id.radio_group_display_name);
    // Each change saves the chosen order through updateDisplayFisrtNameFirst and rewrites the
    // summary label to match.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        currentUser.updateDisplayFisrtNameFirst(checkedId == R.id.radio_button_firstname_lastname);
        TextView currentDisplayNameLabel = findViewById(R.id.display_name_current_label);
        currentDisplayNameLabel.setText(checkedId == R.id.radio_button_firstname_lastname
            ? R.string.settings_account_display_name_firstname_lastname
            : R.string.settings_account_display_name_lastname_firstname);
      }
    });

    if (currentUser.user != null) {
      radioGroup.check(currentUser.user.displayFirstNameFirst
          ? R.id.radio_button_firstname_lastname
          : R.id.radio_button_lastname_firstname);

      // The label is also set directly here because the listener fires only when the checked id
      // changes.
      TextView currentDisplayNameLabel = findViewById(R.id.display_name_current_label);
      currentDisplayNameLabel.setText(currentUser.user.displayFirstNameFirst
          ? R.string.settings_account_display_name_firstname_lastname
          : R.string.settings_account_display_name_lastname_firstname);
    }
    showDisplayName(true);
  }

  /**
   * Gathers every validation problem into one newline-separated message; the update request is
   * sent only when there are none.
   */
  public void onSavePasswordClicked(View v) {
    final UserProfile currentUser = UserProfile.getCurrent();
    if (currentUser == null) {
      ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
      return;
    }

    EditText newPasswordField = findViewById(R.id.new_password);
    EditText confirmNewPasswordField = findViewById(R.id.confirm_new_password);
    String newPassword = newPasswordField.getText().toString();
    String confirmNewPassword = confirmNewPasswordField.getText().toString();

    StringBuilder passwordErrors = new StringBuilder();
    // checkPolicy returns string resource ids; the too-short one is a format string filled with
    // the policy minimum, so a minimum of 8 puts 8 into the message.
    List<Integer> passwordPolicyErrors = PasswordPolicy.getCurrent().checkPolicy(newPassword);
    if (passwordPolicyErrors.size() > 0) {
      for (Integer errorMessage: passwordPolicyErrors) {
        if (errorMessage == R.string.settings_account_pwd_error_tooshort) {
          passwordErrors.append(
              String.format(
                  getString(R.string.settings_account_pwd_error_tooshort),
                  PasswordPolicy.getCurrent().getMinLength()));
          passwordErrors.append("\n");
        } else {
          passwordErrors.append(getResources().getString(errorMessage));
          passwordErrors.append("\n");
        }
      }
    }

    // The mismatch check runs even after policy errors, so both kinds of message can show
    // together.
    if (!newPassword.equals(confirmNewPassword)) {
      passwordErrors.append(getResources().getString(R.string.settings_account_pwd_error_not_equal));
      passwordErrors.append("\n");
    }

    if (passwordErrors.length() > 0) {
      ((TextView) findViewById(R.id.change_password_error)).setText(passwordErrors.toString());
      findViewById(R.id.change_password_error).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.new_password).clearFocus();
      findViewById(R.id.confirm_new_password).clearFocus();
      Ui.hideSoftKeyboard(findViewById(R.id.new_password));
      // The fields are emptied only after their text was copied into newPassword and
      // confirmNewPassword.
      clearPasswordFields();
      showSavePasswordLoader(true);
      currentUser.updatePassword(newPassword);
    }
  }

  private void showSavePasswordLoader(boolean show) {
    // INVISIBLE keeps the fields' space in the layout while the loader shows, so the section does
    // not collapse; the error view goes GONE in both states.
    findViewById(R.id.change_password_error).setVisibility(show ? View.INVISIBLE : View.GONE);
    findViewById(R.id.new_password).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    findViewById(R.id.confirm_new_password).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    findViewById(R.id.save_change_password).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    findViewById(R.id.change_password_loader).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void clearPasswordFields() {
    ((TextView) findViewById(R.id.change_password_error)).setText("");
    ((EditText) findViewById(R.id.new_password)).setText("");
    ((EditText) findViewById(R.id.confirm_new_password)).setText("");
    findViewById(R.id.change_password_error).setVisibility(View.GONE);
  }

  /**
   * The expanded part is always set to GONE, so every call collapses the section, even when show
   * is true.
   */
  private void showDisplayName(boolean show) {
    findViewById(R.id.display_name_label).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.expand_display_name).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.display_name_current_label).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.line_separator_display_name).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.display_name_expanded).setVisibility(View.GONE);
  }

  /**
   * Touches only the header, arrow, separator and explanation, not the expanded radio group or the
   * current-language label.
   */
  private void showIvr(boolean show) {
    findViewById(R.id.ivr_language_label).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.expand_ivr_language).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.line_separator_ivr_language).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.ivr_language_explanation).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  public void expandChangePassword(View view) {
    toggleLayout(R.id.change_password_expanded, R.id.expand_change_password);
  }

  public void expandDisplayName(View view) {
    toggleLayout(R.id.display_name_expanded, R.id.expand_display_name);
  }

  public void expandIvrLanguage(View view) {
    toggleLayout(R.id.ivr_language_expanded, R.id.expand_ivr_language);
  }

  /**
   * The keyboard is hidden first, then the arrow turns 180 degrees on each toggle (0 to 180 to
   * 360), so it flips with every expand and collapse; the section's visibility switches between
   * VISIBLE and GONE.
   */
  private void toggleLayout(int layout, int layoutArrow) {
    Ui.hideSoftKeyboard(this.findViewById(layout));

    boolean isExpanded = findViewById(layout).getVisibility() == View.VISIBLE;
    float rotation = findViewById(layoutArrow).getRotation();
    findViewById(layoutArrow).setRotation(rotation + 180);

    findViewById(layout).setVisibility(
        isExpanded ? View.GONE : View.VISIBLE);
    // Asks the section's parent to give the toggled section focus.
    findViewById(layout).getParent().requestChildFocus(findViewById(layout), findViewById(layout));
  }

  private void initRadioGroupIvrLanguage() {
    RadioGroup radioGroup = findViewById(R.id.radio_group_ivr_language);
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        UserProfile currentUser = UserProfile.getCurrent();
        if (currentUser == null) {
          ErrorManager.showPopup(group.getContext(), R.string.error_dialog_500, "",
              ErrorManager.ErrorLevel.WARNING);
          return;
        }

        // languageMap turns the button id back into the language code that is sent.
        currentUser.updateIVRLanguage(languageMap.get(checkedId));
        // The summary label copies the checked button's text, which is the "current (label)"
        // string built in addIvrLanguageRadioButton.
        RadioButton selectedButton = group.findViewById(checkedId);
        int selectedButtonIndex = group.indexOfChild(selectedButton);
        RadioButton radioButtonChecked = (RadioButton) group.getChildAt(selectedButtonIndex);
        String currentLanguage = (String) radioButtonChecked.getText();
        TextView currentLanguageLabel = findViewById(R.id.ivr_language_current_label);
        currentLanguageLabel.setText(currentLanguage);
      }
    });

    // The loader is hidden and the section shown only once the buttons exist.
    findViewById(R.id.ivr_language_loader).setVisibility(View.GONE);
    showIvr(true);
  }

  private void addIvrLanguageRadioButton(int buttonId, String label, String labelCurrent, boolean isSet) {
    RadioGroup radioGroup = findViewById(R.id.radio_group_ivr_language);
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    // With radioGroup as the root, the template is attached to the group and the group itself is
    // returned; the lookup below finds the new button only because each earlier button's id was
    // already replaced by setId.
    View radioButtonLayout =
        layoutInflater.inflate(R.layout.radio_button_template, radioGroup);
    RadioButton radioButton = radioButtonLayout.findViewById(R.id.radio_button);

    // A missing current-language label falls back to the plain label, so label "French" with no
    // labelCurrent gives "French (French)".
    if (labelCurrent == null) {
      labelCurrent = label;
    }

    String buttonLabel = labelCurrent + " (" + label + ")";
    radioButton.setId(buttonId);
    radioButton.setText(buttonLabel);
    radioButton.setVisibility(View.VISIBLE);
    radioButton.setChecked(isSet);
    // The button that starts checked also sets the summary label, because no checked-change
    // listener is attached yet.
    if (isSet) {
      TextView currentLanguageLabel = findViewById(R.id.ivr_language_current_label);
      currentLanguageLabel.setText(buttonLabel);
    }
  }
}
