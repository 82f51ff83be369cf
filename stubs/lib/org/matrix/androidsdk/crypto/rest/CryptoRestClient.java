// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.rest;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.model.rest.DeleteDeviceParams;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

public class CryptoRestClient {
    private final String token;

    public CryptoRestClient(String token) { this.token = token; }

    /** Deletes a device of the user; the server checks the password given in params.auth, with no session. */
    public void deleteDevice(String deviceId, DeleteDeviceParams params, ApiCallback<Void> callback) {
        Net.call(callback, () -> {
            if (params == null || params.auth == null || (params.auth.type != null && !"m.login.password".equals(params.auth.type)))
                throw new HomeServer.Error(401, "M_FORBIDDEN", "Password authentication needed");
            // This server opens no interactive-auth session, so any session given is unknown to it.
            if (params.auth.session != null) throw new HomeServer.Error(400, "M_UNKNOWN", "Unknown session " + params.auth.session);
            HomeServer.get().deleteDevice(token, deviceId, params.auth.user, params.auth.password);
            return null;
        });
    }
}
