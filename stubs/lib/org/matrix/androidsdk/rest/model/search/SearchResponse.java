// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.search;

import java.util.ArrayList;
import java.util.List;

/** Answer of a message search: searchCategories.roomEvents.results. */
public class SearchResponse {
    public static class RoomEvents {
        public List<SearchResult> results = new ArrayList<>();
    }
    public static class Categories {
        public RoomEvents roomEvents = new RoomEvents();
    }
    public Categories searchCategories = new Categories();
}
