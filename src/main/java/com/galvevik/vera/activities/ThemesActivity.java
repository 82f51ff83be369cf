package com.galvevik.vera.activities;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Settings;

/**
 * Theme chooser (settings): default, white or black; the choice is stored (Settings.setTheme) and
 * applied at once to this screen, and to the others as they are created again.
 */
public class ThemesActivity extends SettingsPageActivity {

    private static final int[] THEMES = {Settings.THEME_APPLICATION, Settings.THEME_WHITE, Settings.THEME_BLACK};
    private static final int[] LABELS = {R.string.theme_default, R.string.theme_white, R.string.theme_black};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage(R.string.settings_themes_title);

        RadioGroup group = new RadioGroup(this);
        int current = Settings.getTheme(this);
        for (int i = 0; i < THEMES.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i + 1);
            button.setText(LABELS[i]);
            button.setPadding(0, 24, 0, 24);
            group.addView(button);
            if (THEMES[i] == current) {
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            int theme = THEMES[checkedId - 1];
            if (theme != Settings.getTheme(this)) {
                Settings.setTheme(this, theme);
                recreate();
            }
        });
        container.addView(group);
    }
}
