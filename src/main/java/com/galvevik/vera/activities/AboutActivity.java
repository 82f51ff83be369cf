package com.galvevik.vera.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.models.DeviceProperties;

/**
 * About screen: the application's name and version, and the device id given to support.
 */
public class AboutActivity extends SettingsPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage(R.layout.activity_about, R.string.about_title);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, DeviceProperties.getApplicationVersion(this)));
        ((TextView) findViewById(R.id.about_device_id)).setText(getString(R.string.about_device_id, DeviceProperties.getDeviceID()));
    }
}
