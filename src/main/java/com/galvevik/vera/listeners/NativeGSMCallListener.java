package com.galvevik.vera.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.IncomingCallPreference;
import com.galvevik.vera.utils.Logger;

/**
 * Follows the phone's own (GSM) calls. While one is up, incoming calls are asked on GSM; the
 * preference is sent to the platform again each time a native call starts or ends.
 */
public class NativeGSMCallListener extends PhoneStateListener {

    private static NativeGSMCallListener instance;
    private static volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    private final Context context;

    private NativeGSMCallListener(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts listening (once), from the main thread: the listener needs a thread with a Looper. */
    public static synchronized void start(final Context context) {
        if (instance != null || context == null) return;
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(() -> start(context));
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        NativeGSMCallListener listener = new NativeGSMCallListener(context);
        try {
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            instance = listener;
        } catch (SecurityException e) {
            Logger.w("Cannot follow native calls " + e.getMessage());
        }
    }

    public static boolean hasCallOngoing() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        boolean wasOngoing = hasCallOngoing();
        callState = state;
        if (wasOngoing != hasCallOngoing()) {
            Logger.i("Native call ongoing ? " + hasCallOngoing());
            if (new Credentials().getSessionCredentials(context).isLogged()) {
                IncomingCallPreference.sendPreference(context);
            }
        }
    }
}
