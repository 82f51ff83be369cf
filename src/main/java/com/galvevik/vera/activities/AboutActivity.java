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
        setupPage(R.string.about_title);
        addLine(getString(R.string.application_name));
        addLine(getString(R.string.about_version, DeviceProperties.getApplicationVersion(this)));
        addLine(getString(R.string.about_device_id, DeviceProperties.getDeviceID()));
    }

    private void addLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setPadding(0, 16, 0, 16);
        line.setTextIsSelectable(true);
        container.addView(line);
    }
}
