package com.galvevik.vera.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

/**
 * Base of the small settings pages: toolbar with title and back arrow, and a list of rows.
 */
abstract class SettingsPageActivity extends BaseActivity {

    protected LinearLayout container;

    protected void setupPage(int titleRes) {
        setContentView(R.layout.core_activity_settings_page);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, titleRes);
        container = findViewById(R.id.core_settings_container);
    }

    /** Adds a switch row; listener gets each change made by the user. */
    protected SwitchCompat addSwitch(int labelRes, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat row = new SwitchCompat(this);
        row.setText(labelRes);
        row.setChecked(checked);
        row.setPadding(0, 24, 0, 24);
        row.setOnCheckedChangeListener(listener);
        container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
