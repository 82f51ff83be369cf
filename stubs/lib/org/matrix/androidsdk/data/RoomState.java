// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.PowerLevels;
import org.matrix.androidsdk.rest.model.RoomMember;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The state of a room (name, topic, aliases, members, power levels, encryption), built from its state events. */
public class RoomState {
    private static final Gson GSON = new Gson();
    public String topic;
    public String visibility;
    public String name;
    private String avatarUrl, canonicalAlias, algorithm;
    private final List<String> aliases = new ArrayList<>();
    private PowerLevels powerLevels;
    private final Map<String, RoomMember> members = new LinkedHashMap<>();
    int notificationCount, highlightCount;

    private static String str(JsonObject c, String key) {
        JsonElement v = c.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    public synchronized void applyState(Event e) {
        JsonObject c = e.getContentAsJsonObject();
        if (c == null || e.stateKey == null) return;
        switch (e.getType()) {
            case "m.room.name": name = str(c, "name"); break;
            case "m.room.topic": topic = str(c, "topic"); break;
            case "m.room.avatar": avatarUrl = str(c, "url"); break;
            case "m.room.canonical_alias": canonicalAlias = str(c, "alias"); break;
            case "m.room.encryption": algorithm = str(c, "algorithm"); break;
            case "m.room.join_rules": visibility = "public".equals(str(c, "join_rule")) ? "public" : "private"; break;
            case "m.room.power_levels": powerLevels = GSON.fromJson(c, PowerLevels.class); break;
            case "m.room.aliases":
                aliases.clear();
                if (c.has("aliases")) for (JsonElement a : c.getAsJsonArray("aliases")) aliases.add(a.getAsString());
                break;
            case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                RoomMember m = GSON.fromJson(c, RoomMember.class);
                m.setUserId(e.stateKey);
                members.put(e.stateKey, m);
                break;
            default:
        }
    }

    public int getNotificationCount() { return notificationCount; }
    public int getHighlightCount() { return highlightCount; }
    public boolean isEncrypted() { return algorithm != null; }
    public List<String> getAliases() { return new ArrayList<>(aliases); }
    public String getCanonicalAlias() { return canonicalAlias; }
    public String getAvatarUrl() { return avatarUrl; }
    public PowerLevels getPowerLevels() { return powerLevels; }
    public synchronized List<RoomMember> getLoadedMembers() { return new ArrayList<>(members.values()); }
    public synchronized RoomMember getMember(String userId) { return members.get(userId); }
}
