// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.sync;

import java.util.ArrayList;
import java.util.List;

public class DevicesListResponse {
    public List<DeviceInfo> devices = new ArrayList<>();
}
