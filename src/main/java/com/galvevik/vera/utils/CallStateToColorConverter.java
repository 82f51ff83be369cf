package com.galvevik.vera.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;

/**
 * Colour of a call state label (a colour value, for setTextColor). States: 1 ongoing, 2 ringing,
 * 3 ended, 4 on hold, 5 dialing.
 */
public class CallStateToColorConverter {

    public static int getColorResource(Context context, int callState, boolean isIncoming) {
        int res;
        switch (callState) {
            case 1:
                res = R.color.green;
                break;
            case 2:
                res = isIncoming ? R.color.yellow : R.color.blue;
                break;
            case 3:
                res = R.color.red;
                break;
            case 4:
                res = R.color.purple;
                break;
            case 5:
                res = R.color.blue;
                break;
            default:
                res = R.color.text;
        }
        return ContextCompat.getColor(context, res);
    }
}
