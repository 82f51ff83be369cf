/*
 * Calls the platform's room overlay over REST to list rooms, create community or announcement
 * rooms, and request invitations, then completes the Matrix side with MtrxRooms.join. Each public
 * operation ends by posting an event on the EventBus: the room list, possibly empty, a
 * MtrxRooms.NewRoomCreated, or an EventInvitation. JoinCallback folds the four Matrix SDK outcomes
 * into one onResult(isOK, roomId), so create and inviteMe each handle a single join result and
 * report the room id they asked for.
 */
package com.galvevik.vera.models.mtrx;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;

/**
 * Public (community) and announcement rooms, which the platform manages. Gson target of the
 * community rooms list; the list itself is posted on the EventBus.
 */
public class CommunityRooms {

    public static final String URL_COMMUNITYROOMS = ConstsRest.V2_BASE_MTRXOVERLAY.concat("CommunityRooms");
    public static final String URL_ANNOUNCEMENTROOMS = ConstsRest.V2_BASE_MTRXOVERLAY.concat("AnnouncementRooms");
    private static final String URL_INVITATION = URL_COMMUNITYROOMS.concat("/Invitation");

    /**
     * Empty by default, so the instance posted on a failed fetch carries no rooms.
     */
    public CommunityRoom[] results = new CommunityRoom[0];

    public static class CommunityRoom {
        public String matrixRoomID;
        public String name;
        public String topic;
    }

    /** Result of inviteMe: isOK when the user has joined the room. */
    public static class EventInvitation {
        public final boolean isOK;
        public final String roomId;

        EventInvitation(boolean isOK, String roomId) {
            this.isOK = isOK;
            this.roomId = roomId;
        }
    }

    /** Posts the community rooms whose name contains nameFilter; an empty list on error. */
    public static void fetch(String nameFilter) {
        Map<String, String> params = new HashMap<>();
        // A null filter is sent as an empty string, so the name parameter is always present in the
        // query.
        params.put("name", nameFilter == null ? "" : nameFilter);
        RestClient.getInstance().executeGet(App.getAppContext(), URL_COMMUNITYROOMS, params, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                CommunityRooms rooms = null;
                try {
                    rooms = new Gson().fromJson(reader, CommunityRooms.class);
                } catch (Exception e) {
                    Logger.w("Cannot parse community rooms " + e.getMessage());
                }
                // Parse failures and an empty body fall back to an empty list rather than an
                // error, so subscribers see them the same as a search with no matches.
                if (rooms == null) {
                    rooms = new CommunityRooms();
                }
                if (rooms.results == null) {
                    rooms.results = new CommunityRoom[0];
                }
                EventBus.getDefault().post(rooms);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Fetch community rooms error " + e.getMessage());
                // Posted without sticky, so only subscribers registered at this moment receive the
                // list.
                EventBus.getDefault().post(new CommunityRooms());
            }
        });
    }

    /**
     * The platform creates the room and invites the user as its administrator; the user then
     * joins it. Ends with MtrxRooms.NewRoomCreated.
     */
    public static void create(String name, String topic, boolean isAnnouncement, boolean isEncrypted) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("topic", topic);
        body.addProperty("isEncrypted", isEncrypted);
        // isAnnouncement only picks the endpoint; the body is the same for both kinds.
        String url = isAnnouncement ? URL_ANNOUNCEMENTROOMS : URL_COMMUNITYROOMS;
        RestClient.getInstance().executePost(App.getAppContext(), url, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                CommunityRoom room = null;
                try {
                    room = new Gson().fromJson(reader, CommunityRoom.class);
                } catch (Exception e) {
                    Logger.w("Cannot parse created room " + e.getMessage());
                }
                // Without a room id there is nothing to join, so this counts as a failed creation:
                // no id and the error flag set.
                if (room == null || room.matrixRoomID == null) {
                    EventBus.getDefault().post(new MtrxRooms.NewRoomCreated(null, true));
                    return;
                }
                // The creation is reported only after the join; a failed join still posts the new
                // room's id, with the error flag set from !isOK.
                MtrxRooms.join(room.matrixRoomID, new JoinCallback(room.matrixRoomID) {
                    @Override
                    void onResult(boolean isOK, String roomId) {
                        EventBus.getDefault().post(new MtrxRooms.NewRoomCreated(roomId, !isOK));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Create community room error " + e.getMessage());
                EventBus.getDefault().post(new MtrxRooms.NewRoomCreated(null, true));
            }
        });
    }

    /** The platform invites the user into the room, which the user then joins. Ends with EventInvitation. */
    public static void inviteMe(final String roomId) {
        Map<String, String> params = new HashMap<>();
        params.put("matrixRoomID", roomId);
        // The room id travels as a query parameter, with an empty JSON object as the body.
        RestClient.getInstance().executePost(App.getAppContext(), URL_INVITATION, params, "{}", new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                MtrxRooms.join(roomId, new JoinCallback(roomId) {
                    @Override
                    void onResult(boolean isOK, String id) {
                        EventBus.getDefault().post(new EventInvitation(isOK, id));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Invitation to community room error " + e.getMessage());
                // A failed invitation request skips the join and reports the requested room id as
                // not OK.
                EventBus.getDefault().post(new EventInvitation(false, roomId));
            }
        });
    }

    /**
     * Holds the room id from construction because the SDK's success value is ignored; every error
     * callback logs and reports false, so callers write one result handler.
     */
    private abstract static class JoinCallback implements ApiCallback<String> {
        private final String roomId;

        JoinCallback(String roomId) {
            this.roomId = roomId;
        }

        abstract void onResult(boolean isOK, String roomId);

        @Override
        public void onSuccess(String info) {
            onResult(true, roomId);
        }

        @Override
        public void onNetworkError(Exception e) {
            Logger.w("Join " + roomId + " network error " + e.getMessage());
            onResult(false, roomId);
        }

        @Override
        public void onMatrixError(MatrixError e) {
            Logger.w("Join " + roomId + " error " + e.errcode + " " + e.getMessage());
            onResult(false, roomId);
        }

        @Override
        public void onUnexpectedError(Exception e) {
            Logger.w("Join " + roomId + " error " + e.getMessage());
            onResult(false, roomId);
        }
    }
}
