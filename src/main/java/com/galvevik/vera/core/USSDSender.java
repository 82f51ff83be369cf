/*
 * Checks whether the device can send USSD and sends a code. isUSSDCapable looks only at phone type
 * and SIM state. startUSSDCall checks the CALL_PHONE permission first, then uses
 * TelephonyManager.sendUssdRequest from API 26 on, or an ACTION_CALL intent on a tel: URI below
 * it. The caller never receives the network's answer; the API 26 path only logs the outcome.
 */
package com.galvevik.vera.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galvevik.vera.utils.Logger;

/**
 * Dials a USSD code (two-step login by USSD): through the telephony service from Android 8,
 * otherwise by calling the code. Needs a GSM SIM and the CALL_PHONE permission.
 */
public class USSDSender {

    /** True when the device has a ready SIM on a GSM network. */
    public boolean isUSSDCapable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null
                && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
                && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public void startUSSDCall(Context context, String ussd) {
        // Without the permission the code is dropped with a warning, and the caller gets no
        // signal.
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Logger.w("USSD not sent: no CALL_PHONE permission");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The answer callbacks run on a handler of the main looper; only the outcome is
                // logged, and the response text is not kept.
                tm.sendUssdRequest(ussd, new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        Logger.i("USSD answered");
                    }

                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        Logger.w("USSD failed " + failureCode);
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                // The code is URI-encoded so characters such as # survive inside the tel: URI.
                // NEW_TASK lets the call start from a context that is not an activity.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussd)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (RuntimeException e) {
            Logger.w("USSD not sent: " + e.getMessage());
        }
    }
}
