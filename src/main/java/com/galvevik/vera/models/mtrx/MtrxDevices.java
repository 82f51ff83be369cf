/*
 * Lists and deletes the devices of the signed-in chat account, and answers every request with an
 * EventBus post rather than a return value. fetch posts a DevicesList, taken from a static cache
 * unless refresh is asked for. delete posts one MtrxDeviceEvent. Both fall back to an empty or
 * failed result when MtrxControl is not ready. isMine compares an id with the device id in the
 * session credentials, and delete uses it to refuse to remove the current device.
 */
package com.galvevik.vera.models.mtrx;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.rest.model.sync.DeviceInfo;
import org.matrix.androidsdk.rest.model.sync.DevicesListResponse;

/**
 * The devices of the chat account (this phone and the user's other clients).
 */
public class MtrxDevices {

    /**
     * A type of its own so that EventBus subscribers, which match on event class, can tell a
     * device list apart from other posted lists.
     */
    public static class DevicesList extends ArrayList<DeviceInfo> {
    }

    /** Result of delete; error is "isMine" when the device is this one. */
    public static class MtrxDeviceEvent {
        public final boolean isFailed;
        /**
         * Null on success; otherwise notReady, isMine, the network or unexpected exception
         * message, or the Matrix errcode.
         */
        public final String error;

        MtrxDeviceEvent(boolean isFailed, String error) {
            this.isFailed = isFailed;
            this.error = error;
        }
    }

    /**
     * Cache of the last successful fetch; only the success callback replaces it, so a failed fetch
     * keeps the previous list.
     */
    private static DevicesList lastList = null;

    /** Posts the devices as DevicesList (empty when the chat is not ready or on error). */
    public static void fetch(boolean refresh) {
        if (!MtrxControl.isReady()) {
            EventBus.getDefault().post(new DevicesList());
            return;
        }
        if (!refresh && lastList != null) {
            // Subscribers get a copy, so a change to the posted list cannot alter the cache.
            DevicesList copy = new DevicesList();
            copy.addAll(lastList);
            EventBus.getDefault().post(copy);
            return;
        }
        MtrxControl.getInstance().getMXSession().getDevicesList(new ApiCallback<DevicesListResponse>() {
            @Override
            public void onSuccess(DevicesListResponse response) {
                DevicesList list = new DevicesList();
                if (response != null && response.devices != null) {
                    list.addAll(response.devices);
                }
                // An empty response is cached too, so later fetch(false) calls post an empty list
                // until a refresh.
                lastList = list;
                DevicesList copy = new DevicesList();
                copy.addAll(list);
                EventBus.getDefault().post(copy);
            }

            private void onError(String message) {
                Logger.w("Devices list error " + message);
                // An error posts an empty list, the same answer as a session that is not ready, so
                // a subscriber cannot tell the two apart.
                EventBus.getDefault().post(new DevicesList());
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(e.errcode + " " + e.getMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e.getMessage());
            }
        });
    }

    /** True for the device of this session. */
    public static boolean isMine(String deviceId) {
        if (!MtrxControl.isReady() || deviceId == null) {
            return false;
        }
        return deviceId.equals(MtrxControl.getInstance().getMXSession().getHomeServerConfig().getCredentials().deviceId);
    }

    /** Deletes another device of the account; ends with MtrxDeviceEvent. */
    public static void delete(String deviceId) {
        // Deletion needs the session's crypto as well as a ready session; a missing one posts the
        // error notReady.
        if (!MtrxControl.isReady() || MtrxControl.getInstance().getMXSession().getCrypto() == null) {
            EventBus.getDefault().post(new MtrxDeviceEvent(true, "notReady"));
            return;
        }
        if (isMine(deviceId)) {
            EventBus.getDefault().post(new MtrxDeviceEvent(true, "isMine"));
            return;
        }
        MtrxControl.getInstance().deleteDevice(deviceId, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                EventBus.getDefault().post(new MtrxDeviceEvent(false, null));
            }

            private void onError(String message) {
                Logger.w("Delete device error " + message);
                EventBus.getDefault().post(new MtrxDeviceEvent(true, message));
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                // Only the errcode is logged and posted as the error text, without the message
                // that fetch also logs.
                onError(e.errcode);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e.getMessage());
            }
        });
    }
}
