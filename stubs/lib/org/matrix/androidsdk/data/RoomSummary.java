// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data;

import org.matrix.androidsdk.rest.model.Event;

import java.util.HashSet;
import java.util.Set;

/** What the room list shows of a room: latest event, unread counts, tags, invitation. */
public class RoomSummary {
    private final Room room;
    public int mNotificationCount;
    public int mHighlightsCount;
    Event latestEvent;
    String inviter;

    RoomSummary(Room room) { this.room = room; }

    public String getRoomId() { return room.getRoomId(); }
    public RoomState getLatestRoomState() { return room.getState(); }
    public Event getLatestReceivedEvent() { return latestEvent; }
    public Set<String> getRoomTags() { return new HashSet<>(room.getAccountData().getKeys()); }
    public boolean isInvited() { return room.isInvited(); }
    public String getInviterUserId() { return inviter; }
}
