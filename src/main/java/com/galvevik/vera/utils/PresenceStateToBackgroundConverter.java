/*
 * Maps a presence state string to a border drawable: red for away, sick and holidays, green for
 * available, yellow for the other professional states, and 0 for null, empty or unknown states.
 */
package com.galvevik.vera.utils;

import com.galvevik.vera.R;

public class PresenceStateToBackgroundConverter {
    public static int getPresenceBackgroundResourceId(String presenceState) {
        // 0 means no drawable; a whitespace-only state passes this check, trims to empty and
        // reaches the default, also returning 0.
        if (presenceState == null || presenceState.isEmpty()) return 0;
        switch (presenceState.trim()) {
            case "$personalActivity$away":
            case "$personalActivity$sick":
            case "$personalActivity$holidays":
                return R.drawable.layout_background_red_border_style;
            case "$professionalActivity$atDesk$available":
                return R.drawable.layout_background_green_border_style;
            case "$professionalActivity$atDesk$working":
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
            case "$professionalActivity$notAtDesk$travelling":
            case "$professionalActivity$notAtDesk$lunch":
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                return R.drawable.layout_background_yellow_border_style;
            default: return 0;
        }
    }
}
