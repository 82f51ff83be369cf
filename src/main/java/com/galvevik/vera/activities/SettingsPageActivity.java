package com.galvevik.vera.activities;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

/**
 * Base of the small settings pages: the page's layout with its toolbar, title and back arrow.
 */
abstract class SettingsPageActivity extends BaseActivity {

    protected void setupPage(int layoutRes, int titleRes) {
        setContentView(layoutRes);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, titleRes);
    }

    /** Sets a switch of the page; listener gets each change made by the user. */
    protected void setupSwitch(int switchId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat row = findViewById(switchId);
        row.setChecked(checked);
        row.setOnCheckedChangeListener(listener);
    }
}
