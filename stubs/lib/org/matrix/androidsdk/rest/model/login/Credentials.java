// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.login;

import org.json.JSONException;
import org.json.JSONObject;

/** What a login gives: the user, the server, the access token and the device. */
public class Credentials {
    public String userId;
    public String homeServer;
    public String accessToken;
    public String deviceId;

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("user_id", userId).put("home_server", homeServer)
                .put("access_token", accessToken).put("device_id", deviceId);
    }

    public static Credentials fromJson(JSONObject o) throws JSONException {
        Credentials c = new Credentials();
        c.userId = o.getString("user_id");
        c.homeServer = o.optString("home_server", null);
        c.accessToken = o.getString("access_token");
        c.deviceId = o.optString("device_id", null);
        return c;
    }
}
