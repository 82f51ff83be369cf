package com.galvevik.vera.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;

/**
 * Colour of a presence state (a colour value, for setTextColor), in the families of
 * PresenceStateToBackgroundConverter: green available, red personal, yellow other professional.
 */
public class PresenceStateToColorConverter {

    public static int getColorResource(Context context, Strings.PresenceState state) {
        return ContextCompat.getColor(context, getColorRes(state));
    }

    static int getColorRes(Strings.PresenceState state) {
        if (state == null) {
            return R.color.text;
        }
        switch (state) {
            case AVAILABLE:
                return R.color.green;
            case AWAY:
            case SICK:
            case HOLIDAYS:
                return R.color.red;
            case WORKING:
            case MEETING:
            case LUNCH:
            case TRAVELLING:
            case TRAINING:
                return R.color.yellow;
            default:
                return R.color.text;
        }
    }
}
