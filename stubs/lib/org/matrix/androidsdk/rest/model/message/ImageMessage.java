// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.message;

public class ImageMessage extends MediaMessage {
    public String getThumbnailUrl() { return info != null ? info.thumbnailUrl : null; }
    public boolean isThumbnailLocalContent() { String u = getThumbnailUrl(); return u != null && u.startsWith("file:"); }
    public int getRotation() { return info != null && info.rotation != null ? info.rotation : 0; }
    public int getOrientation() { return info != null && info.orientation != null ? info.orientation : 0; }
}
