// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.data;

public class MXDeviceInfo {
    public final String deviceId;
    public final String userId;

    public MXDeviceInfo(String deviceId, String userId) {
        this.deviceId = deviceId;
        this.userId = userId;
    }
}
