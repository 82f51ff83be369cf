package com.galvevik.vera.activities;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Settings;

/**
 * Theme chooser (settings): default, white or black; the choice is stored (Settings.setTheme) and
 * applied at once to this screen, and to the others as they are created again.
 */
public class ThemesActivity extends SettingsPageActivity {

    private static final int[] THEMES = {Settings.THEME_APPLICATION, Settings.THEME_WHITE, Settings.THEME_BLACK};
    private static final int[] BUTTONS = {R.id.radio_button_theme_default, R.id.radio_button_theme_white, R.id.radio_button_theme_black};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPage(R.layout.activity_themes, R.string.settings_themes_title);

        RadioGroup group = findViewById(R.id.radio_group_theme);
        int current = Settings.getTheme(this);
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i] == current) {
                group.check(BUTTONS[i]);
            }
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            for (int i = 0; i < BUTTONS.length; i++) {
                if (BUTTONS[i] == checkedId && THEMES[i] != Settings.getTheme(this)) {
                    Settings.setTheme(this, THEMES[i]);
                    recreate();
                }
            }
        });
    }
}
