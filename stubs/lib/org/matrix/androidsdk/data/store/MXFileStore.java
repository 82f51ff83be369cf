// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data.store;

import android.content.Context;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.data.MyUser;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The client's copy of the rooms and the sync token. Kept in memory: a new store is filled again by the initial sync. */
public class MXFileStore {
    private final HomeServerConnectionConfig config;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private String syncToken;
    private MyUser myUser;

    public MXFileStore(HomeServerConnectionConfig config, boolean enableFileEncryption, Context context) { this.config = config; }

    public void open() { myUser = new MyUser(config.getCredentials().userId); }
    public MyUser getMyUser() { return myUser; }
    public String getEventStreamToken() { return syncToken; }
    public void setEventStreamToken(String token) { syncToken = token; }

    public synchronized Collection<Room> getRooms() { return new ArrayList<>(rooms.values()); }
    public synchronized Room getRoom(String roomId) { return rooms.get(roomId); }
    public synchronized void storeRoom(Room room) { rooms.put(room.getRoomId(), room); }
    public synchronized void deleteRoom(String roomId) { rooms.remove(roomId); }

    public synchronized Collection<RoomSummary> getSummaries() {
        List<RoomSummary> out = new ArrayList<>();
        for (Room r : rooms.values()) out.add(r.getRoomSummary());
        return out;
    }

    public synchronized RoomSummary getSummary(String roomId) {
        Room r = rooms.get(roomId);
        return r == null ? null : r.getRoomSummary();
    }
}
