// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** user id -> device id -> object. */
public class MXUsersDevicesMap<E> {
    private final Map<String, Map<String, E>> map = new LinkedHashMap<>();

    public List<String> getUserIds() { return new ArrayList<>(map.keySet()); }

    public List<String> getUserDeviceIds(String userId) {
        Map<String, E> m = map.get(userId);
        return m == null ? new ArrayList<String>() : new ArrayList<>(m.keySet());
    }

    public E getObject(String deviceId, String userId) {
        Map<String, E> m = map.get(userId);
        return m == null ? null : m.get(deviceId);
    }

    public void setObject(E object, String userId, String deviceId) {
        Map<String, E> m = map.get(userId);
        if (m == null) map.put(userId, m = new LinkedHashMap<>());
        m.put(deviceId, object);
    }
}
