// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.search;

import org.matrix.androidsdk.rest.model.Event;

public class SearchResult {
    public Event result;
    public SearchResult(Event result) { this.result = result; }
}
