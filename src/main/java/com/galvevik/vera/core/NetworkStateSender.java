/*
 * Decides whether the current user profile should use the softphone over GSM, from the
 * data-network state and user settings, and writes the result to UserProfile. sendNetworkState
 * checks app capabilities and the profile. If allowed, it registers this object and posts a
 * TriggerSend. The handler runs on an EventBus background thread, unregisters right away, and
 * computes the flag. If not allowed, sendNetworkState only makes sure the object is unregistered.
 */
package com.galvevik.vera.core;

import android.content.Context;

import com.galvevik.vera.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkStateSender {

    final Context context;

    public NetworkStateSender(Context context) {
        this.context = context;
    }

    /**
     * Marker event posted only by sendNetworkState to move the work onto the ASYNC handler.
     */
    class TriggerSend {
    }

    /**
     * Writes to the profile only when the computed value differs from the stored one.
     */
    private void updateProfile(UserProfile userProfile, boolean softphoneOverGSM) {
        Logger.d("softphoneOverGSM computed: " + softphoneOverGSM + " userProfile.softphoneOverGSM: " + userProfile.useSoftphoneOverGSM);
        if ( userProfile.useSoftphoneOverGSM != softphoneOverGSM ) {
            userProfile.updateSoftphoneOverGSM(context, softphoneOverGSM);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(TriggerSend trigger) {
        // Unregistering first means each sendNetworkState call is handled at most once.
        EventBus.getDefault().unregister(this);
        ConnectivityReceiver.DataNetworkState dataNetworkState = ConnectivityReceiver.getDataNetworkState();
        Logger.d("DataNetwork state " + dataNetworkState);
        // Without a data network the stored profile value is left as it is.
        if(!dataNetworkState.isDataNetwork){
            Logger.d("No network data. Cannot publish new state");
            return;
        }
        UserProfile userProfile = UserProfile.getCurrent();
        if ( userProfile == null ) {
            return;
        }
        if ( dataNetworkState.isRoaming ) {
            // When roaming, the flag is true only if the roaming setting is on and the device is
            // on Wi-Fi. Example: roaming on 4G gives false, even with the setting enabled.
            boolean softphoneOverGSM = Settings.isSoftphoneOverRoaming(context) && dataNetworkState.isWifi;
            updateProfile(userProfile, softphoneOverGSM);
        } else {
            // On the home network, Wi-Fi or 4G is required together with the home-network setting.
            // This branch writes through updateSoftphoneOverGSM directly, without updateProfile's
            // change check.
            boolean softphoneOverGSM = (dataNetworkState.isWifi || dataNetworkState.is4G ) && Settings.isSoftphoneOverHomeNetwork(context);
            userProfile.updateSoftphoneOverGSM(context, softphoneOverGSM);
        }
    }

    public void sendNetworkState() {
        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(context);
        boolean supportedP2G = applicationCapabilities.isSoftphoneOverGSMNewAPISupported();
        UserProfile userProfile = UserProfile.getCurrent();
        // Profiles flagged isCamel, or apps without the new API, never trigger a computation.
        if ( supportedP2G && userProfile != null && !userProfile.isCamel)  {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            EventBus.getDefault().post(new TriggerSend());
        } else {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

}
