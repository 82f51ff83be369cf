// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.client;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

/** Registers the HTTP pusher through which the server asks the push gateway to wake the device. */
public class PushersRestClient {
    private final HomeServerConnectionConfig config;

    public PushersRestClient(HomeServerConnectionConfig config) { this.config = config; }

    /** Parameters in the order the app passes them; with append, pushers of other users with the same key stay. */
    public void addHttpPusher(String pushkey, String appId, String profileTag, String lang, String appDisplayName,
                              String deviceDisplayName, String url, boolean useAndroidSystemNotification, final boolean append,
                              ApiCallback<Void> callback) {
        final JsonObject p = new JsonObject();
        p.addProperty("pushkey", pushkey);
        p.addProperty("kind", "http");
        p.addProperty("app_id", appId);
        p.addProperty("profile_tag", profileTag);
        p.addProperty("lang", lang);
        p.addProperty("app_display_name", appDisplayName);
        p.addProperty("device_display_name", deviceDisplayName);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        p.add("data", data);
        Net.call(callback, new Net.Op<Void>() {
            public Void run() throws Exception {
                if (pushkey == null || url == null) throw new HomeServer.Error(400, "M_MISSING_PARAM", "pushkey and url are needed");
                HomeServer.get().addPusher(config.token(), p, append);
                return null;
            }
        });
    }
}
