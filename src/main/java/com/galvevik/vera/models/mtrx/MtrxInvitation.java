/*
 * Wraps one pending room invitation for display and lets the user answer it. The constructor reads
 * a store room summary and the locally known room to derive the name, avatar URL and inviter
 * label. accept goes through MtrxRooms.join and decline through Room.leave. Each outcome is
 * reported as a MtrxInvitationEvent that carries the room id and which action it concerns.
 */
package com.galvevik.vera.models.mtrx;

import android.content.ContextWrapper;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.RoomMember;

/**
 * A room the user is invited to. accept joins it, decline leaves it; both end with a
 * MtrxInvitationEvent.
 */
public class MtrxInvitation {

    /**
     * isAboutAccept tells a subscriber whether the event answers accept or decline, since both are
     * posted with the same room id.
     */
    public static class MtrxInvitationEvent {
        public final boolean hasError;
        public final boolean isAboutAccept;
        public final String roomId;

        MtrxInvitationEvent(boolean hasError, boolean isAboutAccept, String roomId) {
            this.hasError = hasError;
            this.isAboutAccept = isAboutAccept;
            this.roomId = roomId;
        }
    }

    public final String roomId;
    /**
     * Stays empty, not the room id, when the summary has no state name and the room is not in the
     * store.
     */
    public String name = "";
    public String urlAvatar = null;
    /** Display name (or id) of the member who sent the invitation; null when unknown. */
    public String inviterName = null;

    /**
     * Expects MtrxControl to hold a session, since it reads the data handler without checking;
     * MtrxRooms.fetchInvitations builds these only after isReady. The name is the state name, else
     * the room display name, else the room id when that display name is null.
     */
    MtrxInvitation(RoomSummary summary) {
        roomId = summary.getRoomId();
        RoomState state = summary.getLatestRoomState();
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (state != null && state.name != null) {
            name = state.name;
        } else if (room != null) {
            name = room.getRoomDisplayName(new ContextWrapper(App.getAppContext()));
        }
        if (name == null) {
            name = roomId;
        }
        if (state != null && state.getAvatarUrl() != null) {
            urlAvatar = MtrxControl.getInstance().resolveURL(state.getAvatarUrl());
        }
        String inviterId = summary.getInviterUserId();
        if (inviterId != null) {
            RoomMember inviter = room == null ? null : room.getMember(inviterId);
            // Falls back to the raw inviter id when the room or its member entry is not known
            // locally.
            inviterName = (inviter != null && inviter.getName() != null) ? inviter.getName() : inviterId;
        }
    }

    public void accept() {
        // join reports success only once the store shows the user as a member and the rooms are
        // reloaded, or fails after its timeout.
        MtrxRooms.join(roomId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String info) {
                EventBus.getDefault().post(new MtrxInvitationEvent(false, true, roomId));
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(true, e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(true, e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(true, e.getMessage());
            }
        });
    }

    public void decline() {
        Room room = MtrxControl.isReady() ? MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false) : null;
        // Without a local room there is nothing to leave; the failure event is posted at once, on
        // the caller's thread.
        if (room == null) {
            onError(false, "room not found");
            return;
        }
        room.leave(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                EventBus.getDefault().post(new MtrxInvitationEvent(false, false, roomId));
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(false, e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(false, e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(false, e.getMessage());
            }
        });
    }

    /**
     * Shared by both actions; the message goes only to the log, and subscribers see just hasError.
     */
    private void onError(boolean isAboutAccept, String message) {
        Logger.w("Invitation " + roomId + (isAboutAccept ? " accept" : " decline") + " failed " + message);
        EventBus.getDefault().post(new MtrxInvitationEvent(true, isAboutAccept, roomId));
    }
}
