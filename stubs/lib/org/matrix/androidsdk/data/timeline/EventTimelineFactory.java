// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data.timeline;

import org.matrix.androidsdk.MXDataHandler;

public class EventTimelineFactory {
    /** A timeline around one event of a room, for looking back at it without moving the live timeline. */
    public static EventTimeline pastTimeline(MXDataHandler dataHandler, String roomId, String eventId) {
        return new EventTimeline(dataHandler, roomId, eventId);
    }
}
