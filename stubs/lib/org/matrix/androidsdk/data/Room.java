// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.data.timeline.EventTimeline;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A room of the session: its state, summary, tags and live timeline, and the requests made in it. */
public class Room {
    private final MXDataHandler dataHandler;
    private final String roomId;
    private final RoomState state = new RoomState();
    private final RoomSummary summary = new RoomSummary(this);
    private final RoomAccountData accountData = new RoomAccountData();
    private EventTimeline timeline;

    public Room(MXDataHandler dataHandler, String roomId) {
        this.dataHandler = dataHandler;
        this.roomId = roomId;
    }

    public String getRoomId() { return roomId; }
    public RoomState getState() { return state; }
    public RoomSummary getRoomSummary() { return summary; }
    public RoomAccountData getAccountData() { return accountData; }
    public RoomMember getMember(String userId) { return state.getMember(userId); }
    public boolean isEncrypted() { return state.isEncrypted(); }

    public synchronized EventTimeline getTimeline() {
        if (timeline == null) timeline = new EventTimeline(dataHandler, roomId, null);
        return timeline;
    }

    private String me() { return dataHandler.getCredentials().userId; }
    private String token() { return dataHandler.getCredentials().accessToken; }
    private static HomeServer hs() { return HomeServer.get(); }

    public boolean isInvited() {
        RoomMember m = getMember(me());
        return m != null && RoomMember.MEMBERSHIP_INVITE.equals(m.membership);
    }

    /** Name, else alias, else the names of the other members. */
    public String getRoomDisplayName(Context context) {
        if (state.name != null) return state.name;
        if (state.getCanonicalAlias() != null) return state.getCanonicalAlias();
        List<String> names = new ArrayList<>();
        for (RoomMember m : state.getLoadedMembers())
            if (!m.getUserId().equals(me()) && (RoomMember.MEMBERSHIP_JOIN.equals(m.membership) || RoomMember.MEMBERSHIP_INVITE.equals(m.membership)))
                names.add(m.getName());
        // With no other joined or invited member, the room id is returned, and otherwise every
        // name is listed. The SDK's display-name rules shorten long lists to a few names plus a
        // count and give a localized empty-room name instead.
        return names.isEmpty() ? roomId : TextUtils.join(", ", names);
    }

    // ===== what the sync brings (main looper)

    /** Applies one event of the sync; live events go to the timeline listeners. */
    public void onSyncEvent(Event e, boolean live) {
        if (e.stateKey != null) state.applyState(e);
        String type = e.getType();
        if (Event.EVENT_TYPE_REDACTION.equals(type)) {
            Event latest = summary.latestEvent;
            if (latest != null && latest.eventId.equals(e.redacts)) { latest.content = new JsonObject(); latest.setClearData(null, null); }
        } else if (Event.EVENT_TYPE_MESSAGE.equals(type) || Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(type) || Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(type)) {
            summary.latestEvent = e;
        }
        if (live && timeline != null) timeline.dispatch(e, EventTimeline.Direction.FORWARDS);
    }

    public void onSyncSummary(int notifications, int highlights, Map<String, Double> tags, String inviter, boolean joined) {
        summary.mNotificationCount = state.notificationCount = notifications;
        summary.mHighlightsCount = state.highlightCount = highlights;
        if (inviter != null) summary.inviter = inviter;
        if (joined) synchronized (accountData) { accountData.tags.clear(); accountData.tags.putAll(tags); }
    }

    // ===== requests

    public void leave(ApiCallback<Void> callback) { Net.call(callback, () -> { hs().leave(token(), roomId); return null; }); }
    public void invite(String userId, ApiCallback<Void> callback) { Net.call(callback, () -> { hs().invite(token(), roomId, userId); return null; }); }

    public void kick(String userId, String reason, ApiCallback<Void> callback) {
        Net.call(callback, () -> { hs().setMembership(token(), roomId, userId, "kick", reason); return null; });
    }

    public void ban(String userId, String reason, ApiCallback<Void> callback) {
        Net.call(callback, () -> { hs().setMembership(token(), roomId, userId, "ban", reason); return null; });
    }

    public void unban(String userId, ApiCallback<Void> callback) {
        Net.call(callback, () -> { hs().setMembership(token(), roomId, userId, "unban", null); return null; });
    }

    public void updateUserPowerLevels(String userId, int powerLevel, ApiCallback<Void> callback) {
        Net.call(callback, () -> {
            JsonObject pl = hs().state(token(), roomId, "m.room.power_levels", "");
            if (pl == null) pl = new JsonObject();
            if (!pl.has("users")) pl.add("users", new JsonObject());
            pl.getAsJsonObject("users").addProperty(userId, powerLevel);
            hs().sendState(token(), roomId, "m.room.power_levels", "", pl);
            return null;
        });
    }

    private void sendState(String type, String key, String value, ApiCallback<Void> callback) {
        JsonObject c = new JsonObject();
        c.addProperty(key, value);
        Net.call(callback, () -> { hs().sendState(token(), roomId, type, "", c); return null; });
    }

    public void updateTopic(String topic, ApiCallback<Void> callback) { sendState("m.room.topic", "topic", topic, callback); }
    public void updateName(String name, ApiCallback<Void> callback) { sendState("m.room.name", "name", name, callback); }

    /** Replaces oldTag (may be null) by newTag with the order given (a number as text, or null). */
    public void replaceTag(String oldTag, String newTag, String order, ApiCallback<Void> callback) {
        Net.call(callback, () -> {
            if (oldTag != null && !oldTag.equals(newTag)) hs().removeTag(token(), roomId, oldTag);
            if (newTag != null) hs().setTag(token(), roomId, newTag, order == null ? null : Double.valueOf(order));
            return null;
        });
    }

    /** Marks everything up to the latest event as read. */
    public void sendReadReceipt() { Net.call(null, () -> { hs().receipt(token(), roomId, null); return null; }); }

    /** Sends a message (encrypted first when the room is); the server's echo arrives through the sync. */
    public void sendEvent(Event event, ApiCallback<Void> callback) {
        Net.call(callback, () -> {
            JsonObject content = event.getContentAsJsonObject();
            Event sent = isEncrypted() ? hs().send(token(), roomId, Event.EVENT_TYPE_MESSAGE_ENCRYPTED, crypto().encrypt(roomId, event.getType(), content))
                    : hs().send(token(), roomId, event.getType(), content);
            event.eventId = sent.eventId;
            event.originServerTs = sent.originServerTs;
            return null;
        });
    }

    MXCrypto crypto() throws Net.MatrixException {
        MXSession s = dataHandler.getSession();
        if (s == null || s.getCrypto() == null)
            throw new Net.MatrixException(new MatrixError("M_ENCRYPTION_NOT_ENABLED", "Encryption is not enabled"));
        return s.getCrypto();
    }

    public void redact(String eventId, ApiCallback<Event> callback) { Net.call(callback, () -> hs().redact(token(), roomId, eventId, null)); }

    /**
     * Reads the file of the media message, uploads it (encrypted in an encrypted room) and sends the message that points at it.
     * Upload errors go to the media's upload listener, the sending result to its sending callback.
     */
    public void sendMediaMessage(RoomMediaMessage media, int maxThumbnailWidth, int maxThumbnailHeight, RoomMediaMessage.EventCreationListener listener) {
        MXSession s = dataHandler.getSession();
        Context context = s == null ? null : s.getContext();
        JsonObject content;
        try {
            content = media.prepare(context, maxThumbnailWidth, maxThumbnailHeight);
        } catch (Exception e) {
            Net.post(() -> listener.onEventCreationFailed(media, e.getMessage()));
            return;
        }
        Net.post(() -> listener.onEventCreated(media));
        try {
            media.upload(token(), content, isEncrypted());
        } catch (final HomeServer.Error e) {
            if (media.uploadListener != null)
                Net.post(() -> media.uploadListener.onUploadError(media.uploadId, e.status, "{\"errcode\":\"" + e.errcode + "\",\"error\":\"" + e.getMessage() + "\"}"));
            return;
        } catch (Exception e) {
            Net.post(() -> listener.onEncryptionFailed(media));
            return;
        }
        Event event = new Event();
        event.type = Event.EVENT_TYPE_MESSAGE;
        event.content = content;
        sendEvent(event, media.sendingCallback);
    }
}
