/*
 * Stand-in for the Fabric SDK's Kit type (crash reporting service), which cannot be had here.
 * Base of the kits handed to Fabric.with(...); it carries no behaviour of its own.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    /** Name written in the log when the kit is started. */
    public String getIdentifier() {
        return getClass().getName();
    }
}
