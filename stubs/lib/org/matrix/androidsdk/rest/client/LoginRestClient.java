// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.client;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.rest.model.login.PasswordLoginParams;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

/** Login (user and password: a new device and access token) and logout (the device goes away). */
public class LoginRestClient {
    private final HomeServerConnectionConfig config;

    public LoginRestClient(HomeServerConnectionConfig config) { this.config = config; }

    public void login(final PasswordLoginParams params, ApiCallback<Credentials> callback) {
        Net.call(callback, new Net.Op<Credentials>() {
            public Credentials run() throws Exception {
                HomeServer.Device d = HomeServer.get().login(config.getHost(), params.type, params.user, params.password);
                Credentials c = new Credentials();
                c.userId = d.userId;
                c.homeServer = config.getHost();
                c.accessToken = d.token;
                c.deviceId = d.deviceId;
                return c;
            }
        });
    }

    public void logout(ApiCallback<Void> callback) {
        Net.call(callback, new Net.Op<Void>() {
            public Void run() throws Exception { HomeServer.get().logout(config.token()); return null; }
        });
    }
}
