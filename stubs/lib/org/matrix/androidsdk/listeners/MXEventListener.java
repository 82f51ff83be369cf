// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.listeners;

/** Session events, called on the main looper; every method does nothing unless overridden. */
public class MXEventListener {
    public void onInitialSyncComplete(String toToken) { }
    public void onLiveEventsChunkProcessed(String fromToken, String toToken) { }
    public void onNewRoom(String roomId) { }
}
