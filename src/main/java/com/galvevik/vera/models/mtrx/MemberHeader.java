/*
 * Wraps a room member for the UI and runs Matrix moderation calls against that member's room,
 * which is looked up through MtrxControl on every call rather than held. Each action does nothing
 * when the Matrix client is not ready or the room is not found. Successful actions go through
 * MemberActionCallback, which calls getMembers(true) on the matching MtrxRoom; a Matrix error
 * shows a generic warning popup.
 */
package com.galvevik.vera.models.mtrx;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxApiCallback;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.rest.model.PowerLevels;

/**
 * A member of a room. state: 0 joined, 1 kicked or left, 2 invited, 3 banned, 4 unknown.
 * The moderation actions reload the room members when they succeed.
 */
public class MemberHeader {

    public final String id;
    public final String name;
    public final String urlAvatar;
    public final boolean isMyself;
    public final int state;
    public final String roomId;

    public MemberHeader(String id, String name, String urlAvatar, boolean isMyself, int state, String roomId) {
        this.id = id;
        this.name = name;
        this.urlAvatar = urlAvatar;
        this.isMyself = isMyself;
        this.state = state;
        this.roomId = roomId;
    }

    public int getMemberPowerLevel() {
        Room room = getMxRoom();
        // Falls back to the plain user level when the room, its state or its power levels are
        // missing, so a member of an unloaded room reads as an ordinary user.
        PowerLevels powerLevels = (room == null || room.getState() == null) ? null : room.getState().getPowerLevels();
        return powerLevels == null ? MtrxRoom.POWERLEVEL_USER : powerLevels.getUserPowerLevel(id);
    }

    /** Whether the user may ban or kick members of this member's room. */
    public boolean canIMoveOut() {
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        return room != null && room.canIMoveOutMembers();
    }

    /**
     * Changes the level of the userId argument, not of this member's own id, in this member's
     * room.
     */
    public void updateMemberPowerLevels(String userId, int level) {
        Room room = getMxRoom();
        if (room != null) {
            room.updateUserPowerLevels(userId, level, new MemberActionCallback("Member-updatePowerLevels"));
        }
    }

    public void ban() {
        Room room = getMxRoom();
        if (room != null) {
            room.ban(id, null, new MemberActionCallback("Member-ban"));
        }
    }

    public void unban() {
        Room room = getMxRoom();
        if (room != null) {
            room.unban(id, new MemberActionCallback("Member-unban"));
        }
    }

    public void kick() {
        Room room = getMxRoom();
        if (room != null) {
            room.kick(id, null, new MemberActionCallback("Member-kick"));
        }
    }

    /** Shown and inserted by the mention completion. */
    @Override
    public String toString() {
        return name != null ? name : id;
    }

    /**
     * Logs and returns null while the Matrix client is not ready, which every caller in this class
     * treats as doing nothing.
     */
    private Room getMxRoom() {
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl not ready");
            return null;
        }
        return MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
    }

    /**
     * An inner class so the callback reads the enclosing member's roomId when the action
     * completes.
     */
    private class MemberActionCallback extends MtrxApiCallback<Void> {
        MemberActionCallback(String tag) {
            super(tag);
        }

        @Override
        public void onSuccess(Void info) {
            super.onSuccess(info);
            // The members are reloaded only while MtrxRooms still knows the room; otherwise the
            // success triggers no refresh.
            MtrxRoom room = MtrxRooms.getRoom(roomId);
            if (room != null) {
                room.getMembers(true);
            }
        }

        /**
         * Only Matrix errors add the popup; network and unexpected errors get just the base class
         * handling.
         */
        @Override
        public void onMatrixError(MatrixError e) {
            super.onMatrixError(e);
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }
}
