/*
 * Stand-in for the Qualaroo SDK (survey service), which cannot be had here. Entry point: builds
 * the one local QualarooSdk instance; no survey server is ever contacted.
 */
package com.qualaroo;

import android.content.Context;

public final class Qualaroo {

    private static QualarooSdk instance;

    private Qualaroo() {
    }

    /** Starts the set-up of the SDK; init() on the builder makes getInstance() usable. */
    public static QualarooSdk.Builder initializeWith(Context context) {
        return new QualarooSdk.Builder(context.getApplicationContext());
    }

    /** @throws IllegalStateException when init() has not run. */
    public static synchronized QualarooSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Qualaroo is not initialized");
        }
        return instance;
    }

    static synchronized void setInstance(QualarooSdk sdk) {
        instance = sdk;
    }
}
