// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk;

import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.store.MXFileStore;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.ssl.UnrecognizedCertificateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the store and the listeners of a session, and gives its rooms. */
public class MXDataHandler {
    public interface RequestNetworkErrorListener {
        void onConfigurationError(String matrixErrorCode);
        void onSSLCertificateError(UnrecognizedCertificateException e);
    }

    private final MXFileStore store;
    private final Credentials credentials;
    final List<MXEventListener> listeners = new CopyOnWriteArrayList<>();
    RequestNetworkErrorListener networkErrorListener;
    MXSession session;

    public MXDataHandler(MXFileStore store, Credentials credentials) {
        this.store = store;
        this.credentials = credentials;
    }

    public MXFileStore getStore() { return store; }
    public Credentials getCredentials() { return credentials; }
    public MXSession getSession() { return session; }
    public void addListener(MXEventListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(MXEventListener listener) { listeners.remove(listener); }
    public void setRequestNetworkErrorListener(RequestNetworkErrorListener listener) { networkErrorListener = listener; }

    /** The room of the store, or null when the user has none with this id. */
    public Room getRoom(String roomId) { return getRoom(roomId, false); }

    public synchronized Room getRoom(String roomId, boolean create) {
        Room r = roomId == null ? null : store.getRoom(roomId);
        if (r == null && create && roomId != null) store.storeRoom(r = new Room(this, roomId));
        return r;
    }
}
