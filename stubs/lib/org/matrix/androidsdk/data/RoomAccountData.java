// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The user's tags on a room (tag -> order). */
public class RoomAccountData {
    final Map<String, Double> tags = new LinkedHashMap<>();

    public synchronized boolean hasTags() { return !tags.isEmpty(); }
    public synchronized Set<String> getKeys() { return new LinkedHashSet<>(tags.keySet()); }
    public synchronized Double getTagOrder(String tag) { return tags.get(tag); }
}
