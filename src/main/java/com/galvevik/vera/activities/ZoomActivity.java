package com.galvevik.vera.activities;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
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
        setupPage(R.string.zoom_title);

        final EditText dialIn = field(R.string.zoom_dial_in_hint, InputType.TYPE_CLASS_PHONE);
        final EditText conferenceId = field(R.string.zoom_conference_id_hint, InputType.TYPE_CLASS_NUMBER);
        Button join = new Button(this);
        join.setText(R.string.zoom_join);
        join.setOnClickListener(v -> {
            String number = dialIn.getText().toString().trim();
            String id = conferenceId.getText().toString().trim();
            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(id)) {
                return;
            }
            Ui.hideSoftKeyboard(v);
            Ui.blockButtonInputTemporarily(v);
            OpenNumber.fetchZoomDialInService(this, number, id);
        });
        container.addView(join);
    }

    private EditText field(int hintRes, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hintRes);
        field.setInputType(inputType);
        field.setSingleLine(true);
        container.addView(field);
        return field;
    }
}
