/*
 * Stand-in for the Fabric SDK (crash reporting service), which cannot be had here: with() only
 * records the kits it is given and marks the service as initialized; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";
    private static volatile Fabric instance;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /** Starts the given kits; afterwards isInitialized() is true. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        if (kits != null) {
            instance.kits.addAll(Arrays.asList(kits));
            for (Kit kit : kits) {
                Log.i(TAG, "kit started (local only, nothing is sent): " + kit.getIdentifier());
            }
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }
}
