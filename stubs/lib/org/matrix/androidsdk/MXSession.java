// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.data.MyUser;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.db.MXMediaCache;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.CreateRoomParams;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;
import org.matrix.androidsdk.rest.model.search.SearchResponse;
import org.matrix.androidsdk.rest.model.search.SearchResult;
import org.matrix.androidsdk.rest.model.sync.DeviceInfo;
import org.matrix.androidsdk.rest.model.sync.DevicesListResponse;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A logged-in chat session. Its event stream syncs with the server whenever the server has something new for the user
 * (the server wakes it; no polling), applies what comes to the store's rooms and calls the listeners on the main looper.
 */
public class MXSession {
    public static class Builder {
        private final MXSession session;
        public Builder(HomeServerConnectionConfig config, MXDataHandler dataHandler, Context context) {
            session = new MXSession(config, dataHandler, context);
        }
        public MXSession build() { return session; }
    }

    private final HomeServerConnectionConfig config;
    private final MXDataHandler dataHandler;
    private final Context context;
    private final ContentManager contentManager;
    private final MXMediaCache mediaCache;
    private MXCrypto crypto;
    private boolean cryptoWanted, streaming, paused, initialSyncDone, alive = true;
    private final AtomicBoolean syncQueued = new AtomicBoolean();
    private final Runnable wake = () -> { if (streaming && !paused) queueSync(); };

    private MXSession(HomeServerConnectionConfig config, MXDataHandler dataHandler, Context context) {
        this.config = config;
        this.dataHandler = dataHandler;
        this.context = context;
        dataHandler.session = this;
        contentManager = new ContentManager(config, null);
        mediaCache = new MXMediaCache(context);
    }

    public MXDataHandler getDataHandler() { return dataHandler; }
    public MXCrypto getCrypto() { return crypto; }
    public MyUser getMyUser() { return dataHandler.getStore().getMyUser(); }
    public Context getContext() { return context; }
    public void enableCryptoWhenStarting() { cryptoWanted = true; }
    public String getCurrentSyncToken() { return dataHandler.getStore().getEventStreamToken(); }
    public boolean isAlive() { return alive; }
    public String getVersion(boolean longFormat) { return longFormat ? "in-memory chat server stand-in 1.0" : "1.0"; }
    public MXMediaCache getMediaCache() { return mediaCache; }
    public HomeServerConnectionConfig getHomeServerConfig() { return config; }
    public ContentManager getContentManager() { return contentManager; }
    private String token() { return dataHandler.getCredentials().accessToken; }
    private String me() { return dataHandler.getCredentials().userId; }

    // ===== event stream

    public void startEventStream(String initialToken) {
        if (cryptoWanted && crypto == null) crypto = new MXCrypto(this);
        dataHandler.getStore().setEventStreamToken(initialToken);
        streaming = true;
        paused = false;
        HomeServer.get().watch(me(), wake);
        queueSync();
    }

    public void pauseEventStream() { paused = true; }

    public void resumeEventStream() {
        paused = false;
        if (streaming) queueSync();
    }

    /** One sync, even while paused (a push woke the app). */
    public void catchupEventStream() { if (streaming) queueSync(); }

    /** Stops the event stream for good and drops the session's listeners. */
    public void clear(Context context) {
        streaming = alive = false;
        HomeServer.get().unwatch(me(), wake);
        dataHandler.listeners.clear();
    }

    private void queueSync() { if (syncQueued.compareAndSet(false, true)) Net.post(this::sync); }

    private void sync() {
        syncQueued.set(false);
        if (!streaming || !alive) return;
        String from = getCurrentSyncToken();
        HomeServer.Sync s;
        try {
            s = HomeServer.get().sync(token(), from);
        } catch (HomeServer.Error e) {
            Log.w("MXSession", "sync failed " + e.errcode);
            if ("M_UNKNOWN_TOKEN".equals(e.errcode)) {
                streaming = alive = false;
                HomeServer.get().unwatch(me(), wake);
                if (dataHandler.networkErrorListener != null) dataHandler.networkErrorListener.onConfigurationError(e.errcode);
            }
            return;
        }
        if (crypto != null && !s.toDevice.isEmpty()) {
            for (JsonObject m : s.toDevice) crypto.onToDevice(m);
            for (Room r : dataHandler.getStore().getRooms()) if (r.getRoomSummary().getLatestReceivedEvent() != null) crypto.decrypt(r.getRoomSummary().getLatestReceivedEvent());
        }
        boolean initial = !initialSyncDone;
        List<String> newRooms = new ArrayList<>();
        for (HomeServer.RoomSync rs : s.rooms) {
            boolean isNew = dataHandler.getRoom(rs.roomId) == null;
            Room room = dataHandler.getRoom(rs.roomId, true);
            for (Event e : rs.state) room.onSyncEvent(e, false);
            for (Event e : rs.timeline) {
                if (crypto != null) crypto.decrypt(e);
                room.onSyncEvent(e, !initial && !isNew);
            }
            room.onSyncSummary(rs.notificationCount, rs.highlightCount, rs.tags, rs.inviter, "join".equals(rs.membership));
            RoomMember mine = room.getMember(me());
            if (!"join".equals(rs.membership) && !"invite".equals(rs.membership) && (mine == null || me().equals(lastSender(rs)))) {
                dataHandler.getStore().deleteRoom(rs.roomId);
            } else if (isNew && !initial) newRooms.add(rs.roomId);
        }
        dataHandler.getStore().setEventStreamToken(s.nextBatch);
        for (String id : newRooms) for (MXEventListener l : dataHandler.listeners) l.onNewRoom(id);
        if (initial) {
            initialSyncDone = true;
            for (MXEventListener l : dataHandler.listeners) l.onInitialSyncComplete(s.nextBatch);
        }
        for (MXEventListener l : dataHandler.listeners) l.onLiveEventsChunkProcessed(from, s.nextBatch);
    }

    /** Who set the user's last membership in this part of the sync (the user himself when he left). */
    private String lastSender(HomeServer.RoomSync rs) {
        String sender = null;
        for (Event e : rs.timeline) if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(e.type) && me().equals(e.stateKey)) sender = e.sender;
        return sender;
    }

    // ===== requests

    public void createRoom(CreateRoomParams p, ApiCallback<String> callback) {
        Net.call(callback, () -> HomeServer.get().createRoom(token(), p.name, p.topic, p.visibility, p.roomAliasName, p.invitedUserIds,
                p.preset, p.isDirect != null && p.isDirect, p.algorithm, p.historyVisibility, null));
    }

    public void joinRoom(String roomIdOrAlias, ApiCallback<String> callback) {
        Net.call(callback, () -> HomeServer.get().join(token(), roomIdOrAlias));
    }

    public void getDevicesList(ApiCallback<DevicesListResponse> callback) {
        Net.call(callback, () -> {
            DevicesListResponse r = new DevicesListResponse();
            for (HomeServer.Device d : HomeServer.get().devices(token())) {
                DeviceInfo i = new DeviceInfo();
                i.user_id = d.userId;
                i.device_id = d.deviceId;
                i.display_name = d.displayName;
                i.last_seen_ts = d.lastSeenTs;
                i.last_seen_ip = "127.0.0.1";
                r.devices.add(i);
            }
            return r;
        });
    }

    /** Text messages of these rooms that contain the text, newest first. */
    public void searchMessagesByText(String text, List<String> roomIds, String nextBatch, ApiCallback<SearchResponse> callback) {
        Net.call(callback, () -> {
            SearchResponse r = new SearchResponse();
            for (Event e : HomeServer.get().search(token(), text, roomIds)) r.searchCategories.roomEvents.results.add(new SearchResult(e));
            return r;
        });
    }

    /** The tag order (as text) that puts a room at this index among the rooms with the tag. */
    public String tagOrderToBeAtIndex(int index, int originIndex, String tag) {
        List<Double> orders = new ArrayList<>();
        for (Room r : dataHandler.getStore().getRooms()) {
            Double o = r.getAccountData().getTagOrder(tag);
            if (o != null) orders.add(o);
        }
        Collections.sort(orders);
        if (orders.isEmpty()) return "0.5";
        if (index <= 0) return String.valueOf(orders.get(0) / 2);
        if (index >= orders.size()) return String.valueOf((orders.get(orders.size() - 1) + 1) / 2);
        return String.valueOf((orders.get(index - 1) + orders.get(index)) / 2);
    }
}
