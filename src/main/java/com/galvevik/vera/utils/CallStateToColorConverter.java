/*
 * Maps a call state and its direction to a label colour: the switch picks a colour resource, and
 * ContextCompat turns that resource into a colour value.
 */
package com.galvevik.vera.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.models.calls.Call;

/**
 * Colour of a call state label (a colour value, for setTextColor). States: 1 ongoing, 2 ringing,
 * 3 ended, 4 on hold, 5 dialing.
 */
public class CallStateToColorConverter {

    public static int getColorResource(Context context, int callState, boolean isIncoming) {
        int res;
        switch (callState) {
            case Call.STATE_CONNECTED:
                res = R.color.green;
                break;
            // Ringing is the only state where direction matters: an incoming call shows yellow,
            // and an outgoing one shows blue, the same as dialing.
            case Call.STATE_RINGING:
                res = isIncoming ? R.color.yellow : R.color.blue;
                break;
            case Call.STATE_DISCONNECTED:
                res = R.color.red;
                break;
            case Call.STATE_ON_HOLD:
                res = R.color.purple;
                break;
            case Call.STATE_DIALING:
                res = R.color.blue;
                break;
            // Any other state, including an unknown value, falls back to the plain text colour.
            default:
                res = R.color.text;
        }
        // Returns a resolved colour rather than a resource id, so callers can pass it straight to
        // setTextColor.
        return ContextCompat.getColor(context, res);
    }
}
