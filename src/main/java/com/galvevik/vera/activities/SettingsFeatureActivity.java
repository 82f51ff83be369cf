package com.galvevik.vera.activities;

import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.core.Permission;
import com.galvevik.vera.models.Settings;

/**
 * Feature settings: caller information over incoming mobile calls (pre-call service), floating
 * call button, call back over the mobile network, usage statistics. The two features drawn over
 * other apps ask for that permission when turned on.
 */
public class SettingsFeatureActivity extends SettingsPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage(R.layout.activity_settings_feature, R.string.settings_feature_title);

        setupSwitch(R.id.switch_precall_service, Settings.isPreCallService(this), (b, on) -> {
            Settings.setPreCallService(this, on);
            askOverlay(on);
        });
        setupSwitch(R.id.switch_overlay_call_button, Settings.isOverlayCallButton(this), (b, on) -> {
            Settings.setOverlayCallButton(this, on);
            askOverlay(on);
        });
        setupSwitch(R.id.switch_gsm_callback, Settings.isGSMCallBackActivated(this),
                (b, on) -> Settings.setGSMCallBackActivated(this, on));
        setupSwitch(R.id.switch_analytics, Settings.isAnalyticsAllowed(this),
                (b, on) -> Settings.setAnalyticsAllowed(this, on));
    }

    private void askOverlay(boolean on) {
        if (on && !Permission.isOverlayPermissionGranted(this)) {
            Permission.requestOverlayPermissions(this);
        }
    }
}
