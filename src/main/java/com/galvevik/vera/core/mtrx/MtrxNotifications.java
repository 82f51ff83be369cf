package com.galvevik.vera.core.mtrx;

import com.galvevik.vera.models.Log;
import com.galvevik.vera.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.data.RoomSummary;

/**
 * Chat counters of the bottom bar badge: unread messages of the joined rooms and pending room
 * invitations, both read from the room summaries of the store.
 */
public class MtrxNotifications {

    private static int lastUnread = -1;
    private static int lastInvites = -1;

    /**
     * Recounts from the store, stores the counters in Log and re-posts the last Log event so the
     * badge is redrawn. When a counter changed, the rooms list is asked to refresh.
     */
    public static synchronized void initCounters() {
        if (!MtrxControl.isReady()) {
            Logger.d("MtrxControl not ready. No counters.");
            return;
        }
        int unread = 0;
        int invites = 0;
        for (RoomSummary summary : MtrxControl.getInstance().getRoomsSummaries()) {
            if (summary == null) {
                continue;
            }
            if (summary.isInvited()) {
                invites++;
            } else {
                unread += summary.mNotificationCount;
            }
        }
        Logger.d("Mtrx counters unread " + unread + " invites " + invites);
        Log.setMtrxUnreadMessages(unread, true);
        Log.setMtrxNewInvites(invites, true);

        Log log = EventBus.getDefault().getStickyEvent(Log.class);
        if (log != null) {
            EventBus.getDefault().postSticky(log);
        }

        boolean changed = unread != lastUnread || invites != lastInvites;
        lastUnread = unread;
        lastInvites = invites;
        if (changed) {
            EventBus.getDefault().post(new MtrxRooms.RefreshRoomsList());
        }
    }
}
