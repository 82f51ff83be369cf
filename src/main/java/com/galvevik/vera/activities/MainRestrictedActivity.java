/*
 * Shows a restricted settings screen with up to two switches, one for the call-recording opt-out
 * and one for restricting personal calls, both driven by the current UserProfile. onCreate and
 * onResume request the profile through UserProfile.fetch. The sticky EventBus subscriber
 * onMessageEvent then chooses which switch rows, or the no-options text, to show and sets each
 * switch from the profile. Toggling a switch recolors its label and background through the
 * matching set...Color helper and sends the inverted checked state to UserProfile.getCurrent().
 */
package com.galvevik.vera.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.galvevik.vera.R;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainRestrictedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_restricted);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        // Nothing here reads a return value; the switches are filled only when a UserProfile event
        // reaches onMessageEvent.
        UserProfile.fetch(this, true);

        ((CheckBox) findViewById(R.id.switch_settingOptOutCallRecorded)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setSwitchOptCallRecordedColor(isChecked);
                // A checked box means recording is possible, so the opt-out value sent is the
                // negation: checking sends false and unchecking sends true.
                UserProfile.getCurrent().switchOptCallRecorded(getApplicationContext(), !isChecked);
            }
        });

        ((CheckBox) findViewById(R.id.switch_settingRestrictPersonalCalls)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setSwitchRestrictPersonalCallsColor(isChecked);
                // Checked means business calls are on, meaning personal calls are not restricted,
                // so the restrict flag sent is !isChecked.
                UserProfile.getCurrent().switchRestrictPersonalCalls(getApplicationContext(), !isChecked);
            }
        });
        // Both rows and the no-options text start hidden, so nothing is shown until a profile with
        // both extension and user arrives in onMessageEvent.
        findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.GONE);
        findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.GONE);

        findViewById(R.id.text_noOptions).setVisibility(View.GONE);
    }

    @Override
    public void onResume(){
        super.onResume();
        Logger.d("On resume - get data!");
        // Fetching again on each resume refreshes the switches whenever the screen returns to the
        // foreground.
        UserProfile.fetch(this,true);
    }

    public void onLogoutClicked(View v) {
        // Logs the analytics event first, then hands logout to the authentication object held by
        // the App instance.
        FirebaseHandler.logAnalytics(this, "logout");
        ((App)this.getApplicationContext()).getAuthentication().logout();
    }

    /**
     * sticky = true makes EventBus deliver the last posted UserProfile as soon as this activity
     * registers, so the screen fills even if the profile was posted earlier. ThreadMode.MAIN
     * allows the view updates below.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {

        // A profile lacking extension or user is ignored and leaves the screen as it is; both are
        // dereferenced below.
        if (userProfile.extension == null || userProfile.user == null) {
            return;
        }

        Logger.d("RCV userProfile optInOutCallRecorded allowed " + userProfile.extension.optInOutCallRecorded + " optOutCallRecorded " + userProfile.extension.optOutCallRecorded + "ProOnOffAllowed "+userProfile.loadProOnOffElligibility+" restrictPersonalCallsToMobileTerminal"+userProfile.user.restrictPersonalCallsToMobileTerminal);

        // Example: optInOutCallRecorded false and loadProOnOffElligibility false shows only the
        // no-options text. If either is true, that row is shown and the other row is hidden by its
        // else branch.
        if (!userProfile.extension.optInOutCallRecorded && !userProfile.loadProOnOffElligibility) {
            // no option available for this user
            findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.GONE);
            findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.GONE);
            findViewById(R.id.text_noOptions).setVisibility(View.VISIBLE);
            return;
        }

        findViewById(R.id.text_noOptions).setVisibility(View.GONE);
        if(userProfile.extension.optInOutCallRecorded){
            // The profile stores an opt-out flag and the checkbox shows its opposite:
            // optOutCallRecorded true gives an unchecked box and a red label.
            boolean isRecordPossible =  !userProfile.extension.optOutCallRecorded;
            Logger.d("Recording active "+isRecordPossible);

            // setChecked below runs the listener from onCreate when it changes the state, and that
            // listener also passes the value just read to switchOptCallRecorded.
            setSwitchOptCallRecordedColor(isRecordPossible);
            ((CheckBox) findViewById(R.id.switch_settingOptOutCallRecorded)).setChecked(isRecordPossible);
            findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.VISIBLE);
        } else{
            findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.GONE);
        }


        if(userProfile.loadProOnOffElligibility){
            // restrictPersonalCallsToMobileTerminal true gives an unchecked box with the
            // business-calls-disabled text in red. As above, a state change from setChecked also
            // runs the onCreate listener.
            boolean isBusinessCall =  !userProfile.user.restrictPersonalCallsToMobileTerminal;
            Logger.d("Business call activated ? "+isBusinessCall);

            setSwitchRestrictPersonalCallsColor(isBusinessCall );
            ((CheckBox) findViewById(R.id.switch_settingRestrictPersonalCalls)).setChecked(isBusinessCall );
            findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.VISIBLE);
        } else{
            findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the label to the enabled text in green or the disabled text in red, and tints the
     * checkbox background the same color. Both the user's toggles and profile updates call it, so
     * the two paths look the same.
     */
    private void setSwitchOptCallRecordedColor(boolean isRecordPossible){
        ((TextView) findViewById(R.id.text_switchOptCallRecorded)).
                setText(isRecordPossible?R.string.main_restricted_text_businesscalls_record_enabled:R.string.main_restricted_text_businesscalls_record_disabled);
        ((TextView) findViewById(R.id.text_switchOptCallRecorded)).
                setTextColor(getResources().getColor(isRecordPossible ? R.color.green : R.color.red));

        // The existing background drawable is tinted and set back, so the checkbox keeps its shape
        // and takes the new color.
        Drawable d = findViewById(R.id.switch_settingOptOutCallRecorded).getBackground();
        d.setTint(getResources().getColor(isRecordPossible ? R.color.green : R.color.red));
        findViewById(R.id.switch_settingOptOutCallRecorded).setBackground(d);
    }

    /**
     * Same pattern for the personal-calls row: true means business calls are enabled and shows
     * green.
     */
    private void setSwitchRestrictPersonalCallsColor(boolean isBusinessCall){
        ((TextView) findViewById(R.id.text_switchRestrictPersonalCalls)).
                setText(isBusinessCall ?R.string.main_restricted_text_businesscalls_enabled:R.string.main_restricted_text_businesscalls_disabled);
        ((TextView) findViewById(R.id.text_switchRestrictPersonalCalls)).
                setTextColor(getResources().getColor(isBusinessCall  ? R.color.green : R.color.red));

        Drawable d = findViewById(R.id.switch_settingRestrictPersonalCalls).getBackground();
        d.setTint(getResources().getColor(isBusinessCall  ? R.color.green : R.color.red));
        findViewById(R.id.switch_settingRestrictPersonalCalls).setBackground(d);
    }
}
