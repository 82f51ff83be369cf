// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.message;

import com.google.gson.annotations.SerializedName;

import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;

/** Message with a media file: url (mxc), or file when the room is encrypted, and its info. */
public class MediaMessage extends Message {
    public static class Info {
        public String mimetype;
        public Long size = 0L;
        public Integer w = 0;
        public Integer h = 0;
        public Integer rotation = 0;
        public Integer orientation = 0;
        @SerializedName("thumbnail_url") public String thumbnailUrl;
        @SerializedName("thumbnail_info") public Info thumbnailInfo = null;
    }
    public String url;
    public Info info = new Info();
    public EncryptedFileInfo file;

    public String getUrl() { return file != null && file.url != null ? file.url : url; }
    public String getMimeType() { return info != null && info.mimetype != null ? info.mimetype : file != null ? file.mimetype : null; }
    public boolean isLocalContent() { String u = getUrl(); return u != null && u.startsWith("file:"); }
}
