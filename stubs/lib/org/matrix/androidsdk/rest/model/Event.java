// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.matrix.androidsdk.rest.model.message.Message;

/** A room event as the server stores and sends it; after decryption the clear type and content are shown. */
public class Event {
    public static final String EVENT_TYPE_MESSAGE = "m.room.message";
    public static final String EVENT_TYPE_STATE_ROOM_MEMBER = "m.room.member";
    public static final String EVENT_TYPE_REDACTION = "m.room.redaction";
    public static final String EVENT_TYPE_MESSAGE_ENCRYPTED = "m.room.encrypted";
    static final Gson GSON = new Gson();

    public String type;
    public JsonElement content;
    @SerializedName("prev_content") public JsonElement prevContent;
    @SerializedName("event_id") public String eventId;
    @SerializedName("room_id") public String roomId;
    public String sender;
    @SerializedName("origin_server_ts") public long originServerTs;
    @SerializedName("state_key") public String stateKey;
    public String redacts;
    public JsonObject unsigned;
    private transient String clearType;
    private transient JsonElement clearContent;

    public Event() { }

    public Event(Message message, String senderUserId, String roomId) {
        type = EVENT_TYPE_MESSAGE;
        content = GSON.toJsonTree(message);
        sender = senderUserId;
        this.roomId = roomId;
        originServerTs = System.currentTimeMillis();
    }

    public String getType() { return clearType != null ? clearType : type; }
    public void setClearData(String type, JsonElement content) { clearType = type; clearContent = content; }
    public String getSender() { return sender; }
    public long getOriginServerTs() { return originServerTs; }

    public JsonObject getContentAsJsonObject() {
        JsonElement c = clearContent != null ? clearContent : content;
        return c != null && c.isJsonObject() ? c.getAsJsonObject() : null;
    }

    public EventContent getPrevContent() {
        return prevContent != null && prevContent.isJsonObject() ? GSON.fromJson(prevContent, EventContent.class) : null;
    }

    /** For a redaction, the event it removes; for a removed event, the redaction that removed it; else null. */
    public String getRedactedEventId() {
        if (redacts != null) return redacts;
        return unsigned != null && unsigned.has("redacted_because") ? unsigned.get("redacted_because").getAsString() : null;
    }

    /** A copy as the server hands it out, so that no two holders share one object. */
    public Event copy() { return GSON.fromJson(GSON.toJsonTree(this), Event.class); }

    @Override public String toString() { return GSON.toJson(this); }
}
