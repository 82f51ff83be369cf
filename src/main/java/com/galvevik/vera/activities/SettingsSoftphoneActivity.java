/*
 * Builds the softphone settings page from six switches, each started from its Settings getter and
 * wired to the matching setter. Because setupSwitch checks the switch before it attaches the
 * listener, opening the page writes nothing; only a user toggle calls a setter. No handler reads
 * or changes another switch, so any mix can be chosen.
 */
package com.galvevik.vera.activities;

import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Settings;

/**
 * Softphone settings: where calls go over the data network (Wi-Fi, 4G, home network, roaming) and
 * whether secure calls are preferred on Wi-Fi / 4G.
 */
public class SettingsSoftphoneActivity extends SettingsPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupPage must come before any setupSwitch: it sets the content view, and without it
        // findViewById returns null and setChecked throws.
        setupPage(R.layout.activity_settings_softphone, R.string.settings_softphone_title);

        setupSwitch(R.id.switch_softphone_wifi, Settings.isPreferedSoftphoneOnWifi(this),
                (b, on) -> Settings.setPreferedSoftphoneOnWifi(this, on));
        setupSwitch(R.id.switch_softphone_4g, Settings.isPreferedSoftphoneOn4G(this),
                (b, on) -> Settings.setPreferedSoftphoneOn4G(this, on));
        setupSwitch(R.id.switch_softphone_home_network, Settings.isSoftphoneOverHomeNetwork(this),
                (b, on) -> Settings.setSoftphoneOverHomeNetwork(this, on));
        setupSwitch(R.id.switch_softphone_roaming, Settings.isSoftphoneOverRoaming(this),
                (b, on) -> Settings.setSoftphoneOverRoaming(this, on));
        setupSwitch(R.id.switch_secure_calls_wifi, Settings.isPreferredSecureCallsOnWifi(this),
                (b, on) -> Settings.setPreferredSecureCallsOnWifi(this, on));
        setupSwitch(R.id.switch_secure_calls_4g, Settings.isPreferredSecureCallsOn4G(this),
                (b, on) -> Settings.setPreferredSecureCallsOn4G(this, on));
    }
}
