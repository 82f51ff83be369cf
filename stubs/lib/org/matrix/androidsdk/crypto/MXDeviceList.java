// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.data.MXUsersDevicesMap;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.util.List;

/** The devices of users, as the server lists them. */
public class MXDeviceList {
    private final MXCrypto crypto;

    MXDeviceList(MXCrypto crypto) { this.crypto = crypto; }

    public void downloadKeys(List<String> userIds, boolean forceDownload, ApiCallback<MXUsersDevicesMap<MXDeviceInfo>> callback) {
        Net.call(callback, () -> {
            HomeServer.get().auth(crypto.token());
            MXUsersDevicesMap<MXDeviceInfo> map = new MXUsersDevicesMap<>();
            for (String u : userIds) for (String d : HomeServer.get().deviceIds(u)) map.setObject(new MXDeviceInfo(d, u), u, d);
            return map;
        });
    }
}
