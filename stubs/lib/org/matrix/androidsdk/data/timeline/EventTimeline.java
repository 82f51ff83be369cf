// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data.timeline;

import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The events of a room for its listeners: live ones (FORWARDS) and older pages asked for with backPaginate (BACKWARDS, newest
 * first). A past timeline (initialEventId set) shows the events around one event and gets no live events.
 */
public class EventTimeline {
    public enum Direction { FORWARDS, BACKWARDS }

    public interface Listener {
        void onEvent(Event event, Direction direction, RoomState roomState);
    }

    private final MXDataHandler dataHandler;
    private final String roomId, initialEventId;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private String backToken;
    private boolean canBack = true;

    public EventTimeline(MXDataHandler dataHandler, String roomId, String initialEventId) {
        this.dataHandler = dataHandler;
        this.roomId = roomId;
        this.initialEventId = initialEventId;
    }

    public void addEventTimelineListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeEventTimelineListener(Listener l) { listeners.remove(l); }

    private RoomState state() {
        Room r = dataHandler.getRoom(roomId);
        return r == null ? new RoomState() : r.getState();
    }

    /** Hands an event to the listeners. */
    public void dispatch(Event e, Direction d) {
        for (Listener l : listeners) l.onEvent(e, d, state());
    }

    private void decrypt(Event e) {
        if (dataHandler.getSession() != null && dataHandler.getSession().getCrypto() != null) dataHandler.getSession().getCrypto().decrypt(e);
    }

    /** Back pagination starts again from the newest event the session has received. */
    public void initHistory() {
        backToken = dataHandler.getStore().getEventStreamToken();
        if (backToken != null) backToken = "s" + (Long.parseLong(backToken.substring(1)) + 1);
        canBack = true;
    }

    public boolean canBackPaginate() { return canBack; }

    /** Asks the server for up to count older events; they reach the listeners (BACKWARDS, newest first) before onSuccess. */
    public boolean backPaginate(int count, final ApiCallback<Integer> callback) {
        if (!canBack) return false;
        final String token = dataHandler.getCredentials().accessToken;
        try {
            final HomeServer.Page p = HomeServer.get().messages(token, roomId, backToken, count);
            Net.post(() -> {
                backToken = "s" + p.next;
                canBack = !p.end;
                for (Event e : p.events) { decrypt(e); dispatch(e, Direction.BACKWARDS); }
                if (callback != null) callback.onSuccess(p.events.size());
            });
        } catch (Exception e) {
            Net.fail(callback, e);
        }
        return true;
    }

    /** Loads the initial event with up to limit/2 events before (BACKWARDS) and after it (FORWARDS). */
    public void resetPaginationAroundInitialEvent(int limit, final ApiCallback<Void> callback) {
        final String token = dataHandler.getCredentials().accessToken;
        try {
            final List<List<Event>> ctx = HomeServer.get().context(token, roomId, initialEventId, limit);
            Net.post(() -> {
                for (int i : new int[]{1, 0, 2}) for (Event e : ctx.get(i)) { decrypt(e); dispatch(e, i == 2 ? Direction.FORWARDS : Direction.BACKWARDS); }
                canBack = ctx.get(0).size() >= limit / 2;
                if (callback != null) callback.onSuccess(null);
            });
        } catch (Exception e) {
            Net.fail(callback, e);
        }
    }
}
