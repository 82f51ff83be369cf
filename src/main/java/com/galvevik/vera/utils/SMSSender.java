package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sending an SMS through the device's messaging app.
 */
public class SMSSender {

    private static Intent smsIntent(String number) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : Uri.encode(number))));
    }

    /** True when an app of the device can send an SMS. */
    public static boolean smsPossible(Context context) {
        return smsIntent("").resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the messaging app on a new SMS to number. */
    public static void sendSMS(Context context, String number) {
        Intent intent = smsIntent(number);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No SMS app: " + e.getMessage());
        }
    }
}
