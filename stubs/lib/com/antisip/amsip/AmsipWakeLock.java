package com.antisip.amsip;

import android.content.Context;
import android.os.PowerManager;

/**
 * Stand-in for amsip's wake lock helper (com.antisip.amsip.AmsipWakeLock), which cannot be had
 * here. It keeps the CPU awake for the asked time with a partial wake lock of the configured
 * context.
 */
public class AmsipWakeLock {
    private static Context sContext;

    public static synchronized void configureAmsipWakeLock(Context context) {
        sContext = context;
    }

    public static synchronized void acquireOutgoingWakeLock(long ms) {
        if (sContext == null) return;
        try {
            PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vera:amsip").acquire(ms);
            }
        } catch (RuntimeException e) {
            // no WAKE_LOCK permission: nothing to keep awake
        }
    }
}
