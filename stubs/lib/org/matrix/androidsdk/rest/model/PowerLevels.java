// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/** Content of m.room.power_levels. */
public class PowerLevels {
    public Map<String, Integer> users = new HashMap<>();
    @SerializedName("users_default") public int usersDefault = 0;
    public Map<String, Integer> events = new HashMap<>();
    @SerializedName("events_default") public int eventsDefault = 0;

    public int getUserPowerLevel(String userId) {
        Integer l = userId == null ? null : users.get(userId);
        return l != null ? l : usersDefault;
    }

    /** Whether the user's level reaches the one needed to send messages. */
    public boolean maySendMessage(String userId) {
        Integer l = events.get(Event.EVENT_TYPE_MESSAGE);
        return getUserPowerLevel(userId) >= (l != null ? l : eventsDefault);
    }
}
