package com.galvevik.vera.models.mtrx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.CreateRoomParams;
import org.matrix.androidsdk.rest.model.RoomMember;

/**
 * The rooms of the chat account: lists (posted on the EventBus), lookup and creation.
 * Rooms are built from the store summaries of the session; the ones built by the last fetch are
 * kept so that a lookup does not rebuild them.
 */
public class MtrxRooms {

    static final String CRYPTO_ALGORITHM_MEGOLM = "m.megolm.v1.aes-sha2";

    /**
     * A room was created or joined (hasError false, roomId set), or the creation failed.
     */
    public static class NewRoomCreated {
        public final String roomId;
        public final boolean hasError;

        public NewRoomCreated(String roomId) {
            this(roomId, false);
        }

        public NewRoomCreated(String roomId, boolean hasError) {
            this.roomId = roomId;
            this.hasError = hasError;
        }
    }

    /** Joined rooms, latest activity first. */
    public static class RoomsList extends ArrayList<MtrxRoom> {
        public RoomsList() {
            super();
        }

        public RoomsList(List<MtrxRoom> rooms) {
            super(rooms);
        }
    }

    /** Rooms the user is invited to. */
    public static class InvitationList extends ArrayList<MtrxInvitation> {
    }

    /** Asks the rooms screen to reload invitations and rooms. */
    public static class RefreshRoomsList {
    }

    /** A public room picked in the public rooms search. */
    public static class RoomSelected {
        public final String roomId;
        public final String roomName;

        public RoomSelected(String roomId, String roomName) {
            this.roomId = roomId;
            this.roomName = roomName;
        }
    }

    private static final Map<String, MtrxRoom> roomsById = new HashMap<>();
    private static RoomsList lastRoomsList = null;
    /** Rooms whose constructor runs (it looks its own room up for the sender of its latest message). */
    private static final Set<String> building = new HashSet<>();

    /**
     * Returns null for a null id, when the chat is not ready, or when the room is unknown or not
     * joined. A lookup from within the room's own constructor gets null: the room is built once.
     */
    public static MtrxRoom getRoom(String roomId) {
        if (roomId == null || !MtrxControl.isReady()) {
            return null;
        }
        synchronized (roomsById) {
            MtrxRoom room = roomsById.get(roomId);
            if (room == null && building.add(roomId)) {
                room = MtrxRoom.getRoom(roomId);
                building.remove(roomId);
                if (room != null) {
                    roomsById.put(roomId, room);
                }
            }
            return room;
        }
    }

    /**
     * Posts the joined rooms as RoomsList. With force false the list of the last fetch is posted
     * again when there is one.
     */
    public static void fetch(boolean force) {
        EventBus.getDefault().post(new RoomsList(getRoomsList(force)));
    }

    /** Posts, as RoomsList, the joined rooms whose name contains the text (case ignored). */
    public static void fetchSearch(String text) {
        String search = text == null ? "" : text.toLowerCase(Locale.getDefault()).trim();
        RoomsList result = new RoomsList();
        for (MtrxRoom room : getRoomsList(false)) {
            if (room.name != null && room.name.toLowerCase(Locale.getDefault()).contains(search)) {
                result.add(room);
            }
        }
        EventBus.getDefault().post(result);
    }

    /** Posts the rooms the user is invited to as InvitationList. */
    public static void fetchInvitations() {
        InvitationList invitations = new InvitationList();
        if (MtrxControl.isReady()) {
            for (RoomSummary summary : MtrxControl.getInstance().getRoomsSummaries()) {
                if (summary != null && summary.isInvited()) {
                    invitations.add(new MtrxInvitation(summary));
                }
            }
        }
        Logger.d("Invitations " + invitations.size());
        EventBus.getDefault().post(invitations);
    }

    /** True when the user has joined the room. */
    public static boolean isMyselfMember(String roomId) {
        if (roomId == null || !MtrxControl.isReady()) {
            return false;
        }
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (room == null) {
            return false;
        }
        RoomMember me = room.getMember(MtrxControl.getInstance().getMyMtrxUserId());
        return me != null && RoomMember.MEMBERSHIP_JOIN.equals(me.membership);
    }

    /**
     * Private room. allowGuest comes from the history switch of the form: new members may read
     * the messages sent before they joined.
     */
    public static void createRoom(Context context, String name, String topic, boolean isEncrypted, boolean allowGuest) {
        CreateRoomParams params = new CreateRoomParams();
        params.name = name;
        params.topic = topic;
        params.visibility = "private";
        params.preset = "private_chat";
        params.setHistoryVisibility(allowGuest ? "shared" : "joined");
        if (isEncrypted) {
            params.addCryptoAlgorithm(CRYPTO_ALGORITHM_MEGOLM);
        }
        createRoom(params);
    }

    /** Private room with the given members invited (the user's own id is skipped). */
    public static void createRoom(Context context, String name, String topic, List<String> userIds, boolean isEncrypted) {
        CreateRoomParams params = new CreateRoomParams();
        params.name = name;
        params.topic = topic;
        params.visibility = "private";
        params.preset = "private_chat";
        List<String> invited = new ArrayList<>();
        String myId = MtrxControl.getInstance().getMyMtrxUserId();
        if (userIds != null) {
            for (String id : userIds) {
                if (id != null && !id.equals(myId) && !invited.contains(id)) {
                    invited.add(id);
                }
            }
        }
        params.invitedUserIds = invited;
        if (isEncrypted) {
            params.addCryptoAlgorithm(CRYPTO_ALGORITHM_MEGOLM);
        }
        createRoom(params);
    }

    /**
     * Direct chat with one user. An existing direct chat with that user is reused; otherwise a
     * room with a "#privatedirect_" alias is created and the user invited. It is encrypted only
     * when the profile allows private encrypted rooms and not unencrypted ones.
     */
    public static void createOneToOneRoom(String matrixUserId) {
        if (TextUtils.isEmpty(matrixUserId) || !MtrxControl.isReady()) {
            Logger.w("Cannot create direct chat with " + matrixUserId);
            EventBus.getDefault().post(new NewRoomCreated(null, true));
            return;
        }
        for (MtrxRoom room : getRoomsList(true)) {
            if (room.isDirectChat && room.isInMemberList(matrixUserId)) {
                Logger.d("Direct chat exists " + room.roomId);
                EventBus.getDefault().post(new NewRoomCreated(room.roomId));
                return;
            }
        }
        UserProfile profile = UserProfile.getCurrent();
        UserProfile.Matrix matrix = (profile == null || profile.externalServices == null) ? null : profile.externalServices.Matrix;
        boolean encrypted = matrix != null && matrix.isPrivateEncryptedAllowed && !matrix.isPrivateUnEncryptedAllowed;

        CreateRoomParams params = new CreateRoomParams();
        params.visibility = "private";
        params.preset = "trusted_private_chat";
        params.isDirect = true;
        params.roomAliasName = MtrxRoom.ALIAS_DIRECT_CHAT_CREATION + System.currentTimeMillis();
        List<String> invited = new ArrayList<>();
        invited.add(matrixUserId);
        params.invitedUserIds = invited;
        if (encrypted) {
            params.addCryptoAlgorithm(CRYPTO_ALGORITHM_MEGOLM);
        }
        createRoom(params);
    }

    /**
     * Joins a room the user is invited to, then calls back once the session's store shows the
     * user as a member (the rooms are reloaded then), or with an error after JOIN_TIMEOUT_MS.
     */
    static void join(final String roomId, final ApiCallback<String> callback) {
        if (!MtrxControl.isReady()) {
            callback.onUnexpectedError(new IllegalStateException("Chat not ready"));
            return;
        }
        MtrxControl.getInstance().getMXSession().joinRoom(roomId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String info) {
                waitForMembership(roomId, callback);
            }

            @Override
            public void onNetworkError(Exception e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                callback.onMatrixError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                callback.onUnexpectedError(e);
            }
        });
    }

    private static final long JOIN_TIMEOUT_MS = 15000;

    /** The join is known to the store only after the next sync: wait for it. */
    private static void waitForMembership(final String roomId, final ApiCallback<String> callback) {
        if (isMyselfMember(roomId)) {
            fetch(true);
            callback.onSuccess(roomId);
            return;
        }
        final MXDataHandler dataHandler = MtrxControl.getInstance().getMXDataHandler();
        final AtomicBoolean done = new AtomicBoolean(false);
        final MXEventListener listener = new MXEventListener() {
            @Override
            public void onLiveEventsChunkProcessed(String fromToken, String toToken) {
                // Once done, the listener is removed from the session.
                if (!done.get() && isMyselfMember(roomId) && done.compareAndSet(false, true)) {
                    dataHandler.removeListener(this);
                    fetch(true);
                    callback.onSuccess(roomId);
                }
            }
        };
        dataHandler.addListener(listener);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            dataHandler.removeListener(listener);
            if (done.compareAndSet(false, true)) {
                callback.onUnexpectedError(new IllegalStateException("Join of " + roomId + " not seen"));
            }
        }, JOIN_TIMEOUT_MS);
    }

    /**
     * The success is posted by MtrxControl's new room listener (activeOnNewRoom); a failure is
     * posted here.
     */
    private static void createRoom(CreateRoomParams params) {
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl not ready. Cannot create room.");
            EventBus.getDefault().post(new NewRoomCreated(null, true));
            return;
        }
        MXSession session = MtrxControl.getInstance().getMXSession();
        MtrxControl.activeOnNewRoom(true);
        session.createRoom(params, new ApiCallback<String>() {
            @Override
            public void onSuccess(String roomId) {
                Logger.d("Room created " + roomId);
            }

            private void onError(String message) {
                Logger.w("Room creation failed " + message);
                MtrxControl.activeOnNewRoom(false);
                EventBus.getDefault().post(new NewRoomCreated(null, true));
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e.getMessage());
            }
        });
    }

    /**
     * Builds the joined rooms from the store, latest activity first, and keeps them for lookups.
     */
    private static List<MtrxRoom> getRoomsList(boolean force) {
        synchronized (roomsById) {
            if (!MtrxControl.isReady()) {
                roomsById.clear();
                lastRoomsList = null;
                return new ArrayList<>();
            }
            if (force || lastRoomsList == null) {
                RoomsList list = new RoomsList();
                for (RoomSummary summary : MtrxControl.getInstance().getRoomsSummaries()) {
                    if (summary == null || summary.isInvited()) {
                        continue;
                    }
                    building.add(summary.getRoomId());
                    try {
                        list.add(new MtrxRoom(summary));
                    } catch (Exception e) {
                        Logger.d("Room discarded " + summary.getRoomId() + " " + e.getMessage());
                    }
                    building.remove(summary.getRoomId());
                }
                Collections.sort(list, Collections.reverseOrder());
                roomsById.clear();
                for (MtrxRoom room : list) {
                    roomsById.put(room.roomId, room);
                }
                lastRoomsList = list;
            }
            return new ArrayList<>(lastRoomsList);
        }
    }
}
