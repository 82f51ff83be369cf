package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.UserRestrictions;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * Voicemail settings (settings menu, when the platform offers them): what the platform's user
 * restrictions allow for voicemail notifications, by SMS or not, and the e-mail addresses that may
 * receive them.
 */
public class SettingsVoicemailActivity extends SettingsPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage(R.layout.activity_settings_voicemail, R.string.settings_voicemail_title);
    }

    @Override
    protected void onStart() {
        // registered on the bus (BaseActivity) before the answer can come
        super.onStart();
        UserRestrictions.fetch(this, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserRestrictions restrictions) {
        ((TextView) findViewById(R.id.voicemail_notification_sms)).setText(UserRestrictions.isVoicemailNotificationsBySMSAllowed()
                ? R.string.settings_voicemail_sms_allowed : R.string.settings_voicemail_sms_not_allowed);
        List<String> emails = UserRestrictions.getVoicoicemailNotificationEmailAllowed();
        ((TextView) findViewById(R.id.voicemail_notification_emails)).setText(emails.isEmpty()
                ? getString(R.string.settings_voicemail_no_email) : TextUtils.join("\n", emails));
    }
}
