package com.galvevik.vera.models.mtrx;

import android.content.Context;

/**
 * Local chat preferences of this device, edited in the chat settings screen.
 */
public class MtrxSettings {

    private static final String PREFS_FILE = "mtrx-settings";
    private static final String KEY_SYSTEM_MESSAGES_HIDDEN = "systemMessagesHidden";

    /** True when membership changes (join, leave, invite, ban) are not shown in the rooms. */
    public static boolean isSystemMessagesHidden(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_SYSTEM_MESSAGES_HIDDEN, false);
    }

    public static void setSystemMessagesHidden(Context context, boolean hidden) {
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SYSTEM_MESSAGES_HIDDEN, hidden).apply();
    }
}
