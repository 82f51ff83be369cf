// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.core;

import android.net.Uri;

import org.matrix.androidsdk.HomeServerConnectionConfig;

/** Turns mxc:// media URLs into the server's download and thumbnail URLs. */
public class ContentManager {
    private static final String MXC = "mxc://", MEDIA = "/_matrix/media/r0/";
    private final HomeServerConnectionConfig config;

    public ContentManager(HomeServerConnectionConfig config, Object unsentEventsManager) { this.config = config; }

    private String base() {
        String b = String.valueOf(config.getHomeServerUri());
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    public String getDownloadableUrl(String url) {
        return url != null && url.startsWith(MXC) ? base() + MEDIA + "download/" + url.substring(MXC.length()) : url;
    }

    public String getDownloadableThumbnailUrl(String url, int width, int height, String method) {
        if (url == null || !url.startsWith(MXC)) return url;
        return base() + MEDIA + "thumbnail/" + url.substring(MXC.length()) + "?width=" + width + "&height=" + height + "&method=" + method;
    }

    /** The mxc URL of the identicon (a picture made from the seed) of a room or user. */
    public static String getIdenticonURL(String seed) { return MXC + "identicon/" + Uri.encode(seed); }
}
