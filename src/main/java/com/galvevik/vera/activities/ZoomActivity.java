package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.galvevik.vera.R;
import com.galvevik.vera.models.OpenNumber;
import com.galvevik.vera.utils.Ui;

/**
 * Conferences (shown when the profile has the Zoom service): join a conference by phone. The
 * platform turns the dial-in number and conference id into the number to call
 * (OpenNumber.fetchZoomDialInService), which is then called.
 */
public class ZoomActivity extends SettingsPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage(R.layout.activity_zoom, R.string.zoom_title);

        final EditText dialIn = findViewById(R.id.zoom_dial_in);
        final EditText conferenceId = findViewById(R.id.zoom_conference_id);
        findViewById(R.id.zoom_join).setOnClickListener(v -> {
            String number = dialIn.getText().toString().trim();
            String id = conferenceId.getText().toString().trim();
            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(id)) {
                return;
            }
            Ui.hideSoftKeyboard(v);
            Ui.blockButtonInputTemporarily(v);
            OpenNumber.fetchZoomDialInService(this, number, id);
        });
    }
}
